/*
 * Backs a logbook editing screen: it keeps the screen's state in a StateFlow, edits one draft
 * entry field by field, and turns the edited fields back into a JSON payload. Suspending work
 * (open, new, save, exports) goes through runOperation, which takes a Mutex with tryLock so only
 * one runs at a time and maps failures to a LogbookProblem. The synchronous editors return early
 * while that lock is held. Typing into a clock, date or airport field recomputes block, flight and
 * night durations unless the user typed those durations. encode diffs the editor against the
 * payload held in original and writes only changed keys, plus timing, signature, confirmation and
 * night records.
 */
package com.welvinix.app

import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.logbook.LogbookEditRepository
import com.welvinix.core.data.logbook.LogbookEditTicket
import com.welvinix.core.data.logbook.LogbookFieldConflict
import com.welvinix.core.data.logbook.LogbookFlightRemoved
import com.welvinix.core.data.logbook.LogbookProtectedFlight
import com.welvinix.core.domain.logbook.LogbookBlockEntry
import com.welvinix.core.domain.logbook.LogbookCoordinate
import com.welvinix.core.domain.logbook.LogbookNightCalculator
import com.welvinix.core.domain.logbook.LogbookTiming
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.feature.logbook.LogbookEditor
import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.LogbookProblem
import com.welvinix.feature.logbook.LogbookRow
import com.welvinix.feature.logbook.LogbookState
import com.welvinix.feature.logbook.MapAirport
import com.welvinix.feature.logbook.MapRoute
import com.welvinix.feature.logbook.McduTimeDetector
import com.welvinix.feature.logbook.SignaturePoint
import com.welvinix.platform.identity.SignedOutException
import java.io.IOException
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class LogbookController internal constructor(
    private val database: MiPrograDatabase,
    internal val account: LocalAccountAccess,
    internal val clock: Clock = Clock.systemUTC()
) {
    internal val repository = LogbookEditRepository(database)
    internal val mutableState = MutableStateFlow(LogbookState())
    val state: StateFlow<LogbookState> = mutableState.asStateFlow()
    private val mutex = Mutex()
    /**
     * Payload of the draft as loaded. encode starts from it and compares against it, and field()
     * derives the "automatic" timing from it, so it must describe the open entry before edits are
     * encoded.
     */
    internal var original = JsonObject(emptyMap())
    /**
     * Fields the user edited directly. Recalculation never overwrites these, and their duration
     * keys are written to manualTotalFields.
     */
    internal val manuallyChanged = mutableSetOf<LogbookField>()
    /**
     * Durations this controller filled in itself, so they can be blanked when timing later yields
     * no value instead of being left stale.
     */
    internal val recalculatedDurations = mutableSetOf<LogbookField>()
    /**
     * True when the last night estimate produced minutes. encode then appends a "calculated" night
     * record even if the user never touched NIGHT.
     */
    internal var nightCalculated = false
    internal var draftOwner: String? = null
    internal var ticket: LogbookEditTicket? = null
    internal var newID: String? = null
    /**
     * Airport identifier to coordinate. Lookups trim and uppercase the typed code first.
     */
    private var airports: Map<String, LogbookCoordinate> = emptyMap()

    fun setAirports(value: Map<String, LogbookCoordinate>) {
        airports = value
        // Routes depend on the airport table, so they are rebuilt from the current rows whenever
        // it changes.
        mutableState.value = mutableState.value.copy(routes = routes(mutableState.value.rows))
    }

    suspend fun observe() {
        // Suspends for as long as the DAO flow is being collected.
        database.syncRecordDao().observeActiveLogbook().collect(LogbookControllerObserver(this))
    }

    internal fun blockEntry(id: String, updatedAt: String, payload: JsonObject): LogbookBlockEntry {
        // Blank or missing values give null. Text that is present but malformed throws from
        // Instant.parse.
        fun instant(key: String): Instant? = get(payload, key)?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank)?.let(Instant::parse)
        fun present(key: String) = payload[key]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true
        // Falls back to the record id when stableID is absent or blank.
        val stableID = payload["stableID"]?.jsonPrimitive?.contentOrNull?.takeIf(String::isNotBlank) ?: id
        // operationalDate is required: getValue throws NoSuchElementException when it is missing.
        val date = LocalDate.parse(payload.getValue("operationalDate").jsonPrimitive.content)
        val off = instant("actualTiming.offUTC")
        val on = instant("actualTiming.onUTC")
        val scheduledOn = instant("scheduledTiming.onUTC")
        val operationType = payload["operationType"]?.jsonPrimitive?.contentOrNull
        // Any simulator flag or recorded simulator minutes marks the entry as simulator time.
        val simulator = payload["isSimulator"]?.jsonPrimitive?.booleanOrNull == true || present("") || present("") ||
            (get(payload, "totals.fstdMinutes")?.jsonPrimitive?.intOrNull ?: 0) > 0 ||
            (get(payload, "totals.simulatorMinutes")?.jsonPrimitive?.intOrNull ?: 0) > 0
        return LogbookBlockEntry(stableID, date, off, on, scheduledOn, operationType, simulator, Instant.parse(updatedAt))
    }

    suspend fun open(id: String, role: UserRole) = runOperation { openLogbook(role, id) }

    suspend fun new(role: UserRole, rank: PilotProfessionalRank?, pilotName: String? = null) = runOperation {
        resetNewEntry(role, rank, pilotName)
    }

    /**
     * Ignored while an operation holds the mutex or no editor is open. It works on a copy of the
     * field map and publishes it once at the end with any problem cleared.
     */
    fun field(field: LogbookField, value: String) {
        if (mutex.isLocked) return
        val editor = mutableState.value.editor ?: return
        manuallyChanged += field
        val values = editor.fields.toMutableMap()
        values[field] = value
        if (field == LogbookField.REGISTRATION) {
            // Matches the trimmed registration case-insensitively against existing rows. The first
            // match's non-blank aircraft fields overwrite the draft's.
            val previous = mutableState.value.rows.firstOrNull { it.fields[LogbookField.REGISTRATION].equals(value.trim(), true) }
            if (previous != null) for (key in listOf(LogbookField.MANUFACTURER, LogbookField.MODEL, LogbookField.VARIANT, LogbookField.TYPE)) previous.fields[key]?.takeIf(String::isNotBlank)?.let { values[key] = it }
        }
        if (field in CLOCKS || field in listOf(LogbookField.DATE, LogbookField.FROM, LogbookField.TO, LogbookField.DIVERSION)) {
            // A timing failure, such as an unparsable date, is swallowed, and the durations keep
            // their current values.
            val calculated = runCatching { timing(values) }.getOrNull()
            if (calculated != null) {
                // Timing derived from the original payload, used to tell whether a duration was
                // computable before this edit.
                val automatic = runCatching { timing(fields(original)) }.getOrNull()
                for ((key, calculatedValue, automaticValue) in listOf(
                    Triple(LogbookField.BLOCK, calculated.blockMinutes, automatic?.blockMinutes),
                    Triple(LogbookField.FLIGHT, calculated.flightMinutes, automatic?.flightMinutes)
                )) {
                    // Manual durations are left alone. A calculated value is written and
                    // remembered, e.g. 95 minutes goes through duration(95) as 1 and 35. With no
                    // value it blanks the field only if the original could compute one or this
                    // controller filled it, so imported figures survive.
                    if (key !in manuallyChanged) if (calculatedValue != null) { values[key] = duration(calculatedValue); recalculatedDurations += key } else if (automaticValue != null || key in recalculatedDurations) values[key] = ""
                }
                if (LogbookField.NIGHT !in manuallyChanged) {
                    // An unknown airport passes a null coordinate to the estimate.
                    val estimate = LogbookNightCalculator.estimate(
                        calculated,
                        airports[values[LogbookField.FROM].orEmpty().trim().uppercase()],
                        airports[values[LogbookField.TO].orEmpty().trim().uppercase()],
                        simulator = editor.simulator,
                        diversion = values[LogbookField.DIVERSION].orEmpty().isNotBlank()
                    )
                    values[LogbookField.NIGHT] = estimate.minutes?.let(::duration).orEmpty()
                    // Set only here, so it reflects the most recent estimate.
                    nightCalculated = estimate.minutes != null
                }
            }
        }
        mutableState.value = mutableState.value.copy(editor = editor.copy(fields = values), problem = null)
    }

    fun simulator(value: Boolean) {
        if (mutex.isLocked) return
        mutableState.value = mutableState.value.copy(editor = mutableState.value.editor?.copy(simulator = value))
        // Replaying DATE through field() re-runs the night estimate with the new flag. As a side
        // effect, DATE joins manuallyChanged.
        mutableState.value.editor?.fields?.get(LogbookField.DATE)?.let { field(LogbookField.DATE, it) }
    }

    fun copyBlock(field: LogbookField) {
        // Only duration fields are accepted. The block value goes through field(), so the target
        // counts as manually changed.
        require(field.duration)
        field(field, mutableState.value.editor?.fields?.get(LogbookField.BLOCK).orEmpty())
    }

    fun signature(value: List<SignaturePoint>) {
        if (mutex.isLocked) return
        // Stored traces are capped at MAX_SIGNATURE_POINTS.
        mutableState.value = mutableState.value.copy(editor = mutableState.value.editor?.copy(signature = value.take(MAX_SIGNATURE_POINTS)), problem = null)
    }

    @Throws(IOException::class)
    fun applyMcduText(text: String) {
        val adjustments = McduTimeDetector.detect(text)
        // No detected times sets INVALID. Otherwise each pair is applied in order through field(),
        // so each becomes manual and triggers recalculation.
        if (adjustments.isEmpty()) mutableState.value = mutableState.value.copy(problem = LogbookProblem.INVALID) else adjustments.forEach { (field, value) -> field(field, value) }
    }

    fun cameraFailure() {
        mutableState.value = mutableState.value.copy(problem = LogbookProblem.FAILED)
    }

    fun cancel() {
        if (mutex.isLocked) return
        // Ignored while an operation runs. It drops the draft's identity and baseline so the next
        // open or new starts fresh.
        ticket = null; newID = null; draftOwner = null
        original = JsonObject(emptyMap()); manuallyChanged.clear()
        mutableState.value = mutableState.value.copy(editor = null, problem = null)
    }

    suspend fun exportCsv(
        role: UserRole,
        headers: List<String>,
        write: suspend (List<List<String>>) -> Unit
    ) = runOperation { CsvExportAction(role, this, headers, write)() }

    suspend fun exportPdf(
        role: UserRole,
        write: suspend (List<LogbookRow>) -> Unit
    ) = runOperation { PdfExportAction(role, this, write)() }

    suspend fun save(role: UserRole) = runOperation { saveLogbook(role) }

    /**
     * Only non-clock fields whose trimmed value differs from the original's formatted value are
     * written. An empty value removes the key.
     */
    internal fun encode(editor: LogbookEditor): JsonObject {
        var payload = original
        val originalFields = fields(payload)
        LogbookField.entries.filter { it !in CLOCKS }.forEach { field ->
            val value = editor.fields[field].orEmpty().trim()
            if (value != originalFields[field].orEmpty()) payload = payload.set(field.key, when {
                // Durations are stored as minutes parsed from the hours:minutes text.
                field.duration -> if (value.isEmpty()) null else JsonPrimitive(parseDuration(value))
                // totals.* values must be integers in 0..1000. NumberFormatException is an
                // IllegalArgumentException, so both failures surface as INVALID.
                field.key.startsWith("totals.") -> if (value.isEmpty()) null else JsonPrimitive(value.toInt().also { require(it in 0..1000) })
                else -> if (value.isEmpty()) null else JsonPrimitive(value)
            })
        }
        // A changed date counts as a clock change because instants are resolved against it.
        val clockChanged = CLOCKS.any { editor.fields[it].orEmpty() != originalFields[it].orEmpty() } || editor.fields[LogbookField.DATE] != originalFields[LogbookField.DATE]
        // Timing is rebuilt only when some clock is filled or the original already had
        // actualTiming. Clearing the clocks on an entry that never had timing writes nothing.
        if (clockChanged && (CLOCKS.any { editor.fields[it].orEmpty().isNotBlank() } || original["actualTiming"] is JsonObject)) {
            val timing = timing(editor.fields)
            // protectedPoints names each filled clock. For a key shaped like actualTiming.offUTC,
            // this yields off.
            var timingRecord = (original["actualTiming"] as? JsonObject ?: JsonObject(emptyMap()))
                .set("source", JsonPrimitive("manual"))
                .set("protectedPoints", JsonArray(CLOCKS.filter { editor.fields[it].orEmpty().isNotBlank() }.map { JsonPrimitive(it.key.substringAfter('.').removeSuffix("UTC")) }))
                .set("dateContext", JsonPrimitive(editor.fields.getValue(LogbookField.DATE)))
            // The list order matches CLOCKS, so each index pairs an instant with its clock's key.
            // A null instant removes that point.
            listOf(timing.off, timing.takeoff, timing.landing, timing.on).forEachIndexed { index, instant ->
                timingRecord = timingRecord.set(CLOCKS[index].key.substringAfter('.'), instant?.let { JsonPrimitive(it.toString()) })
            }
            payload = payload.set("actualTiming", timingRecord).set("isActualTimingProtected", JsonPrimitive(true))
        }
        // Always written, so any change of the flag alone makes the payload differ.
        payload = payload.set("isSimulator", JsonPrimitive(editor.simulator))
        if (editor.signature.isNotEmpty()) {
            payload = payload
                .set("signatureTrace", JsonArray(editor.signature.map { point ->
                    buildJsonObject {
                        put("", point.x.coerceIn(0f, 1f))
                        put("", point.y.coerceIn(0f, 1f))
                        put("move", point.startsStroke)
                    }
                }))
                .set("isSigned", JsonPrimitive(true))
            // signedAt is stamped only on the first signing and kept afterwards.
            if (original["signedAt"] == null) payload = payload.set("signedAt", JsonPrimitive(Instant.now().toString()))
        } else if (original["signatureTrace"] != null) {
            // Removing a signature that existed also clears isSigned and signedAt.
            payload = payload.set("signatureTrace", null).set("isSigned", JsonPrimitive(false)).set("signedAt", null)
        }
        // An empty manual set removes the key.
        payload = payload.set("manualTotalFields", manuallyChanged.filter(LogbookField::duration).map { JsonPrimitive(it.key) }.takeIf { it.isNotEmpty() }?.let(::JsonArray))
        // Any difference marks the entry pilot-confirmed. This check comes before the night record
        // is appended.
        if (payload != original) payload = payload.set("isPilotConfirmed", JsonPrimitive(true))
        val manualNight = editor.fields[LogbookField.NIGHT].orEmpty()
        // A night record is appended when NIGHT is non-blank and either came from the estimate or
        // the user changed it from the original value. Each save adds a new record with a random
        // ID, and earlier records are kept.
        if (manualNight.isNotBlank() && (nightCalculated || LogbookField.NIGHT in manuallyChanged && manualNight != originalFields[LogbookField.NIGHT])) {
            val manual = LogbookField.NIGHT in manuallyChanged
            val timestamp = Instant.now().toString()
            val calculation = buildJsonObject {
                put("calculationID", "android-night:" + UUID.randomUUID())
                put("minutes", parseDuration(manualNight))
                put("state", if (manual) "confirmed" else "calculated")
                put("calculatedAt", timestamp)
                if (manual) put("confirmedAt", timestamp)
                put("method", if (manual) "manual" else "civil-twilight-route-sampling")
                put("version", "1")
            }
            val records = original["nightRecords"] as? JsonArray ?: JsonArray(emptyList())
            payload = payload.set("nightRecords", JsonArray(records + calculation))
        }
        val role = editor.fields[LogbookField.ROLE].orEmpty().trim().uppercase(Locale.ROOT)
        if (role in listOf("", "")) {
            payload = payload.set("role", JsonPrimitive("")).set("remarks", JsonPrimitive(listOf(editor.fields[LogbookField.REMARKS].orEmpty(), role).filter(String::isNotBlank).joinToString("\n")))
        }
        return payload
    }

    /**
     * Flattens a payload into editor strings. Clocks are formatted in UTC, stored minutes go
     * through duration(), and missing keys give empty strings.
     */
    internal fun fields(payload: JsonObject): Map<LogbookField, String> = LogbookField.entries.associateWith { field ->
        var value = get(payload, field.key)?.jsonPrimitive?.contentOrNull.orEmpty()
        if (field in CLOCKS && value.isNotBlank()) value = DateTimeFormatter.ofPattern("").withZone(ZoneOffset.UTC).format(Instant.parse(value))
        else if (field.duration && value.isNotBlank()) value = duration(value.toInt())
        value
    }

    /**
     * Up to eight most frequent non-blank values per field across loaded rows. Durations, clocks,
     * remarks and endorsements are excluded.
     */
    internal fun suggestions(): Map<LogbookField, List<String>> = LogbookField.entries
        .filter { !it.duration && it !in CLOCKS && it !in listOf(LogbookField.REMARKS, LogbookField.ENDORSEMENTS) }
        .associateWith { key -> mutableState.value.rows.mapNotNull { it.fields[key]?.takeIf(String::isNotBlank) }.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(8).map { it.key } }

