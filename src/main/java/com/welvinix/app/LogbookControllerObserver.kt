/*
 * Turns each emitted list of stored logbook records into table rows, block entries and a period
 * summary, then writes them into the controller's state. Parsing and projection run on the default
 * dispatcher, and only the final state copy runs back on the collector's context.
 */
package com.welvinix.app

import com.welvinix.core.data.local.LogbookRecordEntity
import com.welvinix.core.domain.logbook.LogbookBlockEntry
import com.welvinix.core.domain.logbook.LogbookBlockPeriodSummary
import com.welvinix.core.domain.logbook.LogbookEligibility
import com.welvinix.feature.logbook.LogbookRow
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal class LogbookControllerObserver(
    private val controller: LogbookController,
) : FlowCollector<List<LogbookRecordEntity>> {
    override suspend fun emit(records: List<LogbookRecordEntity>) {
        val (rows, summary, failed) = withContext(Dispatchers.Default) {
            var projectionFailures = 0
            val entries = mutableListOf<LogbookBlockEntry>()
            // Only flight records are projected. A record with a null or malformed payload, or one
            // where a projection step throws, is counted as unreadable and dropped. Records whose
            // operation type is not eligible are dropped without being counted.
            val rows = records.filter { it.entityType == "logbook.flight" }.mapNotNull { record ->
                runCatching {
                    val payload = Json.parseToJsonElement(requireNotNull(record.payloadJson)).jsonObject
                    if (!LogbookEligibility.includes(payload["operationType"]?.jsonPrimitive?.contentOrNull)) return@runCatching null
                    val entry = controller.blockEntry(record.recordID, record.updatedAt, payload)
                    /**
                     * The entry is added only after the row is built, so if fields throws, no
                     * entry is left without a row.
                     */
                    LogbookRow(record.recordID, controller.fields(payload)).also { entries += entry }
                }.getOrElse {
                    projectionFailures += 1
                    null
                }
            }
            Triple(
                rows,
                LogbookBlockPeriodSummary.make(entries, LocalDate.now(controller.clock), Instant.now(controller.clock)),
                projectionFailures,
            )
        }
        controller.mutableState.value = controller.mutableState.value.copy(
            rows = rows,
            routes = controller.routes(rows),
            unreadableRecords = failed,
            blockPeriodSummary = summary,
        )
    }
}
