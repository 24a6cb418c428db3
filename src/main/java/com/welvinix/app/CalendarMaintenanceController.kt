/*
 * Exposes the calendar history stored in the database and tracks which active calendar records
 * belong to a chosen history entry. `select` looks up active record IDs by the entry's provenance
 * ID and publishes them through a state flow, and `clearSelection` empties that flow. `clear`
 * finds the calendar records that are not tombstoned and whose events overlap an inclusive date
 * range. It writes a tombstone revision of each through `LocalMutationRepository` under one
 * operation ID and, if any write reports a change, adds a "calendar-clear" history entry.
 */
package com.welvinix.app

import com.welvinix.core.data.calendar.CalendarEventMapper
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.data.sync.toSyncRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.UUID

class CalendarMaintenanceController(
    private val database: MiPrograDatabase,
    private val account: RecoveryController,
    private val clock: Clock = Clock.systemUTC(),
) {
    val history = database.syncRecordDao().observeCalendarHistory()

    // Record IDs of the active calendar records that belong to the selected history entry.
    private val selectedMutable = MutableStateFlow<Set<String>>(emptySet())
    val selectedRecordIDs: StateFlow<Set<String>> = selectedMutable.asStateFlow()

    suspend fun select(entry: CalendarHistoryEntity) {
        // An entry with a null provenance ID yields an empty selection without querying the DAO.
        selectedMutable.value = entry.provenanceID
            ?.let { database.syncRecordDao().activeCalendarRecordIDsForProvenance(it).toSet() }
            .orEmpty()
    }

    fun clearSelection() { selectedMutable.value = emptySet() }

    // Tombstones every active calendar record whose days overlap the inclusive range and
    // returns how many records were changed.
    suspend fun clear(start: LocalDate, endInclusive: LocalDate): Int {
        // A reversed range throws, while a one-day range with start equal to end is allowed.
        require(!endInclusive.isBefore(start))
        // Throws when no account UID is available, before any record is read or written.
        val accountUID = requireNotNull(account.accountUID())
        val records = database.syncRecordDao().calendarRecords()
            .filter { record ->
                if (record.tombstone) return@filter false
                // A record whose dates do not parse is skipped rather than failing the whole
                // clear. A multi-day activity counts when any of its days lies in the range.
                val event = CalendarEventMapper.professional(record)
                // Overlap example: an event from Mar 30 to Apr 2 against the range Apr 1 to Apr 7
                // passes, because Apr 2 is not before Apr 1 and Mar 30 is not after Apr 7.
                event != null && !event.endDateInclusive.isBefore(start) && !event.startDate.isAfter(endInclusive)
            }
        // One timestamp is shared by every tombstone and by the history entry.
        val occurredAt = Instant.now(clock).toString()
        val operationID = UUID.randomUUID().toString()
        val mutations = LocalMutationRepository(database, clock)
        var changed = 0
        records.forEach { record ->
            val syncRecord = record.toSyncRecord()
            // The next revision drops the payload and carries the shared tombstone hash, so every
            // cleared record looks the same apart from its identity.
            val tombstone = syncRecord.copy(
                revision = syncRecord.revision + 1, updatedAt = occurredAt, tombstone = true,
                contentHash = CanonicalJson.tombstoneHash, deletedAt = occurredAt, payload = null,
            )
            // The key pairs this clear's operation ID with the record ID, so each record gets a
            // distinct key, and only puts that return true are counted.
            if (mutations.put(accountUID, tombstone, "calendar-clear:$operationID:${record.recordID}")) changed += 1
        }
        // When nothing changed, no history entry is written.
        if (changed > 0) {
            val dao = database.syncRecordDao()
            val operationUID = "clear:$operationID"
            val summary = "$start – $endInclusive"
            val details = buildJsonObject { put("changed", changed); put("start", start.toString()); put("end", endInclusive.toString()) }.toString()
            val history = CalendarHistoryEntity(operationUID, null, "calendar-clear", summary, occurredAt, details)
            dao.addHistory(history)
        }
        return changed
    }
}
