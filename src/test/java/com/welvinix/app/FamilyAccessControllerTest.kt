/*
 * Runs family sharing end to end between two simulated installations, each with its own database,
 * keystore session and account on the stub servers. Before every test, the crew device stores
 * three things: a profile with a home base, a settings record that hides course details, and a
 * confirmed roster of one flight and one course. The tests generate a code on the crew device,
 * redeem it on the relative's device and read the shared calendar. Then they revoke access, and
 * the relative's view empties only after it refreshes.
 */
package com.welvinix.app

import android.content.Context
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.calendar.RosterImportRepository
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.LocalMutationRepository
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.core.domain.roster.RosterActivitySemantic
import com.welvinix.core.domain.roster.RosterDocumentMetadata
import com.welvinix.core.domain.roster.RosterParseResult
import com.welvinix.core.domain.roster.RosterParsedItem
import com.welvinix.core.domain.roster.RosterParsedKind
import com.welvinix.core.model.UserRole
import com.welvinix.core.model.contracts.SyncRecord
import com.welvinix.core.security.AndroidKeystoreSessionStore
import com.welvinix.stubs.server.StubServers
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FamilyAccessControllerTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /** One installation of the app: its own database and its own signed-in session. */
    private inner class Device(name: String, displayName: String, role: String) {
        // The database file is named after the device, so the two devices never share storage.
        val database = MiPrograDatabase.create(context, "$name.db")
        // The keystore alias and store name also follow the device name, which keeps the two
        // signed-in sessions apart.
        val account = RecoveryController(
            context,
            database,
            sessionStore = AndroidKeystoreSessionStore(context, "$name-session", "$name-session"),
        )
        val calendar = CalendarRepository(database.syncRecordDao(), database.localOnlyDao())
        val family = FamilyAccessController(account, calendar, FamilyAccessRefreshCoordinator(database, account))

        init {
            // A random UUID in the email makes each run create a fresh account; the call blocks,
            // so the account exists before anything reads uid.
            runBlocking { account.createAccount("$name.${UUID.randomUUID()}@example.com", "roster-2025", displayName, role) }
        }

        val uid: String get() = requireNotNull(account.accountUID())

        // Writes a profile or settings record the way every local change is written.
        fun put(type: String, payload: JsonObject) = runBlocking {
            // The record type is passed as both of the first two arguments, and the hash is the
            // SHA-256 of the canonical form of the same payload.
            LocalMutationRepository(database).put(
                uid,
                SyncRecord(type, type, 1, Instant.now().toString(), false, CanonicalJson.sha256(payload), payload = payload),
                "test-$type",
            )
        }
    }

    private lateinit var crew: Device
    private lateinit var relative: Device
    /**
     * Every roster item and the metadata's date range use this one date, so expected start
     * instants can be rebuilt from it.
     */
    private val tomorrow = LocalDate.now().plusDays(1)

    @Before
    fun twoAccounts() = runBlocking {
        StubServers.start()
        crew = Device("crew", "Ana Pérez", "pilot")
        relative = Device("relative", "Luis Pérez", "family")
        // Code generation needs this home base; aCodeCannotBeMadeWithoutAHomeBase shows that a
        // device without this profile fails.
        crew.put("profile", buildJsonObject { put("displayName", "Ana Pérez"); put("baseIATA", "MAD") })
        crew.put("settings", buildJsonObject { put("hidesCourseType", true) })
        val imports = RosterImportRepository(crew.database)
        val parsed = RosterParseResult(
            RosterDocumentMetadata(Instant.now(), tomorrow, tomorrow, false, emptySet(), null, null, null),
            listOf(
                item("IB3456", RosterParsedKind.FLIGHT, RosterActivitySemantic.FLIGHT, 6, 8, "BCN"),
                item("CRM", RosterParsedKind.ACTIVITY, RosterActivitySemantic.TRAINING, 12, 16, "MAD"),
            ),
            emptyList(),
        )
        // prepare builds the import from the parse for the crew UID, with a 64-character string
        // and a file name. confirm then commits it, so the crew calendar holds both items.
        imports.confirm(imports.prepare(parsed, crew.uid, "a".repeat(64), "roster.pdf"), crew.uid)
        // Returning Unit keeps the method's JVM return type void, which JUnit requires of @Before
        // methods.
        Unit
    }

    @After
    fun close() {
        crew.database.close()
        relative.database.close()
    }

    @Test
    fun aCodeMadeByTheCrewMemberGivesTheFamilyTheirFlightsUntilAccessIsRevoked() = runBlocking {
        crew.family.generate(UserRole.PILOT)
        val code = requireNotNull(crew.family.state.value.displayCode)
        // A code is exactly eight characters of upper-case letters and digits.
        assertTrue(code.matches(Regex("[A-Z0-9]{8}")))
        assertFalse(crew.family.state.value.expiresAt.isNullOrBlank())

        relative.family.input(code)
        // redeem uses the code held by input, so input must come first.
        relative.family.redeem(UserRole.FAMILY)
        val state = relative.family.state.value
        assertFalse(state.failed)
        assertEquals(listOf("Ana Pérez"), state.receivedPeople.map { it.name })
        // A successful redeem clears the typed code; a failed one keeps it, as the wrong-code test
        // checks.
        assertEquals("", state.inputCode)

        val shared = relative.calendar.observeFamilyCalendar().first()
        assertEquals(2, shared.size)
        val flights = shared.filter(FlightEventFilter)
        assertEquals(listOf("IB3456"), flights.map { it.code })
        assertEquals("MAD" to "BCN", flights.single().let { it.originIATA to it.destinationIATA })
        // The flight item runs 06:00 to 08:00 UTC tomorrow, so the shared event starts at tomorrow
        // 06:00Z.
        assertEquals(tomorrow.atTime(6, 0).toInstant(ZoneOffset.UTC), flights.single().startInstant)
        // The crew member hides course details from the family: the course goes out as a plain activity.
        val course = shared.single { it.kind != CalendarEventKind.FLIGHT }
        assertEquals("Actividad", course.title)
        assertNull(course.code)

        crew.family.refresh(UserRole.PILOT)
        // refresh is called before sharedPeople is read, and the list then holds the relative's
        // UID.
        assertEquals(listOf(relative.uid), crew.family.state.value.sharedPeople.map { it.uid })

        crew.family.revoke(UserRole.PILOT, relative.uid)
        assertTrue(crew.family.state.value.sharedPeople.isEmpty())
        // The relative sees the revocation only after refreshRequest; then its received list and
        // its family calendar are both empty.
        relative.family.refreshRequest(UserRole.FAMILY)
        assertTrue(relative.family.state.value.receivedPeople.isEmpty())
        assertTrue(relative.calendar.observeFamilyCalendar().first().isEmpty())
    }

    @Test
    fun aWrongCodeIsReportedAndKeptForAnotherTry() = runBlocking {
        relative.family.input("ZZZZ9999")
        relative.family.redeem(UserRole.FAMILY)
        assertTrue(relative.family.state.value.failed)
        assertEquals("ZZZZ9999", relative.family.state.value.inputCode)
        assertTrue(relative.calendar.observeFamilyCalendar().first().isEmpty())
    }

    @Test
    fun aCodeCannotBeMadeWithoutAHomeBase() = runBlocking {
        // No profile is written for this device, so it has no home base.
        val withoutBase = Device("crew2", "Eva Ruiz", "pilot")
        withoutBase.family.generate(UserRole.PILOT)
        assertTrue(withoutBase.family.state.value.failed)
        assertNull(withoutBase.family.state.value.displayCode)
        // This database is closed here because @After closes only the two devices it holds.
        withoutBase.database.close()
    }

    /**
     * Builds a one-day item from an hour range on tomorrow's date; departure is always MAD and the
     * title equals the code.
     */
    private fun item(code: String, kind: RosterParsedKind, semantic: RosterActivitySemantic, from: Int, to: Int, arrival: String) =
        RosterParsedItem(
            sourceRecordID = "roster-$code",
            kind = kind,
            semantic = semantic,
            startUTC = tomorrow.atTime(from, 0).toInstant(ZoneOffset.UTC),
            endUTC = tomorrow.atTime(to, 0).toInstant(ZoneOffset.UTC),
            operationalDates = setOf(tomorrow),
            code = code,
            title = code,
            detail = "",
            departureIATA = "MAD",
            arrivalIATA = arrival,
        )
}
