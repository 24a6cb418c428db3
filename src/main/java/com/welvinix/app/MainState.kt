/*
 * MainState is the activity's view model: it builds the device preferences, database, repositories
 * and feature controllers once, and routes each UI action to them in viewModelScope. Most write
 * actions follow one path: a controller changes local data, synchronizePending pushes pending
 * changes through accountSync inside accountSyncFeedback, and calendar, privacy or roster changes
 * also enqueue and flush family publication and ask NextActivityWidget to refresh.
 * activeAccountUID is the shared sign-in state. Apple callbacks are accepted only while it is
 * null, and sign-in completion, accountChanged and deleteAccount update it. A shared PDF waits in
 * pending until consumePendingPdf is called with the user's role.
 */
package com.welvinix.app

import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.preferences.DevicePreferencesRepository
import com.welvinix.core.data.sync.SnapshotExportRepository
import com.welvinix.core.model.AirportIdentity
import com.welvinix.core.model.AirportInput
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.core.model.contracts.AccountSnapshotV3
import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.SignaturePoint
import com.welvinix.feature.payroll.PayrollDocumentType
import com.welvinix.platform.identity.SignedOutException
import com.welvinix.platform.pdf.LocalPdfTextReader
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json

/**
 * Collaborators are built in declaration order, so recovery and database must be declared before
 * every controller that takes them. The init block runs after the properties above it and before
 * the pending-PDF flows declared below it, which it does not touch.
 */
