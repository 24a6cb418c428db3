/*
 * Drives the logbook controller over a real database for a signed-in pilot, with its observer
 * running in a background scope. Edits go through new or open, then field and signature calls on
 * the open editor. save writes a synced record whose payload and revision the tests read back from
 * the database. The tests cover editing, clock arithmetic across midnight, signed-entry
 * protection, CSV and PDF export through registered output streams, and filling clock fields from
 * MCDU text.
 */
package com.welvinix.app

import android.app.Application
import android.net.Uri
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.LogbookProblem
import com.welvinix.feature.logbook.LogbookState
import com.welvinix.feature.logbook.McduTimeDetector
import com.welvinix.feature.logbook.SignaturePoint
import com.welvinix.platform.pdf.LocalPdfTextReader
import com.welvinix.stubs.robolectric.ShadowPdfDocument
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class LogbookControllerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var logbook: LogbookController
    private val observing = CoroutineScope(Dispatchers.Default + Job())

    @Before
    fun signIn() = runBlocking {
        database = MiPrograDatabase.create(context)
        val account = signedInPilot(context, database)
        // As MainState builds and starts it.
        logbook = LogbookController(database, account)
        // observe runs for the whole test; rows are awaited through rows() rather than read from
        // state once.
        observing.launch { logbook.observe() }
        // Unit keeps the @Before method void for JUnit.
        Unit
    }

    @After
    fun close() {
        // The observer is cancelled and joined before the database closes, so it cannot read a
        // closed database.
        runBlocking { observing.coroutineContext.job.cancelAndJoin() }
        database.close()
    }

    /**
     * Suspends until a state matches the predicate and returns its rows; after 30 seconds,
     * withTimeout throws.
     */
    private suspend fun rows(predicate: (LogbookState) -> Boolean) = withTimeout(30_000) { logbook.state.first(predicate) }.rows

    /**
     * requireNotNull fails the test when the record or its payload is missing.
     */
    private suspend fun stored(id: String): JsonObject =
        Json.parseToJsonElement(requireNotNull(database.syncRecordDao().logbookRecord(id)?.payloadJson)).jsonObject

    /**
     * Throws when no editor is open, for example right after a successful save.
     */
    private val editor get() = requireNotNull(logbook.state.value.editor)

    /**
     * Leaves the editor open; callers save it or, as in the export-wait test, rely on it staying
     * open.
     */
    private suspend fun addFlight(number: String = "IB3166") {
        logbook.new(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, "Ana Pérez")
        logbook.field(LogbookField.NUMBER, number)
        logbook.field(LogbookField.FROM, "MAD")
        logbook.field(LogbookField.TO, "LHR")
    }

    @Test
    fun aFlightIsAddedThenOpenedEditedAndSavedAgain() = runBlocking {
        logbook.new(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, "Ana Pérez")
        // A captain's new entry starts as pilot in command, under the account's name.
        assertEquals("PIC" to "Ana Pérez", editor.fields[LogbookField.ROLE] to editor.fields[LogbookField.PIC])
        logbook.field(LogbookField.NUMBER, "IB3166")
        logbook.field(LogbookField.FROM, "MAD")
        logbook.field(LogbookField.TO, "LHR")
        // A successful save leaves no problem and closes the editor.
        logbook.save(UserRole.PILOT)
        assertNull(logbook.state.value.problem)
        assertNull(logbook.state.value.editor)
        val row = rows { it.rows.isNotEmpty() }.single()
        assertEquals("IB3166", row.fields[LogbookField.NUMBER])

        logbook.open(row.id, UserRole.PILOT)
        assertEquals("MAD" to "LHR", editor.fields[LogbookField.FROM] to editor.fields[LogbookField.TO])
        logbook.field(LogbookField.REGISTRATION, "EC-MXV")
        logbook.save(UserRole.PILOT)
        assertNull(logbook.state.value.problem)
        assertNull(logbook.state.value.editor)
        // Saving the opened entry again raises its revision from 1 to 2.
        assertEquals(2L, database.syncRecordDao().logbookRecord(row.id)?.revision)
        assertEquals("IB3166", stored(row.id)["flightNumber"]?.jsonPrimitive?.content)
        assertEquals("EC-MXV", stored(row.id)["aircraftRegistration"]?.jsonPrimitive?.content)
        // Waits for the observed row to carry the new registration rather than reading state at
        // once.
        assertEquals("EC-MXV", rows { it.rows.single().fields[LogbookField.REGISTRATION] == "EC-MXV" }.single().fields[LogbookField.REGISTRATION])
    }

    @Test
    fun blockAndFlightTimeComeFromTheClocksAcrossMidnight() = runBlocking {
        logbook.new(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, "Ana Pérez")
        logbook.field(LogbookField.DATE, "2025-03-01")
        logbook.field(LogbookField.OFF, "23:50")
        logbook.field(LogbookField.TAKEOFF, "00:02")
        logbook.field(LogbookField.LANDING, "01:40")
        logbook.field(LogbookField.ON, "01:48")
        // Block time is 23:50 to 01:48 the next day, so 10 + 108 = 118 minutes. Flight time is
        // 00:02 to 01:40, so 98 minutes with no day wrap.
        val timing = logbook.timing(editor.fields)
        assertEquals(118, timing.blockMinutes)
        assertEquals(98, timing.flightMinutes)

        logbook.save(UserRole.PILOT)
        assertNull(logbook.state.value.problem)
        val id = database.syncRecordDao().logbookRecords().single().recordID
        val actual = requireNotNull(stored(id)["actualTiming"]).jsonObject
        assertEquals("2025-03-01T23:50:00Z", actual["offUTC"]?.jsonPrimitive?.content)
        // The on clock is stored on 2025-03-02: the entry date applies to off, and crossing
        // midnight moves on to the next day.
        assertEquals("2025-03-02T01:48:00Z", actual["onUTC"]?.jsonPrimitive?.content)
    }

    @Test
    fun aSignedFlightIsProtected() = runBlocking {
        addFlight()
        // Two points make one stroke, started by the first.
        logbook.signature(listOf(SignaturePoint(0.1f, 0.2f, startsStroke = true), SignaturePoint(0.4f, 0.5f)))
        logbook.save(UserRole.PILOT)
        val id = database.syncRecordDao().logbookRecords().single().recordID
        // isSigned is read back as the text of its JSON primitive.
        assertEquals("true", stored(id)["isSigned"]?.jsonPrimitive?.content)

        logbook.open(id, UserRole.PILOT)
        assertTrue(editor.signature.isNotEmpty())
        logbook.field(LogbookField.REMARKS, "Cambio después de firmar")
        logbook.save(UserRole.PILOT)
        assertEquals(LogbookProblem.PROTECTED, logbook.state.value.problem)
        // The refused save writes nothing, so the revision stays at 1.
        assertEquals(1L, database.syncRecordDao().logbookRecord(id)?.revision)

        // Clearing the signature drops it from the draft; the signed flight still refuses the edit.
        logbook.signature(emptyList())
        // encode gives the payload the editor would save, without saving it.
        val draft = logbook.encode(editor)
        assertNull(draft["signatureTrace"])
        assertEquals("false", draft["isSigned"]?.jsonPrimitive?.content)
        logbook.save(UserRole.PILOT)
        assertEquals(LogbookProblem.PROTECTED, logbook.state.value.problem)
        assertEquals(1L, database.syncRecordDao().logbookRecord(id)?.revision)
    }

    @Test
    fun theCsvExportWritesOneRowPerFlightInFieldOrder() = runBlocking {
        addFlight("IB3166")
        logbook.save(UserRole.PILOT)
        addFlight("IB3167")
        logbook.save(UserRole.PILOT)
        val uri = Uri.parse("content://com.welvinix.test/logbook.csv")
        val out = ByteArrayOutputStream()
        // Writes through the content resolver to this URI land in out.
        shadowOf(context.contentResolver).registerOutputStream(uri, out)
        val headers = LogbookField.entries.map { context.getString(it.label) }

        // exportCsv hands the rows to the lambda, which writes them through exportLogbookRows.
        logbook.exportCsv(UserRole.PILOT, headers) { exportLogbookRows(context, uri, headers, it) }

        assertNull(logbook.state.value.problem)
        // The output starts with a UTF-8 byte-order mark and ends every line with CRLF, the last
        // line included.
        val lines = out.toString(Charsets.UTF_8.name()).removePrefix("\ufeff").removeSuffix("\r\n").split("\r\n")
        assertEquals(headers.joinToString(",") { "\"$it\"" }, lines[0])
        // Splitting on the quote-comma-quote sequence works only as long as no cell contains it.
        val cells = lines.drop(1).map { it.removeSurrounding("\"").split("\",\"") }
        // Row order is not asserted, only the set of flight numbers.
        assertEquals(setOf("IB3166", "IB3167"), cells.map { it[LogbookField.NUMBER.ordinal] }.toSet())
        assertTrue(cells.all { it.size == LogbookField.entries.size && it[LogbookField.FROM.ordinal] == "MAD" })
    }

    @Test
    fun exportsWaitUntilTheEditorIsClosed() = runBlocking {
        addFlight()
        var written = false
        // Exporting while the editor from addFlight is still open is refused as INVALID, and the
        // writer never runs.
        logbook.exportCsv(UserRole.PILOT, LogbookField.entries.map { it.name }) { written = true }
        assertEquals(LogbookProblem.INVALID, logbook.state.value.problem)
        assertTrue(!written)
    }

    @Test
    @Config(shadows = [ShadowPdfDocument::class])
    fun thePdfExportReadsBackWithItsFlights() = runBlocking {
        addFlight("IB3166")
        logbook.save(UserRole.PILOT)
        val uri = Uri.parse("content://com.welvinix.test/logbook.pdf")
        val out = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(uri, out)
        val labels = LogbookField.entries.associateWith { context.getString(it.label) }

        logbook.exportPdf(UserRole.PILOT) { exportLogbookPdfRows(context, uri, labels, it) }

        assertNull(logbook.state.value.problem)
        // PDFBox on Android needs its resources loaded before PDDocument.load.
        PDFBoxResourceLoader.init(context)
        val text = PDDocument.load(out.toByteArray()).use { PDFTextStripper().getText(it) }
        assertTrue(text, "Logbook" in text)
        assertTrue(text, "IB3166" in text)
        assertTrue(text, "MAD" in text && "LHR" in text)
    }

    @Test
    fun theMcduPhotoFillsTheFourClocks() = runBlocking {
        logbook.new(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, "Ana Pérez")
        val photo = textPhoto("OUT 0812", "OFF 0824", "ON 1047", "IN 1055")

        // As MainState.applyMcduPhoto hands it on.
        logbook.applyMcduText(LocalPdfTextReader(context, 1).readImage(photo).text)

        // OUT, OFF, ON and IN fill off-block, takeoff, landing and on-block, and a value such as
        // 0812 becomes 08:12.
        assertEquals(
            listOf("08:12", "08:24", "10:47", "10:55"),
            listOf(LogbookField.OFF, LogbookField.TAKEOFF, LogbookField.LANDING, LogbookField.ON).map { editor.fields[it] },
        )
    }

    @Test
    fun aScreenWithBlockTimesOnlyLeavesTakeoffAndLandingAlone() {
        // With only BLOCK OFF and BLOCK ON lines, the detector returns OFF and ON and no takeoff
        // or landing.
        assertEquals(
            mapOf(LogbookField.OFF to "08:12", LogbookField.ON to "10:55"),
            McduTimeDetector.detect("BLOCK OFF 0812\nBLOCK ON 1055"),
        )
    }
}
