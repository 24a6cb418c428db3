package com.welvinix.app

import com.welvinix.feature.logbook.LogbookRow

/** Snapshots the local account's logbook and hands indexed display rows to [write]. */
internal class PdfExportWriter(
  private val controller: LogbookController,
  private val write: suspend (rows: List<LogbookRow>) -> Unit,
) {
  suspend operator fun invoke(accountId: String) {
    val records = controller.repository.exportSnapshot(accountId)
    // Ids are positional, e.g. the third record gets "pdf:2", so unique only within this export.
    val rows = records.mapIndexed { index, record ->
      LogbookRow("pdf:$index", controller.fields(record))
    }
    write(rows)
  }
}