class MainState(application: Application) : AndroidViewModel(application) {
    val preferences = DevicePreferencesRepository.create(application)
    private val database = MiPrograDatabase.create(application)
    val calendar = CalendarRepository(database.syncRecordDao(), database.localOnlyDao())
    val recovery = RecoveryController(application, database)
    private val settingsData = SettingsDataRepository(database, recovery)
    private val settingsDeletion = SettingsDataDeletionRepository(database, recovery, application)
    /**
     * WhileSubscribed(5_000) keeps the upstream collection alive for five seconds after the last
     * collector leaves, so a configuration change does not restart it. Collectors see the default
     * AndroidProfileSettings() until the first real value arrives.
     */
    val profileSettings = settingsData.profile.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AndroidProfileSettings()
    )
    val privacySettings = settingsData.privacy.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        AndroidPrivacySettings()
    )
    /**
     * The value is seeded from whatever account recovery already holds at construction, so a
     * returning user starts signed in without waiting for a callback.
     */
    private val activeAccountUID = MutableStateFlow(recovery.accountUID())
    val accountUID: StateFlow<String?> =
        activeAccountUID.asStateFlow()
    private val onboardingAirportsMutable =
        MutableStateFlow<Map<String, AirportIdentity>>(emptyMap())
    val onboardingAirports: StateFlow<Map<String, AirportIdentity>> =
        onboardingAirportsMutable.asStateFlow()
    /**
     * Completion suspends until preferences hold a selected role, so a callback that arrives
     * before role selection waits instead of failing. Any role other than CABIN_CREW or FAMILY,
     * including a null role, is sent as "pilot".
     */
    internal val appleSignIn = AppleSignInCompletion(
        scope = viewModelScope,
        complete = { uri ->
            val selectedRole =
                preferences.values.first { it.selectedRole != null }.selectedRole
            // Role name sent along with the sign-in completion.
            val role = when (selectedRole) {
                UserRole.CABIN_CREW -> "tcp"
                UserRole.FAMILY -> "family"
                else -> "pilot"
            }
            recovery.completeAppleSignIn(uri, role)
            recovery.accountUID()?.let { uid ->
                preferences.bindPendingOnboardingBase(uid)
                // The pending onboarding base is bound to the new uid before the uid is stored and
                // published. Screens observing accountUID therefore see the account only after
                // that binding has happened.
                preferences.updateAccountUID(uid)
                activeAccountUID.value = uid
            }
        },
        reportFailure = AppleSignInFailureLogger
    )
    private val accountSync = AccountSyncRuntime(application, database, recovery)
    /**
     * The pending Drive request is exposed for the UI to act on. It is served by
     * attachDriveAuthorization, which supplies the activity, and completeDriveAuthorization, which
     * passes back the result intent.
     */
    val driveAuthorizationRequest = accountSync.driveAuthorization.pending
    val accountSyncFeedback = AccountSyncFeedback()
    private val familyPublication = FamilyPublicationCoordinator(database, calendar, recovery)
    private val familyRefresh = FamilyAccessRefreshCoordinator(database, recovery)
    val familyAccess = FamilyAccessController(recovery, calendar, familyRefresh)
    val upload = RosterUploadController(application, database, recovery)
    val logbook = LogbookController(database, recovery)
    val documents = DocumentsController(application, database)
    val payroll = PayrollController(application, database)
    private val calendarMaintenance = CalendarMaintenanceController(database, recovery)
    private val calendarEdit = CalendarEditController(database, recovery)
    val calendarEditDraft = calendarEdit.draft
    val calendarEditError = calendarEdit.error
    /**
     * Until the first history emission, collectors get an empty list, which looks the same as
     * having no history.
     */
    val calendarHistory = calendarMaintenance.history.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        emptyList()
    )
    val calendarHistoryRecordIDs = calendarMaintenance.selectedRecordIDs
    /**
     * True while clearCalendarPeriod runs. It lets the UI disable the action and makes overlapping
     * clears return early.
     */
    private val calendarMaintenanceBusyMutable = MutableStateFlow(false)
    val calendarMaintenanceBusy: StateFlow<Boolean> =
        calendarMaintenanceBusyMutable.asStateFlow()

    /**
     * The three observers run for the whole life of the view model. Each airport load is
     * independent: if one fails, logbook airports or onboardingAirports (an empty map) simply stay
     * unset. Cancellation is rethrown so viewModelScope can still stop the coroutine.
     */
    init {
        viewModelScope.launch { logbook.observe() }
        viewModelScope.launch { documents.observe() }
        viewModelScope.launch { payroll.observe() }
        viewModelScope.launch {
            try {
                logbook.setAirports(LocalAirportCatalog(application).load())
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
        viewModelScope.launch {
            try {
                onboardingAirportsMutable.value = LocalAirportCatalog(application).loadIdentities()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
        }
        // Family publication left over from an earlier session is flushed once at startup. A
        // failure here is ignored.
        viewModelScope.launch {
            runCatching { familyPublication.flush() }
        }
    }

    /**
     * Once an account is active, further Apple callbacks are dropped, so a repeated redirect
     * cannot run sign-in a second time.
     */
    fun receiveAppleCallback(uri: Uri) {
        if (activeAccountUID.value == null) {
            appleSignIn.receive(uri)
        }
    }

    /**
     * The uid, including null on sign-out, is published straight away. Persisting it and applying
     * the onboarding base happen only for a non-null uid.
     */
    fun accountChanged(uid: String?) {
        activeAccountUID.value = uid
        viewModelScope.launch {
            if (uid == null) return@launch
            preferences.updateAccountUID(uid)
            applyOnboardingBaseIfNeeded()
        }
    }

    fun attachDriveAuthorization(activity: Activity) {
        accountSync.driveAuthorization.attach(activity)
    }

    fun completeDriveAuthorization(intent: Intent?) {
        accountSync.driveAuthorization.complete(intent)
    }

    private val pending = MutableStateFlow<Uri?>(null)
    val pendingPdf: StateFlow<Uri?> = pending.asStateFlow()
    private val sequence = MutableStateFlow(0)
    val incomingRosterSequence: StateFlow<Int> = sequence.asStateFlow()
    fun receivePdf(uri: Uri) {
        if (uri.scheme == ContentResolver.SCHEME_CONTENT) pending.value = uri
    }

    /**
     * The pending URI is cleared before the role check, so a FAMILY user discards a shared PDF.
     * The sequence is not bumped and nothing is imported. For other roles the counter goes, say,
     * from 0 to 1 before the import starts, so observers can react to each new incoming roster.
     */
    fun consumePendingPdf(role: UserRole) {
        val uri = pending.value ?: return
        pending.value = null
        if (role == UserRole.FAMILY) return
        sequence.value += 1
        importPdf(uri, role)
    }
    fun importPdf(uri: Uri, role: UserRole) {
        viewModelScope.launch { upload.select(uri, role) }
    }

    /**
     * A null changed count counts as 0. Publication, sync and widget refresh run only when the
     * confirm actually changed at least one record. Publication failures are ignored.
     */
    fun confirmRoster(
        role: UserRole,
        rank: PilotProfessionalRank?
    ) {
        viewModelScope.launch {
            upload.confirm(role, rank)
            if ((upload.state.value.changed ?: 0) > 0) {
                runCatching { familyPublication.enqueueAndFlush() }
                synchronizePending("roster-import")
                NextActivityWidget.requestRefresh(getApplication())
            }
        }
    }
    fun resolveRoster(id: String, replace: Boolean, role: UserRole) {
        viewModelScope.launch { upload.resolve(id, replace, role) }
    }

    fun openLogbook(id: String, role: UserRole) {
        viewModelScope.launch { logbook.open(id, role) }
    }

    fun newLogbook(role: UserRole, rank: PilotProfessionalRank?) {
        viewModelScope.launch { logbook.new(role, rank, recovery.accountDisplayName()) }
    }

    /**
     * The sync runs only after save returns. If save throws, the coroutine ends before anything is
     * pushed.
     */
    fun saveLogbook(role: UserRole) {
        viewModelScope.launch {
            logbook.save(role)
            synchronizePending("logbook-edit")
        }
    }

    fun setLogbookSignature(points: List<SignaturePoint>) {
        logbook.signature(points)
    }

    /**
     * The whole image is read on the IO dispatcher. A null input stream makes bytes!! throw, which
     * ends in cameraFailure like a recognition error. The buffer is zeroed whether recognition
     * succeeds or fails. Deleting the source URI runs on every path, and its own failure is
     * ignored.
     */
    fun applyMcduPhoto(uri: Uri) {
        viewModelScope.launch {
            val app: Application = getApplication()
            try {
                val bytes = withContext(Dispatchers.IO) {
                    app.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                }
                try {
                    val recognized = LocalPdfTextReader(app, 1).readImage(bytes!!)
                    logbook.applyMcduText(recognized.text)
                } finally {
                    bytes!!.fill(0)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                logbook.cameraFailure()
            } finally {
                // The photo is only needed for recognition.
                runCatching { app.contentResolver.delete(uri, null, null) }
            }
        }
    }

    /**
     * Family accounts are never reconciled. Other roles run the reconcile through
     * accountSyncFeedback so the UI gets its feedback.
     */
    fun reconcileAccount(
        role: UserRole,
        rank: PilotProfessionalRank?
    ) {
        if (role == UserRole.FAMILY) return
        viewModelScope.launch {
            accountSyncFeedback.run { accountSync.reconcile(role, rank) }
        }
    }

    /**
     * The call throws SignedOutException when no account is active. It throws
     * IllegalStateException if the account changed while reconcile ran, and
     * IllegalArgumentException if no full-account head exists. Counts leave out tombstoned
     * calendar and logbook records, and generatedAt must be an ISO-8601 instant or Instant.parse
     * throws.
     */
    suspend fun recoverLatestAccount(
        role: UserRole,
        rank: PilotProfessionalRank?
    ): AccountRecoverySummary {
        val uid = recovery.accountUID() ?: throw SignedOutException()
        accountSync.reconcile(role, rank)
        check(recovery.accountUID() == uid) { "full-snapshot/owner-mismatch" }
        val master = requireNotNull(database.fullAccountDao().head(uid)) {
            "full-snapshot/initial-master-required"
        }
        return AccountRecoverySummary(
            generatedAt = Instant.parse(master.generatedAt),
            calendarCount = database.syncRecordDao().calendarRecords().count { !it.tombstone },
            logbookCount = database.syncRecordDao().logbookRecords().count { !it.tombstone }
        )
    }

    /**
     * The result is false only when the local save throws. A sync failure after the save still
     * returns true, because local data is already updated.
     */
    suspend fun saveProfileSettings(name: String, baseIATA: String?): Boolean {
        return try {
            settingsData.saveProfile(name, baseIATA)
            runCatching { synchronizePending("settings-profile") }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /**
     * As with the profile, only a failed local save returns false. Family publication is also
     * re-run after a privacy change, and its failures are ignored.
     */
    suspend fun savePrivacySettings(value: AndroidPrivacySettings): Boolean {
        return try {
            settingsData.savePrivacy(value)
            runCatching { synchronizePending("settings-privacy") }
            runCatching { familyPublication.enqueueAndFlush() }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A failure in the deletion itself reaches the caller. Failures in the sync and publication
     * that follow are ignored. Any scope other than DOCUMENTS also republishes family data and
     * refreshes the widget. The value returned is whatever count settingsDeletion reports.
     */
    suspend fun deleteSettingsData(scope: SettingsDeletionScope): Int {
        val deleted = settingsDeletion.delete(scope)
        try {
            synchronizePending("settings-delete")
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
        }
        if (scope != SettingsDeletionScope.DOCUMENTS) {
            try {
                familyPublication.enqueueAndFlush()
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
            }
            NextActivityWidget.requestRefresh(getApplication())
        }
        return deleted
    }

    /**
     * The uid is cleared only after remote deletion returns. If deleteAccount throws, the user
     * stays signed in.
     */
    suspend fun deleteAccount() {
        recovery.deleteAccount()
        activeAccountUID.value = null
    }

    /**
     * Every failure returns false: no signed-in account, a snapshot error, an oversize payload or
     * a write error. The encoded bytes are zeroed after the write attempt whether it succeeded or
     * not.
     */
    suspend fun exportPortableBackup(uri: Uri): Boolean {
        return try {
            val app: Application = getApplication()
            val uid = requireNotNull(recovery.accountUID())
            val snapshot =
                SnapshotExportRepository(
                    database,
                    AccountInstallationID.get(app)
                ).prepare(uid).snapshot
            val bytes = Json.encodeToString(AccountSnapshotV3.serializer(), snapshot)
                .toByteArray(Charsets.UTF_8)
            try {
                // Portable backups are limited to 20 MiB.
                require(bytes.size <= 20 * 1024 * 1024)
                writePortableBackup(app, uri, bytes)
            } finally {
                bytes.fill(0)
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            false
        }
    }

    /**
     * The base stays pending when it belongs to another uid or the role is FAMILY. Only APPLIED
     * leads to a push. PRESERVED_EXISTING clears the pending base without syncing, and any other
     * result keeps it for a later accountChanged. The push runs after withLocalAccount returns,
     * outside its block.
     */
    private suspend fun applyOnboardingBaseIfNeeded() {
        var applied = false
        recovery.withLocalAccount { uid ->
            preferences.bindPendingOnboardingBase(uid)
            val current = preferences.values.first()
            val base = current.pendingOnboardingBase ?: return@withLocalAccount
            if (current.pendingOnboardingBaseOwnerUID != uid ||
                current.selectedRole == UserRole.FAMILY
            ) {
                return@withLocalAccount
            }
            // The pending base text is resolved against the onboarding airport identities. If the
            // catalog failed to load, that map is empty.
            val resolved = AirportInput(
                base,
                onboardingAirportsMutable.value
            ).canonicalCode
            when (OnboardingBaseProfileRepository(database).apply(uid, resolved)) {
                OnboardingBaseResult.APPLIED -> {
                    preferences.clearPendingOnboardingBase(uid, base)
                    applied = true
                }
                OnboardingBaseResult.PRESERVED_EXISTING ->
                    preferences.clearPendingOnboardingBase(uid, base)
                else -> Unit
            }
        }
        if (applied) {
            accountSync.pushPending("onboarding-base")
        }
    }

    /**
     * Every post-edit push goes through this helper so it shares the accountSyncFeedback wrapper.
     * The reason string names the trigger, such as "payroll" or "calendar-edit".
     */
    private suspend fun synchronizePending(reason: String) {
        accountSyncFeedback.run {
            accountSync.pushPending(reason)
            null
        }
    }

    /**
     * Registration takes the role and runs in viewModelScope once the token arrives. Its errors
     * are swallowed.
     */
    fun registerPush(role: UserRole) {
        val app: Application = getApplication()
        // The token arrives asynchronously. If fetching it fails, no registration happens. Without a
        // Firebase configuration getInstance() throws, and a failed registration is retried on the
        // next resume: neither may crash the app.
        runCatching {
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    viewModelScope.launch { runCatching { recovery.registerPushToken(app, token, role) } }
                }
        }
    }

    /**
     * This calls flush rather than enqueueAndFlush, unlike the edit paths.
     */
    fun retryFamilyPublication() {
        viewModelScope.launch { runCatching { familyPublication.flush() } }
    }

    /**
     * The widget refreshes only when the family access refresh succeeds.
     */
    fun refreshFamilyAccess() {
        viewModelScope.launch {
            runCatching { familyRefresh.refresh() }
                .onSuccess { NextActivityWidget.requestRefresh(getApplication()) }
        }
    }

    /**
     * This method and the family code, redeem and revoke methods below refresh the widget after
     * the controller call returns normally, whatever that call decided.
     */
    fun refreshFamilyAccessScreen(role: UserRole) {
        viewModelScope.launch {
            familyAccess.refreshRequest(role)
            NextActivityWidget.requestRefresh(getApplication())
        }
    }

    fun generateFamilyCode(role: UserRole) {
        viewModelScope.launch {
            familyAccess.generate(role)
            NextActivityWidget.requestRefresh(getApplication())
        }
    }

    fun redeemFamilyCode(role: UserRole) {
        viewModelScope.launch {
            familyAccess.redeem(role)
            NextActivityWidget.requestRefresh(getApplication())
        }
    }

    fun revokeFamily(role: UserRole, uid: String) {
        viewModelScope.launch {
            familyAccess.revoke(role, uid)
            NextActivityWidget.requestRefresh(getApplication())
        }
    }

    /**
     * Header labels are resolved from string resources in LogbookField order. The same list goes
     * to the controller and to the row writer so the columns line up.
     */
    fun exportLogbook(uri: Uri, role: UserRole) {
        viewModelScope.launch {
            val app: Application = getApplication()
            val headers = LogbookField.entries.map { app.getString(it.label) }
            logbook.exportCsv(role, headers) { exportLogbookRows(app, uri, headers, it) }
        }
    }

    fun exportLogbookPdf(uri: Uri, role: UserRole) {
        viewModelScope.launch {
            val app: Application = getApplication()
            // The PDF writer gets headers keyed by field rather than by position.
            val headers = LogbookField.entries.associateWith { app.getString(it.label) }
            logbook.exportPdf(role) { exportLogbookPdfRows(app, uri, headers, it) }
        }
    }

    fun importPersonalDocument(uri: Uri) {
        viewModelScope.launch { documents.select(uri) }
    }

    /**
     * The review is pushed only after saveReview returns.
     */
    fun savePersonalDocument() {
        viewModelScope.launch {
            documents.saveReview()
            synchronizePending("personal-document")
        }
    }

    fun deletePersonalDocument(id: String) {
        viewModelScope.launch {
            documents.delete(id)
            synchronizePending("personal-document-delete")
        }
    }

    fun importPayroll(uri: Uri, type: PayrollDocumentType) {
        viewModelScope.launch { payroll.select(uri, type) }
    }

    /**
     * Payroll changes are pushed under the "payroll" reason after the save returns.
     */
    fun savePayroll() {
        viewModelScope.launch {
            payroll.save()
            synchronizePending("payroll")
        }
    }

    /**
     * The busy flag is read and set on the main thread with no suspension in between, so a second
     * call made while a clear runs returns without doing anything. The finally block resets the
     * flag even when clear throws. A period with no records returns 0 and triggers no sync.
     */
    fun clearCalendarPeriod(start: LocalDate, endInclusive: LocalDate) {
        viewModelScope.launch {
            if (calendarMaintenanceBusyMutable.value) return@launch
            calendarMaintenanceBusyMutable.value = true
            try {
                if (calendarMaintenance.clear(start, endInclusive) > 0) {
                    synchronizePending("calendar-clear")
                    runCatching { familyPublication.enqueueAndFlush() }
                    NextActivityWidget.requestRefresh(getApplication())
                }
            } finally {
                calendarMaintenanceBusyMutable.value = false
            }
        }
    }

    /**
     * Selecting a history entry is a suspend call. Clearing the selection below is synchronous.
     */
    fun selectCalendarHistory(entry: CalendarHistoryEntity) {
        viewModelScope.launch { calendarMaintenance.select(entry) }
    }

    fun clearCalendarHistorySelection() {
        calendarMaintenance.clearSelection()
    }

    /**
     * The passkey is labelled with the device model, for example "Android Pixel 8". Any
     * non-cancellation error shows the failure toast instead of propagating.
     */
    fun registerPasskey(activity: Activity) {
        viewModelScope.launch {
            val app: Application = getApplication()
            val message = try {
                recovery.registerPasskey(activity, "Android ${Build.MODEL}")
                R.string.passkey_registered
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                R.string.passkey_failed
            }
            Toast.makeText(app, message, Toast.LENGTH_LONG).show()
        }
    }

    fun openCalendarEvent(id: String) {
        viewModelScope.launch { calendarEdit.open(id) }
    }

    /**
     * New, update and cancel only change the in-memory draft. Persistence happens only through
     * save or delete below.
     */
    fun newCalendarActivity() {
        calendarEdit.new()
    }

    fun updateCalendarEvent(value: CalendarEditDraft) {
        calendarEdit.update(value)
    }

    fun cancelCalendarEdit() {
        calendarEdit.cancel()
    }

    /**
     * Delete and save share finishCalendarEdit, so they handle failure the same way and trigger
     * the same follow-up steps.
     */
    fun deleteCalendarEditEvent() = finishCalendarEdit { calendarEdit.delete() }

    fun saveCalendarEdit() = finishCalendarEdit { calendarEdit.save() }

    private fun finishCalendarEdit(change: suspend () -> Unit) {
        viewModelScope.launch {
            // A failed save or delete is reported through failed(). Sync, family publication and
            // widget refresh run only after it succeeds.
            runCatching { change() }.onFailure { calendarEdit.failed() }
                .onSuccess {
                    synchronizePending("calendar-edit")
                    runCatching { familyPublication.enqueueAndFlush() }
                    NextActivityWidget.requestRefresh(getApplication())
                }
        }
    }

}
