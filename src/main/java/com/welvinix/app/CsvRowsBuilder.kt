package com.welvinix.app

import com.welvinix.feature.logbook.LogbookField
import kotlinx.serialization.json.JsonObject

/** Maps export-snapshot records to CSV rows in [LogbookField] order; missing values become empty. */
internal class CsvRowsBuilder(
  private val records: List<JsonObject>,
  private val controller: LogbookController,
) {
  suspend fun build(): List<List<String>> =
    records.map { record ->
      val values = controller.fields(record)
      // Iterating the enum, not the map, keeps every row the same width and column order.
      LogbookField.entries.map { field -> values[field].orEmpty() }
    }
}
