/*
 * Launches the save-document launcher, suggesting a PDF file name that ends with today's local
 * date in ISO form.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import java.time.LocalDate

class LogbookPdfExportAction(
    private val saveLogbookPdf: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        saveLogbookPdf.launch("Mi-Progra-Logbook-${LocalDate.now()}.pdf")
    }
}
