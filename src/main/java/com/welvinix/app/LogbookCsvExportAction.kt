/*
 * Launches the save-document launcher, suggesting a CSV file name that ends with today's local
 * date in ISO form.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import java.time.LocalDate

class LogbookCsvExportAction(
    private val saveLogbookCsv: ManagedActivityResultLauncher<String, Uri?>,
) : () -> Unit {
    override fun invoke() {
        saveLogbookCsv.launch("Mi-Progra-Logbook-${LocalDate.now()}.csv")
    }
}
