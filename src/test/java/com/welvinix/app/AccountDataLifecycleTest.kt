/*
 * Runs each account-data flow on Robolectric against the servers from StubServers, using real Room
 * databases with one file per installation. Setup creates an email account, uploads revision 1
 * from a separate database, and reconciles the first installation onto it. pulledInstall adds a
 * second installation that reconciles from the backend. Tests change data through the app's
 * controllers and repositories, push or reconcile through AccountSyncRuntime, and compare calendar
 * titles, head revisions and snapshot hashes across installations. queuedCapture stops a sync pass
 * partway, so tests can interleave changes with its upload and its pull.
 */
package com.welvinix.app

import android.app.Activity
import android.content.Context
import android.net.Uri
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.sync.CanonicalJson
import com.welvinix.core.data.sync.FullAccountAccessTokenProvider
import com.welvinix.core.data.sync.FullAccountPushResult
import com.welvinix.core.data.sync.FullAccountReadModelMutationRepository
import com.welvinix.core.data.sync.FullAccountSnapshotVaultRepository
import com.welvinix.core.data.sync.FullAccountSyncCheckpointRepository
import com.welvinix.core.data.sync.FullAccountSyncCoordinator
import com.welvinix.core.data.sync.FullAccountUploadQueueRepository
import com.welvinix.core.data.sync.MiPrograFullAccountSyncRemote
import com.welvinix.core.data.sync.SnapshotExportRepository
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.FullAccountCollections
import com.welvinix.core.model.contracts.FullRecordPayload
import com.welvinix.core.model.contracts.FullSyncCollection
import com.welvinix.core.model.contracts.FullSyncRecord
import com.welvinix.core.network.WorkerApiException
import com.welvinix.core.security.AndroidKeystoreAccountSyncKeyStore
import com.welvinix.feature.logbook.LogbookField
import com.welvinix.stubs.server.StubServers
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode

/**
 * Saving, backing up, restoring, synchronizing and deleting one account's data against the
 * backend replacement. Android cannot create an account's first full-account master, so each test
 * first uploads one through the program's own sync coordinator, as the other platform would.
 */
