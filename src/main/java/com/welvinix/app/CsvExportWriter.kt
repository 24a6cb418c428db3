package com.welvinix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Snapshots the local account's logbook and hands the CSV rows to [write]. */
internal class CsvExportWriter(
  private val controller: LogbookController,
  private val write: suspend (rows: List<List<String>>) -> Unit,
) {
  suspend operator fun invoke(accountId: String) {
    val records = controller.repository.exportSnapshot(accountId)
    // Mapping runs on Dispatchers.Default; write is then invoked back on the caller's context.
    val rows = withContext(Dispatchers.Default) { CsvRowsBuilder(records, controller).build() }
    write(rows)
  }
}
