/*
 * Keeps one calendar-activity draft and an error flag as StateFlows for the editor UI to observe.
 * open loads a stored record that is not a tombstone into a draft, new starts a blank one, and
 * update, failed and cancel change only this in-memory state. save and delete write through
 * LocalMutationRepository inside one database transaction for the local account, and both need an
 * open draft. Clock fields are held as HH:mm text in UTC and become full instants only on save. A
 * finished save or delete, and cancel, set the draft back to null, so a null draft means no editor
 * is open.
 */
package com.welvinix.app

import androidx.room.withTransaction
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.logbook.bindCalendarLogbookOwner
import com.welvinix.core.data.logbook.checkCalendarLogbookOwner
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.data.sync.toJsonObject
import com.welvinix.core.data.sync.toSyncRecord
import com.welvinix.core.model.contracts.SyncRecord
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * Edits one calendar activity at a time. Times are typed and stored in UTC, like the roster's.
 */
class CalendarEditController(
    private val database: MiPrograDatabase,
    private val account: LocalAccountAccess,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * Null means no activity is being edited; any non-null value is the form's full contents.
     */
    private val draftMutable = MutableStateFlow<CalendarEditDraft?>(null)
    val draft: StateFlow<CalendarEditDraft?> = draftMutable.asStateFlow()
    /**
     * Only failed() sets this to true; open, new, update, cancel and a completed save or delete
     * set it back to false.
     */
    private val errorMutable = MutableStateFlow(false)
    val error: StateFlow<Boolean> = errorMutable.asStateFlow()

    /**
     * A missing or tombstoned id returns without touching state, so any draft already open stays.
     * A live record without payload fails requireNotNull.
     */
    suspend fun open(id: String) {
        val record = database.syncRecordDao().calendarRecord(id)?.takeIf { !it.tombstone } ?: return
        val payload = requireNotNull(record.payloadJson).toJsonObject()
        // Missing keys, non-primitive values and JSON null all read as an empty string.
        fun text(name: String) = (payload[name] as? JsonPrimitive)?.contentOrNull.orEmpty()
        // Turns a stored instant into UTC clock text, so 06:30Z becomes "06:30". A blank value
        // gives "", and a malformed one makes Instant.parse throw out of open.
        fun clock(name: String) = text(name).takeIf(String::isNotBlank)
            ?.let { Instant.parse(it).atZone(ZoneOffset.UTC).format(CLOCK) }
            .orEmpty()
        errorMutable.value = false
        // The payload's operationalDate is used first, and the record's own column only when that
        // is blank.
        draftMutable.value = CalendarEditDraft(
            id = record.recordID,
            title = text("title"),
            code = text("code"),
            date = text("operationalDate").ifBlank { record.operationalDate.orEmpty() },
            start = clock("startUTC"),
            end = clock("endUTC"),
            origin = text("departureIATA"),
            destination = text("arrivalIATA"),
            location = text("location"),
            remarks = text("remarks"),
        )
    }

    /**
     * The id is fresh but nothing is stored until save. The date defaults to today in the injected
     * clock, which is UTC unless another clock is passed in.
     */
    fun new() {
        errorMutable.value = false
        draftMutable.value = CalendarEditDraft(
            id = "manual-${UUID.randomUUID()}",
            title = "",
            code = "",
            date = LocalDate.now(clock).toString(),
            start = "",
            end = "",
            origin = "",
            destination = "",
            location = "",
            remarks = "",
            isNew = true,
        )
    }

    /**
     * Replaces the whole draft and clears a previous save error as soon as the user edits again.
     */
    fun update(value: CalendarEditDraft) {
        draftMutable.value = value
        errorMutable.value = false
    }

    fun cancel() {
        draftMutable.value = null
        errorMutable.value = false
    }

    /**
     * Leaves the draft in place so the user can correct it and save again.
     */
    fun failed() {
        errorMutable.value = true
    }

    /**
     * Throws on a date or clock that does not parse. An end at or before the start ends on the
     * next day. The activity is marked manual, so later roster imports never replace it silently.
     */
    suspend fun save() {
        // With no open draft, save fails before any parsing or database work.
        val value = requireNotNull(draftMutable.value)
        // All parsing happens before the transaction, so bad input throws without writing
        // anything.
        val date = LocalDate.parse(value.date.trim())
        val start = date.atTime(LocalTime.parse(value.start.trim())).toInstant(ZoneOffset.UTC)
        val endSameDay = date.atTime(LocalTime.parse(value.end.trim())).toInstant(ZoneOffset.UTC)
        // For example, start 22:00 and end 06:00 give an end 8 hours before the start, so 24 hours
        // are added and the end is 06:00 the next day. Equal times give a 24-hour activity.
        val end = if (endSameDay > start) endSameDay else endSameDay.plusSeconds(24 * 60 * 60)
        // The owner check, the write and any binding share one transaction, so they succeed or
        // fail together.
        account.withLocalAccount { owner ->
            database.withTransaction {
                // The result decides below whether this save must also bind the calendar to owner.
                val bound = checkCalendarLogbookOwner(database, owner)
                // Null for a new activity. Tombstoned records are not filtered out here, so saving
                // under a deleted id writes a live record at the next revision.
                val current = database.syncRecordDao().calendarRecord(value.id)?.toSyncRecord()
                // Keys the form does not show, such as rosterSource, are kept from the stored payload.
                val payload = JsonObject(
                    current?.payload.orEmpty() + buildJsonObject {
                        // When a key appears on both sides of +, the value on the right wins, so
                        // form values replace stored ones.
                        put("operationalDate", date.toString())
                        put("startUTC", start.toString())
                        put("endUTC", end.toString())
                        put("title", value.title.trim())
                        put("code", value.code.trim())
                        // Airport codes are uppercased; a blank field stays blank.
                        put("departureIATA", value.origin.trim().uppercase())
                        put("arrivalIATA", value.destination.trim().uppercase())
                        put("location", value.location.trim())
                        put("remarks", value.remarks.trim())
                        put("manual", true)
                    },
                )
                // A single timestamp is used for updatedAt and for the owner binding, so the two
                // agree.
                val now = Instant.now(clock).toString()
                // The revision starts at 1 for a new record and is otherwise one above the stored
                // revision. The hash covers the merged payload, and each save gets its own
                // mutation id.
                LocalMutationRepository(database, clock).put(
                    owner,
                    SyncRecord(
                        recordID = value.id,
                        entityType = current?.entityType ?: "calendar.activity",
                        revision = (current?.revision ?: 0L) + 1,
                        updatedAt = now,
                        tombstone = false,
                        contentHash = CanonicalJson.sha256(payload),
                        provenanceID = current?.provenanceID,
                        payload = payload,
                    ),
                    "calendar-edit:${UUID.randomUUID()}",
                )
                // The first local activity binds the calendar to this account, as a roster import does.
                if (!bound) bindCalendarLogbookOwner(database, owner, now)
            }
        }
        // Cleared only after the write returns. If anything throws, the draft survives for a
        // retry.
        draftMutable.value = null
        errorMutable.value = false
    }

    /**
     * Deletes the activity being edited by writing a tombstone.
     */
    suspend fun delete() {
        // Deleting needs an open draft, just as saving does.
        val value = requireNotNull(draftMutable.value)
        account.withLocalAccount { owner ->
            database.withTransaction {
                // The result is ignored, so deleting never binds the calendar to an owner.
                checkCalendarLogbookOwner(database, owner)
                val current = database.syncRecordDao().calendarRecord(value.id)?.toSyncRecord()
                // A draft that was never saved, or a record that is already deleted, causes no
                // write, but the editor still closes below.
                if (current != null && !current.tombstone) {
                    val now = Instant.now(clock).toString()
                    // The tombstone keeps the record's identity and provenance, drops the payload
                    // and moves the revision up by one.
                    LocalMutationRepository(database, clock).put(
                        owner,
                        current.copy(
                            revision = current.revision + 1,
                            updatedAt = now,
                            tombstone = true,
                            contentHash = CanonicalJson.tombstoneHash,
                            deletedAt = now,
                            payload = null,
                        ),
                        "calendar-delete:${UUID.randomUUID()}",
                    )
                }
            }
        }
        // Reached only when the transaction did not throw.
        draftMutable.value = null
        errorMutable.value = false
    }

    private companion object {
        /**
         * Two-digit, 24-hour form. LocalTime.parse in save reads the same form, so a draft that
         * was loaded and left unchanged saves the same clock times.
         */
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    }
}