@RunWith(RobolectricTestRunner::class)
// The replacements speak TLS through the JDK's own provider, which Robolectric's Conscrypt breaks.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountDataLifecycleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every database opened through install is kept here and closed after each test.
     */
    private val databases = mutableListOf<MiPrograDatabase>()
    private lateinit var database: MiPrograDatabase
    private lateinit var account: RecoveryController
    /**
     * The signed-in account's UID. It is the owner of the master snapshot and the key for heads,
     * captures and queued uploads.
     */
    private lateinit var owner: String

    @Before
    fun signInWithAMaster() {
        runBlocking {
            // The servers are started before any controller is built, since createAccount below
            // already talks to the backend.
            StubServers.start()
            database = install("first.db")
            account = RecoveryController(context, database)
            // A fresh random email for each run keeps accounts from colliding on the backend.
            account.createAccount("crew.${UUID.randomUUID()}@example.com", "roster-2025", "Ana Pérez", "pilot")
            owner = requireNotNull(account.accountUID())
            // The master has to exist before reconcile, which pulls revision 1 with its profile
            // and privacy records into first.db.
            uploadInitialMaster()
            AccountSyncRuntime(context, database, account).reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)
        }
    }

    @After
    fun close() = databases.forEach { it.close() }

    @Test
    fun aSavedProfileAndCalendarActivityAreBackedUpToAFileAndRestoredFromIt() = runBlocking {
        SettingsDataRepository(database, account).saveProfile("Ana Pérez", "bcn")
        // The base is stored upper-cased: "bcn" reads back as "BCN".
        assertEquals("BCN", SettingsDataRepository(database, account).profile.first().baseIATA)
        addActivity(database, account, "Simulador", "2025-05-14")

        // Exported and written as MainState.exportPortableBackup does.
        val snapshot = SnapshotExportRepository(database, AccountInstallationID.get(context)).prepare(owner).snapshot
        assertEquals("BCN", snapshot.profile.payload?.get("baseIATA")?.jsonPrimitive?.content)
        val file = Uri.parse("content://com.welvinix.test/backup.json")
        val written = ByteArrayOutputStream()
        // Anything written to the content Uri lands in the written buffer, whose bytes are later
        // previewed as the backup file.
        shadowOf(context.contentResolver).registerOutputStream(file, written)
        writePortableBackup(RuntimeEnvironment.getApplication(), file, Json.encodeToString(AccountSnapshotV3.serializer(), snapshot).toByteArray())

        // The device's data is wiped, as account deletion does locally.
        withContext(Dispatchers.IO) { account.deleteAccountData() }
        assertTrue(database.syncRecordDao().calendarRecords().isEmpty())

        // The preview counts what the file would restore; the one activity added above gives a
        // calendarCount of 1.
        val prepared = account.previewFile(written.toByteArray())
        assertEquals(1, prepared.preview.calendarCount)
        val result = account.confirm()
        assertEquals(1, result.restored)
        assertEquals(listOf("Simulador"), calendar(database).map { it.title })
        // The restored row is journalled, so the next sync uploads it.
        assertTrue(database.syncQueueDao().legacyMutationKeys().single().startsWith("recovery:"))
        // Confirming the same file again changes nothing.
        account.previewFile(written.toByteArray())
        assertTrue(account.confirm().alreadyRecovered)
        Unit
    }

    @Test
    fun aChangeMadeOnEachInstallationIsMergedThroughTheBackend() = runBlocking {
        // firstSync is created before the second installation exists and is reused for both its
        // push and the final reconcile.
        val firstSync = AccountSyncRuntime(context, database, account)
        val (second, secondAccount, secondSync) = pulledInstall()

        addActivity(database, account, "Simulador", "2025-05-14")
        firstSync.pushPending("calendar-edit")
        addActivity(second, secondAccount, "Curso CRM", "2025-05-20")
        secondSync.pushPending("calendar-edit")
        // This reconcile brings the second installation's change into first.db.
        firstSync.reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)

        val expected = listOf("Simulador", "Curso CRM")
        assertEquals(expected, calendar(database).map { it.title })
        assertEquals(expected, calendar(second).map { it.title })
        val firstHead = requireNotNull(database.fullAccountDao().head(owner))
        val secondHead = requireNotNull(second.fullAccountDao().head(owner))
        // Revision 3 comes from the master at 1, the first push at 2 and the second installation's
        // push at 3; the final reconcile pulls without committing again.
        assertEquals(3L, firstHead.revision)
        // Both heads name the same snapshot with the same content hash, so the two installations
        // hold identical data.
        assertEquals(firstHead.snapshotID to firstHead.snapshotContentHash, secondHead.snapshotID to secondHead.snapshotContentHash)
        assertFalse(database.syncQueueDao().hasLegacyMutations())
        // Neither installation keeps anything to upload: first.db has no journalled mutations and
        // second.db has no queued upload.
        assertNull(FullAccountUploadQueueRepository(second).pending(owner))
        Unit
    }

    @Test
    fun aChangeSavedAfterAnUploadIsCommittedAndBeforeItIsAdoptedIsSyncedNext() = runBlocking {
        addActivity(database, account, "Simulador", "2025-05-14")
        // A sync pass that has captured, uploaded and committed, but not yet adopted.
        val coordinator = queuedCapture()
        // The flush commits revision 2 on the backend, but this database's head is not moved to it
        // yet.
        assertEquals(2L, (coordinator.flushUpload() as FullAccountPushResult.Committed).revision)
        addActivity(database, account, "Curso CRM", "2025-05-20")

        // This push has to adopt the committed revision and then upload the later change, which
        // ends at revision 3 with no conflict.
        AccountSyncRuntime(context, database, account).pushPending("calendar-edit")
        assertEquals(3L, database.fullAccountDao().head(owner)?.revision)
        assertFalse(database.syncQueueDao().hasLegacyMutations())
        assertEquals(listOf("Simulador", "Curso CRM"), calendar(database).map { it.title })
        // A fresh pull shows that both changes reached the backend and are not only in first.db.
        val (second) = pulledInstall()
        assertEquals(listOf("Simulador", "Curso CRM"), calendar(second).map { it.title })
    }

    @Test
    fun aChangeSavedWhileAPullMergesIsSyncedWithTheMergeNext() = runBlocking {
        val (second, secondAccount, secondSync) = pulledInstall()
        addActivity(second, secondAccount, "Curso CRM", "2025-05-20")
        secondSync.pushPending("calendar-edit")
        addActivity(database, account, "Simulador", "2025-05-14")
        // A sync pass that has captured and queued its upload; the next change is saved before its
        // pull promotes the merge with the other installation's change.
        val coordinator = queuedCapture()
        addActivity(database, account, "Simulador LPC", "2025-05-28")
        // The pull refuses to promote the merge while a change saved after the capture is still
        // unsynced; the error message is the whole check.
        assertEquals("full-snapshot/local-changes-pending", runCatching { coordinator.pull() }.exceptionOrNull()?.message)

        // This push carries the last change together with the merge, and the second installation
        // then reconciles to the same content hash.
        AccountSyncRuntime(context, database, account).pushPending("calendar-edit")
        secondSync.reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)
        val expected = setOf("Simulador", "Curso CRM", "Simulador LPC")
        // The titles are compared as sets because the order of rows merged from two installations
        // is not asserted.
        assertEquals(expected, calendar(database).map { it.title }.toSet())
        assertEquals(expected, calendar(second).map { it.title }.toSet())
        assertEquals(second.fullAccountDao().head(owner)?.snapshotContentHash, database.fullAccountDao().head(owner)?.snapshotContentHash)
        assertFalse(database.syncQueueDao().hasLegacyMutations())
    }

    @Test
    fun twoChangesSavedOfflineWhileAnotherInstallationPushesAreSyncedWithIt() = runBlocking {
        val (second, secondAccount, secondSync) = pulledInstall()
        // This is the first of the two offline changes, and it goes into the capture below.
        addActivity(database, account, "Vuelo offline uno", "2025-05-14")
        // A sync pass that queued its upload, whose flush then fails, as offline; the next change stays journalled.
        val coordinator = queuedCapture()
        addActivity(second, secondAccount, "Curso CRM", "2025-05-20")
        secondSync.pushPending("calendar-edit")
        // The queued upload was prepared against revision 1, but the second installation has
        // already committed revision 2, so the flush is rejected with this code.
        assertEquals("full-account/revision-conflict", (runCatching { coordinator.flushUpload() }.exceptionOrNull() as WorkerApiException).code)
        addActivity(database, account, "Vuelo offline dos", "2025-05-28")

        // Starting from the failed upload and the still-journalled second change, this push
        // reaches revision 3 with all three activities.
        AccountSyncRuntime(context, database, account).pushPending("network-available")
        secondSync.reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)
        val expected = setOf("Vuelo offline uno", "Curso CRM", "Vuelo offline dos")
        assertEquals(expected, calendar(database).map { it.title }.toSet())
        assertEquals(expected, calendar(second).map { it.title }.toSet())
        assertEquals(3L, database.fullAccountDao().head(owner)?.revision)
        assertEquals(second.fullAccountDao().head(owner)?.snapshotContentHash, database.fullAccountDao().head(owner)?.snapshotContentHash)
        assertFalse(database.syncQueueDao().hasLegacyMutations())
    }

    @Test
    fun aFreshInstallationAddsToTheCalendarAndLogbookItPulled() = runBlocking {
        addActivity(database, account, "Simulador", "2025-05-14")
        addActivity(database, account, "Curso CRM", "2025-05-20")
        val firstSync = AccountSyncRuntime(context, database, account)
        // Both activities go up together before the second installation exists, so it pulls them
        // in its first reconcile.
        firstSync.pushPending("calendar-edit")
        val (second, secondAccount, secondSync) = pulledInstall()
        assertEquals(listOf("Simulador", "Curso CRM"), calendar(second).map { it.title })

        addActivity(second, secondAccount, "Simulador LPC", "2025-05-28")
        val logbook = LogbookController(second, secondAccount)
        // A new logbook entry for a pilot captain is filled with a flight number and route. save
        // must report no problem before the push.
        logbook.new(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, "Ana Pérez")
        logbook.field(LogbookField.NUMBER, "IB3166")
        logbook.field(LogbookField.FROM, "MAD")
        logbook.field(LogbookField.TO, "LHR")
        logbook.save(UserRole.PILOT)
        assertNull(logbook.state.value.problem)
        secondSync.pushPending("calendar-edit")

        firstSync.reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)
        assertTrue(calendar(database).map { it.title }.containsAll(listOf("Simulador", "Curso CRM", "Simulador LPC")))
        // Exactly one live logbook record must have arrived; tombstoned rows are ignored.
        val flight = database.syncRecordDao().logbookRecords().single { !it.tombstone }
        // The flight number is read from the stored payload JSON under flightNumber.
        assertEquals("IB3166", Json.parseToJsonElement(requireNotNull(flight.payloadJson)).jsonObject["flightNumber"]?.jsonPrimitive?.content)
    }

    @Test
    fun documentsSavedWithFilesAreBackedUpToDriveAndPulledWithTheirFiles() = runBlocking {
        val drive = StubServers.start().drive
        // The files are counted first, so the check below looks only at the two files this test
        // adds.
        val filesBefore = drive.files().size
        val documents = DocumentsController(context, database)
        val passport = pickedFile(context, "passport.png", textPhoto("PASAPORTE / PASSPORT", "Fecha de caducidad: 31/12/2031"))
        for (file in listOf(pickedPdf(context, "medical.pdf", "CERTIFICADO MEDICO CLASE 1", "Valido hasta: 31/12/2030"), passport)) {
            // Each picked file is selected and its review saved, which stores it as a document.
            documents.select(file)
            documents.saveReview()
            // The file in the message shows which pick failed.
            assertFalse(file.toString(), documents.state.value.error)
        }
        val sync = syncRuntime(database, account)
        // The documents push uploads both files to Drive and commits revision 2; the calendar push
        // after it commits revision 3.
        sync.pushPending("documents")
        assertEquals(filesBefore + 2, drive.files().size)
        assertEquals(2L, database.fullAccountDao().head(owner)?.revision)
        addActivity(database, account, "Simulador", "2025-05-14")
        sync.pushPending("calendar-edit")
        assertEquals(3L, database.fullAccountDao().head(owner)?.revision)
        assertFalse(database.syncQueueDao().hasLegacyMutations())
        // These are the stored encrypted bytes of each document, kept as lists because ByteArray
        // compares by identity.
        val saved = database.localOnlyDao().categorySnapshot(DocumentsController.CATEGORY)
            .map { Files.readAllBytes(context.filesDir.toPath().resolve(requireNotNull(it.encryptedFileRelativePath))).toList() }

        // A new device holds none of the files: they come from Drive.
        listOf("full-account", "private-imports").forEach { context.filesDir.resolve(it).deleteRecursively() }
        // Both installations use the same context.filesDir, which is why the folders are deleted
        // before this pull.
        val (second, secondAccount) = pulledInstall()
        val pulled = second.localOnlyDao().categorySnapshot(DocumentsController.CATEGORY)
        assertEquals(2, pulled.size)
        // The pulled files must match the saved ones byte for byte, compared as an unordered set.
        assertEquals(saved.toSet(), pulled.map { Files.readAllBytes(context.filesDir.toPath().resolve(requireNotNull(it.encryptedFileRelativePath))).toList() }.toSet())
        addActivity(second, secondAccount, "Curso CRM", "2025-05-20")
        // The second installation's own calendar change keeps the pulled activity and appends
        // after it.
        assertEquals(listOf("Simulador", "Curso CRM"), calendar(second).map { it.title })
    }

    @Test
    fun aDeletedDocumentIsSyncedWhileAnotherInstallationAddsToTheCalendar() = runBlocking {
        val documents = DocumentsController(context, database)
        documents.select(pickedPdf(context, "medical.pdf", "CERTIFICADO MEDICO CLASE 1", "Valido hasta: 31/12/2030"))
        documents.saveReview()
        documents.select(pickedFile(context, "passport.png", textPhoto("PASAPORTE / PASSPORT", "Fecha de caducidad: 31/12/2031")))
        documents.saveReview()
        val sync = syncRuntime(database, account)
        sync.pushPending("documents")
        val (second, secondAccount, secondSync) = pulledInstall()
        addActivity(second, secondAccount, "Curso CRM", "2025-05-20")
        secondSync.pushPending("calendar-edit")

        // The two saved documents are split by whether their payload JSON contains "medical".
        val (medical, passport) = database.localOnlyDao().categorySnapshot(DocumentsController.CATEGORY).partition { "medical" in it.payloadJson }
        // Deleted from the list that the Documents screen observes.
        val observing = launch(Dispatchers.Default) { documents.observe() }
        // Waiting for both items means the observer has loaded the list before delete runs; the
        // observer is cancelled right after.
        documents.state.first { it.items.size == 2 }
        documents.delete(medical.single().localID)
        observing.cancel()
        sync.pushPending("documents")
        // Revision 4 comes from the master at 1, the documents at 2, the second installation's
        // calendar push at 3 and this deletion at 4.
        assertEquals(4L, database.fullAccountDao().head(owner)?.revision)
        secondSync.reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)
        // After it reconciles, only the passport's local ID remains on the second installation.
        assertEquals(passport.map { it.localID }, second.localOnlyDao().categorySnapshot(DocumentsController.CATEGORY).map { it.localID })
        // The first installation also picked up the second installation's calendar change during
        // its push.
        assertEquals(listOf("Curso CRM"), calendar(database).map { it.title })
    }

    @Test
    fun aProfileNameAndBaseSavedInSettingsSurviveTheSync() = runBlocking {
        val settings = SettingsDataRepository(database, account)
        settings.saveProfile("Ana García", "bcn")
        AccountSyncRuntime(context, database, account).pushPending("settings")
        // The push does not bring back the master's profile values; the saved name and upper-cased
        // base remain.
        assertEquals("Ana García" to "BCN", settings.profile.first().let { it.displayName to it.baseIATA })
        val (second, secondAccount) = pulledInstall()
        assertEquals("Ana García" to "BCN", SettingsDataRepository(second, secondAccount).profile.first().let { it.displayName to it.baseIATA })
    }

    @Test
    fun privacyChoicesReachTheBackendWithTheNextSync() = runBlocking {
        val settings = SettingsDataRepository(database, account)
        // Both values are the opposite of the master's privacy record, so a pull that kept the old
        // settings fails the checks.
        val chosen = AndroidPrivacySettings(hidesCrewNames = false, hidesCourseType = true)
        settings.savePrivacy(chosen)
        addActivity(database, account, "Simulador", "2025-05-14")
        // Privacy gets no push of its own; it travels with the push for the calendar change.
        AccountSyncRuntime(context, database, account).pushPending("calendar-edit")
        assertEquals(chosen, settings.privacy.first())
        val (second, secondAccount) = pulledInstall()
        assertEquals(chosen, SettingsDataRepository(second, secondAccount).privacy.first())
    }

    @Test
    fun localDataIsDeletedAndThenTheAccount() = runBlocking {
        addActivity(database, account, "Simulador", "2025-05-14")
        val deletion = SettingsDataDeletionRepository(database, account, context)
        // One activity was added, so this scope deletes 1 record and leaves a tombstone instead of
        // removing the row.
        assertEquals(1, deletion.delete(SettingsDeletionScope.FLIGHTS_AND_LOGBOOK))
        assertTrue(database.syncRecordDao().calendarRecords().single().tombstone)
        assertTrue(calendar(database).isEmpty())
        // The tombstone is journalled for the next sync; a second run finds nothing left to delete.
        assertTrue(database.syncQueueDao().hasLegacyMutations())
        assertEquals(0, deletion.delete(SettingsDeletionScope.ALL_APP_DATA))

        val privateFiles = context.filesDir.toPath().resolve("full-account")
        // A private file under full-account checks that deleting the account removes that
        // directory as well.
        Files.createDirectories(privateFiles.resolve("private"))
        Files.write(privateFiles.resolve("private/file.data"), byteArrayOf(1, 2, 3))
        // deleteAccount reports success and then leaves no UID, head, calendar record, profile or
        // private folder.
        assertTrue(account.deleteAccount())
        assertNull(account.accountUID())
        assertNull(database.fullAccountDao().head(owner))
        assertTrue(database.syncRecordDao().calendarRecords().isEmpty())
        assertNull(database.syncRecordDao().profile())
        assertFalse(Files.exists(privateFiles))
        Unit
    }

    private fun install(name: String): MiPrograDatabase =
        MiPrograDatabase.create(context, name).also { databases += it }

    /** A second installation of the signed-in account that has pulled what the backend holds. */
    private suspend fun pulledInstall(): Triple<MiPrograDatabase, RecoveryController, AccountSyncRuntime> {
        val second = install("second.db")
        val secondAccount = RecoveryController(context, second)
        // Built with syncRuntime, so its Drive authorization already has an activity attached.
        val secondSync = syncRuntime(second, secondAccount)
        // Reconciling before returning hands the caller an installation already at the backend's
        // current revision.
        secondSync.reconcile(UserRole.PILOT, PilotProfessionalRank.CAPTAIN)
        return Triple(second, secondAccount, secondSync)
    }

    /** The sync runtime with an activity attached for Drive authorization, as MainState attaches MainActivity. */
    private fun syncRuntime(database: MiPrograDatabase, account: RecoveryController) = AccountSyncRuntime(context, database, account)
        .apply { driveAuthorization.attach(Robolectric.buildActivity(Activity::class.java).setup().get()) }

    private suspend fun addActivity(database: MiPrograDatabase, account: RecoveryController, title: String, date: String) {
        // Every activity gets the same code and hours; only the title and date differ between
        // calls.
        val edit = CalendarEditController(database, account)
        edit.new()
        // new() has to leave a draft, or requireNotNull fails the test.
        edit.update(requireNotNull(edit.draft.value).copy(title = title, code = "SIM", date = date, start = "08:00", end = "12:00"))
        edit.save()
    }

    /**
     * Reads the professional calendar from the sync records and local-only rows of the given
     * database.
     */
    private suspend fun calendar(database: MiPrograDatabase) =
        CalendarRepository(database.syncRecordDao(), database.localOnlyDao()).professionalSnapshot()

    /**
     * Revision 1 of the account with a profile and privacy settings, uploaded from a database of
     * its own.
     */
    private suspend fun uploadInitialMaster() {
        // The master is uploaded from its own database, so first.db learns about it only by
        // reconciling with the backend.
        val coordinator = coordinator(install("other-platform.db"))
        assertTrue(coordinator.prepareUpload(master()))
        // The committed revision has to be 1, which means the account had no master before this
        // upload.
        assertEquals(1L, (coordinator.flushUpload() as FullAccountPushResult.Committed).revision)
    }

    /** This installation's changes captured and queued for upload as a sync pass does, with the coordinator that queued them. */
    private suspend fun queuedCapture(): FullAccountSyncCoordinator {
        // next returns the pending changes with their journal keys and exported snapshot; a null
        // result means nothing to capture and fails the test.
        val capture = requireNotNull(FullAccountReadModelMutationRepository(database, FullAccountSnapshotVaultRepository(database), AccountInstallationID.get(context)).next(owner))
        val coordinator = coordinator(database)
        assertTrue(coordinator.prepareUpload(requireNotNull(capture.exported).snapshot))
        // Acknowledging the captured keys as a sync pass does leaves only changes saved afterwards
        // in the journal.
        database.syncQueueDao().acknowledgeLegacyMutationKeys(capture.journalKeys)
        return coordinator
    }

    /** The program's sync coordinator for the signed-in account on one database. */
    private fun coordinator(database: MiPrograDatabase): FullAccountSyncCoordinator {
        // Each token request goes to the signed-in account, so the coordinator works under the
        // same session as the app.
        val tokens = object : FullAccountAccessTokenProvider {
            override suspend fun validAccessToken(): String = account.validAccessToken()
        }
        return FullAccountSyncCoordinator(
            owner, MiPrograFullAccountSyncRemote(account.api), tokens, AndroidKeystoreAccountSyncKeyStore(context),
            FullAccountSnapshotVaultRepository(database), FullAccountUploadQueueRepository(database), FullAccountSyncCheckpointRepository(database),
        )
    }

    private fun master(): AccountSnapshotV4 {
        // One epoch names both the snapshot and its private-file manifest.
        val epoch = "epoch:other-platform:0001"
        fun record(recordID: String, entityType: String, attributes: JsonObject): FullSyncRecord {
            val payload = FullRecordPayload(attributes, emptyMap())
            // The hash is taken over the serialized payload, so it matches the payload stored in
            // the record.
            val hash = CanonicalJson.sha256(Json.encodeToJsonElement(FullRecordPayload.serializer(), payload))
            return FullSyncRecord(recordID, entityType, 1, GENERATED_AT, false, hash, payload = payload)
        }
        // Collections with no records pass 0 as the first argument; the ones with a single record
        // pass 1.
        val empty = FullSyncCollection(0, emptyList())
        // The snapshot ID and idempotency key embed owner, so the snapshot is tied to this test's
        // account.
        return AccountSnapshotV4(
            "mi-progra-account-snapshot", 4, "snapshot:other-platform:$owner", owner, epoch, 1, 0,
            "idempotency:other-platform:$owner", "installation:other-platform", GENERATED_AT, true,
            FullAccountCollections(
                profile = FullSyncCollection(1, listOf(record("profile:crew:0001", "profile.crew", buildJsonObject {
                    put("displayName", "Ana Pérez")
                    // The master's base differs from the one the profile tests save, so reading
                    // back the saved base shows the save won.
                    put("baseIATA", "MAD")
                }))),
                calendar = empty,
                logbook = empty,
                documents = empty,
                payroll = empty,
                preferences = FullSyncCollection(1, listOf(record("settings:privacy:0001", "settings.privacy", buildJsonObject {
                    put("hidesCrewNames", true)
                    put("hidesCourseType", false)
                }))),
            ),
            buildJsonObject {
                // The private-file manifest repeats owner, epoch and revision 1 and lists no
                // files.
                put("format", "mi-progra-private-files")
                put("schemaVersion", 1)
                put("ownerUID", owner)
                put("epoch", epoch)
                put("revision", 1)
                put("files", JsonArray(emptyList()))
            },
        )
    }

    private companion object {
        /**
         * One timestamp is shared by every record and by the snapshot itself.
         */
        const val GENERATED_AT = "2025-05-01T08:00:00Z"
    }
}