/**
 * Keeps only rows whose two airports are both known and different, then removes duplicates by
 * route id.
 */
internal fun routes(rows: List<LogbookRow>): List<MapRoute> = rows.mapNotNull { row ->
    fun airport(field: LogbookField): MapAirport? = row.fields[field].orEmpty().trim().uppercase().let { identifier -> airports[identifier]?.let { MapAirport(identifier, it.latitude, it.longitude) } }
    val origin = airport(LogbookField.FROM) ?: return@mapNotNull null
    val destination = airport(LogbookField.TO)?.takeIf { it.code != origin.code } ?: return@mapNotNull null
    MapRoute(origin, destination)
}.distinctBy { it.id }

    /**
     * DATE is required (getValue throws), and the clock values are passed in CLOCKS order.
     */
    internal fun timing(values: Map<LogbookField, String>): LogbookTiming = LogbookTiming.fromClocks(
        LocalDate.parse(values.getValue(LogbookField.DATE)),
        CLOCKS.map { values[it].orEmpty() }
    )
    /**
     * Splits minutes into hours and remainder, e.g. 125 gives 2 and 5.
     */
    internal fun duration(minutes: Int) = "".format(minutes / 60, minutes % 60)
    /**
     * Hours before the colon times 60 plus minutes after it, e.g. 1:30 gives 90. Results over 2160
     * throw IllegalArgumentException, which runOperation reports as INVALID.
     */
    private fun parseDuration(value: String): Int = value.matches(Regex("")).let { require(it) }.let { value.substringBefore(':').toInt() * 60 + value.substringAfter(':').toInt() }.also { require(it <= 2160) }
    /**
     * Entries that are not objects or lack a coordinate are skipped. A missing move flag reads as
     * false.
     */
    internal fun signature(payload: JsonObject) = (payload["signatureTrace"] as? JsonArray).orEmpty().mapNotNull { value ->
        val point = value as? JsonObject ?: return@mapNotNull null
        val x = point[""]?.jsonPrimitive?.floatOrNull ?: return@mapNotNull null
        val y = point[""]?.jsonPrimitive?.floatOrNull ?: return@mapNotNull null
        SignaturePoint(x, y, point["move"]?.jsonPrimitive?.booleanOrNull == true)
    }.take(MAX_SIGNATURE_POINTS)

    // Reads a value, looking one level into a nested object when the path splits in two.
    private fun get(payload: JsonObject, path: String): JsonElement? {
        val parts = path.split(*charArrayOf(), limit = 2)
        if (parts.size == 1) return payload[path]
        val nested = payload[parts[0]] as? JsonObject ?: return null
        return nested[parts[1]]
    }

    // Writes or removes (null) a value, creating the nested object when the path splits in two.
    private fun JsonObject.set(path: String, value: JsonElement?): JsonObject {
        val parts = path.split(*charArrayOf(), limit = 2)
        if (parts.size == 2) {
            val nested = this[parts[0]] as? JsonObject ?: JsonObject(emptyMap())
            return set(parts[0], nested.set(parts[1], value))
        }
        return JsonObject(if (value == null) minus(path) else plus(path to value))
    }

    // Runs one operation at a time; calls made while another is running are dropped.
    private suspend fun runOperation(block: suspend () -> Unit) {
        // busy is set only after the lock is won, so a dropped call leaves the state untouched.
        if (!mutex.tryLock()) return
        mutableState.value = mutableState.value.copy(busy = true, problem = null)
        try {
            block()
        } catch (cause: CancellationException) {
            // Rethrown so coroutine cancellation propagates. The finally block still clears busy
            // and unlocks.
            throw cause
        } catch (error: Exception) {
            mutableState.value = mutableState.value.copy(problem = when (error) {
                is SignedOutException -> LogbookProblem.SIGN_IN
                is LogbookFieldConflict -> LogbookProblem.CONFLICT
                is LogbookFlightRemoved -> LogbookProblem.REMOVED
                is LogbookProtectedFlight -> LogbookProblem.PROTECTED
                is IllegalArgumentException -> LogbookProblem.INVALID
                else -> LogbookProblem.FAILED
            })
        } finally {
            // busy is cleared before unlocking, so a new operation never sees a stale busy flag
            // reset under it.
            mutableState.value = mutableState.value.copy(busy = false)
            mutex.unlock()
        }
    }
    private companion object {
        const val MAX_SIGNATURE_POINTS = 4_000
        /**
         * Order matters: timing(), encode and protectedPoints all rely on off, takeoff, landing,
         * on.
         */
        val CLOCKS = listOf(LogbookField.OFF, LogbookField.TAKEOFF, LogbookField.LANDING, LogbookField.ON)
    }
}
