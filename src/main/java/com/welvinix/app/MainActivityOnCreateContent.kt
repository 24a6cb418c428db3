package com.welvinix.app

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole
import com.welvinix.feature.onboarding.OnboardingWelcomeScreen
import com.welvinix.feature.payroll.PayrollDocumentType
import com.welvinix.feature.tools.crewToolsDraftSaver
import com.welvinix.feature.upload.FlightDocumentFile
import com.welvinix.feature.upload.FlightDocumentPackageState

/**
 * Root content of [MainActivity]: the app lock screen, onboarding, account entry,
 * account recovery or the main app shell, depending on the stored device preferences.
 */
@Composable
internal fun MainActivityContent(
    activity: MainActivity,
    devicePreferencesState: State<DevicePreferences?>,
    deviceUnlockedState: MutableState<Boolean>,
    requestUnlock: () -> Unit,
) {
    // A null preferences value means they are still loading, so the lock screen is shown only once
    // preferences confirm the lock is enabled.
    val deviceLockEnabled = devicePreferencesState.value?.deviceLockEnabled
    // Returning early keeps everything remembered below out of the composition while locked. After
    // unlocking, that state starts fresh.
    if (deviceLockEnabled == true && !deviceUnlockedState.value) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(
                text = activity.getString(R.string.settings_app_lock),
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(text = activity.getString(R.string.settings_app_lock_detail))
            // This only requests an unlock. The rest of the content appears once
            // deviceUnlockedState turns true.
            Button(onClick = requestUnlock) {
                Text(text = activity.getString(R.string.settings_app_lock_unlock))
            }
        }
        // No other stage runs while locked, including the Drive authorization effect.
        return
    }
    // This scope belongs to this point in the composition. Re-locking or leaving the composition
    // cancels it, along with every save, sync or sign-out started through it.
    val coroutineScope = rememberCoroutineScope()
    // This survives activity recreation. The dialog is drawn over every stage after unlock,
    // including loading and onboarding.
    val languagePickerOpen = rememberSaveable { mutableStateOf(false) }
    if (languagePickerOpen.value) {
        AlertDialog(
            onDismissRequest = { languagePickerOpen.value = false },
            confirmButton = {
                TextButton(onClick = { languagePickerOpen.value = false }) {
                    Text(text = activity.getString(R.string.common_done))
                }
            },
            title = { Text(text = activity.getString(R.string.language_picker_title)) },
            text = {
                LanguagePickerOptions(
                    activity = activity,
                    onSelected = { languagePickerOpen.value = false },
                )
            },
        )
    }
    // This is re-read here so the stage checks below use the same snapshot as storedRole.
    val preferences = devicePreferencesState.value
    val storedRole = preferences?.selectedRole
    val accountUid = activity.model.accountUID.collectAsStateWithLifecycle()
    val airports = activity.model.onboardingAirports.collectAsStateWithLifecycle()
    val apple = activity.model.appleSignIn.state.collectAsStateWithLifecycle()
    val driveAuth = activity.model.driveAuthorizationRequest.collectAsStateWithLifecycle()
    // The permission result is ignored. The request is launched from the resume action only.
    val notificationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    // These launchers and the Drive effect sit above the stage branches, so a Drive authorization
    // request is handled in every stage.
    val driveAuthorization =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            driveAuthorizationResult(activity),
        )
    // This restarts whenever the pending Drive authorization request changes.
    LaunchedEffect(driveAuth.value, driveAuthorizationEffect(driveAuth, driveAuthorization))
    // Preferences have not loaded yet.
    if (preferences == null) {
        MiPrograLoadingScreen()
    } else if (!preferences.onboardingComplete || storedRole == null) {
        OnboardingWelcomeScreen(
            airports = airports.value,
            onFinish = onboardingFinish(coroutineScope, activity, preferences),
        )
    } else if (accountUid.value == null) {
        // This cannot throw, because the previous branch already handled a null role.
        val selectedRole = requireNotNull(preferences.selectedRole)
        AccountEntryScreen(
            controller = activity.recoveryController,
            role = selectedRole,
            googleBusy = apple.value.running,
            googleError = apple.value.failed,
            onRecover = accountEntryRecover(activity, selectedRole),
            onGoogleSignIn = accountEntryGoogle(activity),
            onAppleSignIn = accountEntryApple(activity),
            onCancel = accountEntryCancel(activity),
        )
    } else {
        // This cannot throw, because the onboarding branch already handled a null role.
        val selectedRole = requireNotNull(preferences.selectedRole)
        // This is collected only while RESUMED, so wake signals sent in the background do not
        // restart sync until the activity resumes.
        val accountSyncWakeSignal =
            AccountSyncWakeSignals.sequence.collectAsStateWithLifecycle(
                minActiveState = Lifecycle.State.RESUMED,
            )
        // Sync reruns for each new wake signal value and on every role change.
        LaunchedEffect(
            accountSyncWakeSignal.value,
            selectedRole,
            accountSyncEffect(activity, selectedRole, preferences, accountSyncWakeSignal),
        )
        // This runs again on every resume, and is reset when the role changes.
        LifecycleResumeEffect(
            selectedRole,
            effects = lifecycleResumeAction(activity, selectedRole, preferences, notificationPermission),
        )
        val pendingPdf = activity.model.pendingPdf.collectAsStateWithLifecycle()
        val accountSyncFeedback = activity.model.accountSyncFeedback.state.collectAsStateWithLifecycle()
        val incomingRoster = activity.model.incomingRosterSequence.collectAsStateWithLifecycle()
        val rosterUploadState = activity.model.upload.state.collectAsStateWithLifecycle()
        val logbookState = activity.model.logbook.state.collectAsStateWithLifecycle()
        val familyAccessState = activity.model.familyAccess.state.collectAsStateWithLifecycle()
        val documentsState = activity.model.documents.state.collectAsStateWithLifecycle()
        val payrollState = activity.model.payroll.state.collectAsStateWithLifecycle()
        val calendarHistory = activity.model.calendarHistory.collectAsStateWithLifecycle()
        val calendarMaintenanceBusy = activity.model.calendarMaintenanceBusy.collectAsStateWithLifecycle()
        val historyRecordIDs = activity.model.calendarHistoryRecordIDs.collectAsStateWithLifecycle()
        val calendarEditDraft = activity.model.calendarEditDraft.collectAsStateWithLifecycle()
        val calendarEditError = activity.model.calendarEditError.collectAsStateWithLifecycle()
        val profileSettingsState = activity.model.profileSettings.collectAsStateWithLifecycle()
        val privacySettingsState = activity.model.privacySettings.collectAsStateWithLifecycle()
        // This reruns when the pending PDF or the role changes.
        LaunchedEffect(pendingPdf.value, selectedRole, pendingPdfEffect(activity, selectedRole))
        val chooseRoster =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
                chooseRosterResult(activity, selectedRole),
            )
        val saveLogbookCsv =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("text/csv"),
                saveLogbookCsvResult(activity, selectedRole),
            )
        val saveLogbookPdf =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/pdf"),
                saveLogbookPdfResult(activity, selectedRole),
            )
        val choosePersonalDocument =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
                choosePersonalDocumentResult(activity),
            )
        // Both payroll choose actions share one launcher. The result callback reads the document
        // type held here.
        val payrollDocumentType = remember { mutableStateOf(PayrollDocumentType.PAYSLIP) }
        val choosePayroll =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
                choosePayrollResult(activity, payrollDocumentType),
            )
        // The chooser, the camera result, the edit and remove actions, and the package state all
        // share this list.
        val flightDocuments = remember { mutableStateOf(emptyList<FlightDocumentFile>()) }
        val documentPackageAirline = remember { mutableStateOf<String?>(null) }
        val documentPackageFlightNumber = remember { mutableStateOf("") }
        // TakePicture writes to a Uri given at launch and returns only a Boolean. The Uri must be
        // kept here so the result callback knows where the photo is.
        val flightDocumentPhotoUri = remember { mutableStateOf<Uri?>(null) }
        val chooseFlightDocuments =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenMultipleDocuments(),
                chooseFlightDocumentsResult(activity, flightDocuments),
            )
        val takeFlightDocumentPhoto =
            rememberLauncherForActivityResult(
                ActivityResultContracts.TakePicture(),
                takeFlightDocumentPhotoResult(activity, flightDocumentPhotoUri, flightDocuments),
            )
        // This holds the MCDU photo target between launching the camera and its result, just as
        // flightDocumentPhotoUri does.
        val logbookPhotoUri = remember { mutableStateOf<Uri?>(null) }
        val takeMcduPhoto =
            rememberLauncherForActivityResult(
                ActivityResultContracts.TakePicture(),
                takeMcduPhotoResult(activity, logbookPhotoUri),
            )

        // This is held with remember, so an open recovery screen closes again when the activity is
        // recreated.
        val accountRecoveryOpen = remember { mutableStateOf(false) }
        // The open-recovery and open-transfer actions share this busy flag with the recovery
        // screen.
        val accountRecoveryBusy = remember { mutableStateOf(false) }
        // Family members never get the recovery screen, even when accountRecoveryOpen is true.
        if (accountRecoveryOpen.value && selectedRole != UserRole.FAMILY) {
            AccountRecoveryScreen(
                controller = activity.recoveryController,
                onRecover = accountRecoveryRecover(activity, selectedRole, preferences),
                busy = accountRecoveryBusy.value,
                onCancel = { accountRecoveryOpen.value = false },
                onSignOut = accountRecoveryFinish(activity),
            )
        } else {
            // crewToolsDraftSaver lets an unsaved tools draft survive activity recreation. The
            // init function builds it from preferences only when there is nothing to restore.
            val toolsDraft =
                rememberSaveable(
                    stateSaver = crewToolsDraftSaver,
                    init = toolsDraftInit(preferences),
                )
            // This is passed to the shell so it can show that a tools save is running.
            val toolsSaving = remember { mutableStateOf(false) }
            val finishSave = saveToolsAction(coroutineScope, toolsDraft, activity, toolsSaving)
            // Family members only see the shared family calendar.
            val calendarFlow =
                remember(selectedRole) {
                    if (selectedRole == UserRole.FAMILY) {
                        activity.calendarRepository.observeFamilyCalendar()
                    } else {
                        activity.calendarRepository.observeProfessionalCalendar()
                    }
                }
            // This stays empty until the repository first emits, and the flight options for
            // document packages stay empty too.
            val calendarEventsState = calendarFlow.collectAsStateWithLifecycle(initialValue = emptyList())
            // This is rebuilt on every recomposition, so the shell always sees the current account
            // email and the current preferences.
            val settingsUiState =
                AndroidSettingsUiState(
                    activity.recoveryController.accountEmail(),
                    profileSettingsState.value,
                    privacySettingsState.value,
                    preferences.appearance,
                    preferences.deviceLockEnabled,
                    preferences.flightDocumentRecipients,
                    preferences.flightDocumentFolderUri,
                )
            val settingsActions =
                AndroidSettingsExternalActions(
                    activity.model::exportLocalData,
                    activity.model::importLocalData,
                    settingsSignOutAction(coroutineScope, activity),
                    settingsDeleteAction(activity, coroutineScope),
                    settingsRestoreAction(activity),
                    settingsBackupAction(activity),
                    activity.model::setSmartScaleEnabled,
                    activity.model::setRegularScannerEnabled,
                    settingsRoleAction(activity),
                    settingsClearAction(activity),
                    settingsResetAction(activity),
                )
            // Flights from the calendar that a document package can be attached to.
            val flightDocumentPackageState =
                FlightDocumentPackageState(
                    flightDocuments.value,
                    calendarEventsState.value.asSequence()
                        .filter(::isFlightEvent)
                        .filter(::hasFlightNumber)
                        .map(::toFlightOption)
                        .distinctBy(::flightOptionKey)
                        .toList(),
                    documentPackageAirline.value,
                    documentPackageFlightNumber.value,
                )
            // The shell takes these arguments by position, so their order must match its parameter
            // list exactly. The save-now lambda passes whatever toolsDraft holds at the moment it
            // is called.
            MiPrograAppShell(
                selectedRole,
                preferences.pilotRank,
                calendarEventsState.value,
                airports.value,
                toolsDraft.value,
                finishSave,
                toolsSaving.value,
                { finishSave(toolsDraft.value) },
                crewToolsAirportCheck(activity),
                crewToolsRefreshAction(coroutineScope, activity),
                openAccountRecoveryAction(accountRecoveryBusy, accountRecoveryOpen),
                openAccountTransferAction(accountRecoveryBusy, accountRecoveryOpen),
                accountSettingsUpdateAction(activity, selectedRole, preferences),
                activity.model::updateNotificationSetting,
                accountSettingsOpenAction(activity),
                { languagePickerOpen.value = true },
                settingsUiState,
                settingsActions,
                calendarHistory.value,
                calendarMaintenanceBusy.value,
                historyRecordIDs.value,
                activity.model::restoreCalendarHistory,
                activity.model::deleteCalendarHistory,
                activity.model::clearCalendarHistory,
                deleteCalendarEventAction(activity),
                calendarEditDraft.value,
                calendarEditError.value,
                activity.model::loadCalendarEventForEdit,
                activity.model::cancelCalendarEdit,
                activity.model::updateCalendarEditDraft,
                activity.model::saveCalendarEdit,
                activity.model::deleteCalendarEditEvent,
                rosterUploadState.value,
                launchRosterChooser(chooseRoster),
                rosterUploadRetryAction(activity, selectedRole, preferences),
                rosterUploadDismissAction(activity),
                rosterUploadConfirmAction(activity, selectedRole),
                flightDocumentPackageState,
                launchFlightDocumentChooser(chooseFlightDocuments),
                takeFlightDocumentPhotoAction(activity, takeFlightDocumentPhoto, flightDocumentPhotoUri),
                updateFlightDocumentAction(flightDocuments),
                removeFlightDocumentAction(flightDocuments),
                airlineChangeAction(documentPackageAirline),
                flightNumberChangeAction(documentPackageFlightNumber, documentPackageAirline),
                saveFlightDocumentPackageAction(
                    coroutineScope,
                    calendarEventsState,
                    documentPackageAirline,
                    documentPackageFlightNumber,
                    preferences,
                    activity,
                    flightDocuments,
                ),
                logbookState.value,
                logbookImportAction(activity, selectedRole),
                logbookRefreshAction(activity, selectedRole, preferences),
                activity.model.logbook::updateRecord,
                activity.model.logbook::deleteRecord,
                activity.model.logbook::deleteTripLegs,
                activity.model::confirmLogbookDocuments,
                takeMcduPhotoAction(activity, takeMcduPhoto, logbookPhotoUri),
                logbookSyncAction(activity, selectedRole),
                activity.model.logbook::clearMessage,
                launchLogbookCsvExport(saveLogbookCsv),
                launchLogbookPdfExport(saveLogbookPdf),
                incomingRoster.value,
                familyAccessState.value,
                activity.model.familyAccess::updateInviteCode,
                startFamilyAction(activity, selectedRole),
                acceptFamilyInviteAction(activity, selectedRole),
                declineFamilyInviteAction(activity, selectedRole),
                familyMemberAction(activity, selectedRole),
                documentsState.value,
                launchPersonalDocumentChooser(choosePersonalDocument),
                activity.model.documents::selectCategory,
                activity.model::exportPersonalDocuments,
                activity.model.documents::clearMessage,
                activity.model::deletePersonalDocument,
                payrollState.value,
                choosePayrollDocumentAction(choosePayroll, payrollDocumentType),
                choosePayrollAttachmentAction(choosePayroll, payrollDocumentType),
                activity.model.payroll::selectMonth,
                activity.model::exportPayroll,
                activity.model.payroll::clearMessage,
                accountSyncFeedback.value,
                syncRetryAction(activity, selectedRole, preferences),
                activity.model.accountSyncFeedback::dismiss,
            )
        }
    }
}
