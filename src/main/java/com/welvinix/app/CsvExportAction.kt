package com.welvinix.app

import com.welvinix.core.model.UserRole
import com.welvinix.feature.logbook.LogbookField

/** Guarded CSV export action: non-family, no editor open, headers must match enum, then writer. */
internal class CsvExportAction(
  private val role: UserRole,
  private val controller: LogbookController,
  private val headers: List<String>,
  private val write: suspend (rows: List<List<String>>) -> Unit,
) {
  suspend operator fun invoke() {
    // Throws IllegalArgumentException for family users or while an editor is open.
    require(role != UserRole.FAMILY && controller.mutableState.value.editor == null)
    // Header count must match the one-column-per-LogbookField rows.
    require(headers.size == LogbookField.entries.size)
    controller.account.withLocalAccount { accountId ->
      CsvExportWriter(controller, write).invoke(accountId)
    }
  }
}
