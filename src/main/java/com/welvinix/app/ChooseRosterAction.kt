/*
 * Starts the given launcher limited to PDF files, and its result is a single URI or null.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher

internal class ChooseRosterAction(
    private val chooseRoster: ManagedActivityResultLauncher<Array<String>, Uri?>
) : () -> Unit {
    override fun invoke() {
        chooseRoster.launch(arrayOf("application/pdf"))
    }
}
