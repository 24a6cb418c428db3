/*
 * Builds a new PdfExportWriter on each call and runs it with the account id that withLocalAccount
 * passes to its block.
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole
import com.welvinix.feature.logbook.LogbookRow

/** Guarded PDF export action: non-family, no editor open, then writer. */
internal class PdfExportAction(
  private val role: UserRole,
  private val controller: LogbookController,
  private val write: suspend (rows: List<LogbookRow>) -> Unit,
) {
  suspend operator fun invoke() {
    // Throws IllegalArgumentException for a FAMILY role or an open editor, before any snapshot is
    // read or written.
    require(role != UserRole.FAMILY && controller.mutableState.value.editor == null)
    controller.account.withLocalAccount { accountId ->
      PdfExportWriter(controller, write).invoke(accountId)
    }
  }
}
