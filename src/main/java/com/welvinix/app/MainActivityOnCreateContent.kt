/*
 * Chooses what the activity shows from the device preferences and the account state. While
 * preferences are null it shows a loading screen. Until onboarding is complete with a stored role
 * it shows onboarding, and while no account uid is known it shows account entry. Otherwise it
 * shows either the recovery screen or the app shell. State comes from flows on activity.model,
 * read through collectAsStateWithLifecycle, and from activity-result launchers whose callbacks
 * take the activity and usually the role. All of it goes to MiPrograAppShell as values and action
 * objects. Some local state, such as the flight document list, package airline and flight number,
 * photo URIs and recovery flags, lives only here and is shared between launchers and shell
 * actions.
 */
package com.welvinix.app

import android.net.Uri

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.UserRole
import com.welvinix.feature.onboarding.OnboardingWelcomeScreen
import com.welvinix.feature.payroll.PayrollDocumentType
import com.welvinix.feature.tools.crewToolsDraftSaver
import com.welvinix.feature.upload.FlightDocumentFile
import com.welvinix.feature.upload.FlightDocumentPackageState

/**
 * Root content of [MainActivity]: onboarding, account entry, account recovery or the main app
 * shell, depending on the stored device preferences. The app lock is drawn by [MainActivity].
 */
@Composable
internal fun MainActivity.MainContent(
    preferences: DevicePreferences?,
    calendarRepository: CalendarRepository,
    onPasskeySignIn: suspend () -> Unit,
    onAccountChanged: (String) -> Unit,
) {
    // Naming the receiver lets the nested lambdas and action objects below capture the activity
    // explicitly.
    val activity = this
    // Work started on this scope is cancelled when MainContent leaves the composition, so saves
    // launched from here do not outlive the content.
    val coroutineScope = rememberCoroutineScope()
    // The flag is saveable, so an open picker dialog reappears after the activity is recreated.
    // The shell opens it through OpenLanguagePickerAction further down.
    val languagePickerOpen = rememberSaveable(init = LanguagePickerOpenState())
    // The dialog sits before the branch choice, so it can appear over any of the screens below.
    // Dismissing it and picking a language both clear the same flag.
    if (languagePickerOpen.value) {
        AlertDialog(
            onDismissRequest = { languagePickerOpen.value = false },
            confirmButton = { LanguagePickerCloseButton(languagePickerOpen, activity)() },
            title = { Text(text = activity.getString(R.string.language_picker_title)) },
            text = {
                LanguagePickerOptions(
                    activity = activity,
                    onSelected = { languagePickerOpen.value = false },
                )
            },
        )
    }
    // A null role sends the user back to onboarding even when the onboarding flag is already set.
    val storedRole = preferences?.selectedRole
    // These four flows are read before branching because the onboarding, account entry and drive
    // authorization paths all need them.
    val accountUid = activity.model.accountUID.collectAsStateWithLifecycle()
    val airports = activity.model.onboardingAirports.collectAsStateWithLifecycle()
    val apple = activity.model.appleSignIn.state.collectAsStateWithLifecycle()
    val driveAuth = activity.model.driveAuthorizationRequest.collectAsStateWithLifecycle()
    // This launcher is registered above the branches and later goes to the resume effects of the
    // signed-in branch.
    val notificationPermission =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission(), NotificationPermissionCallback)
    // The drive authorization launcher exists on every branch, so a pending request can be shown
    // whatever screen is up.
    val driveAuthorization =
        rememberLauncherForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult(),
            DriveAuthorizationCallback(activity),
        )
    // ShowDriveAuthorizationAction is the effect body rather than a key. The effect therefore
    // restarts only when the pending request value changes, and the body gets both the request
    // state and the launcher that shows it.
    LaunchedEffect(driveAuth.value, ShowDriveAuthorizationAction(driveAuth, driveAuthorization))
    // Preferences are null until they have been loaded, so nothing can be routed yet.
    if (preferences == null) {
        MiPrograLoadingScreen()
    } else if (!preferences.onboardingComplete || storedRole == null) {
        OnboardingWelcomeScreen(
            airports = airports.value,
            onFinish = CompleteOnboardingAction(coroutineScope, activity, preferences),
        )
    } else if (accountUid.value == null) {
        // The previous branch already rejected a null role from the same preferences, so this only
        // re-reads it as non-null. requireNotNull would throw IllegalArgumentException otherwise.
        val selectedRole = requireNotNull(preferences.selectedRole)
        AccountEntryScreen(
            controller = activity.recoveryController,
            role = selectedRole,
            completingApple = apple.value.running,
            appleFailed = apple.value.failed,
            onGoogle = GoogleSignInAction(activity, selectedRole),
            onApple = { StartAppleSignInAction(activity)() },
            onPasskey = onPasskeySignIn,
            onSignedIn = onAccountChanged,
        )
    } else {
        // The role is non-null here for the same reason as in the account entry branch.
        val selectedRole = requireNotNull(preferences.selectedRole)
        // The signal is a state flow collected only while RESUMED. A value that changes while the
        // activity is paused is picked up as the latest value on the next resume.
        val accountSyncWakeSignal =
            AccountSyncWakeSignals.sequence.collectAsStateWithLifecycle(
                minActiveState = Lifecycle.State.RESUMED,
            )
        // Sync reruns for each new wake signal value and on every role change. A value of 0 means
        // no signal has arrived yet.
        LaunchedEffect(accountSyncWakeSignal.value, selectedRole) {
            // For example, once the signal reaches 2, switching role reruns reconciliation for the
            // new role with the same signal value. While the signal is still 0, a role change does
            // nothing.
            if (accountSyncWakeSignal.value > 0L) activity.model.reconcileAccount(selectedRole, preferences.pilotRank)
        }
        // The resume effects run on each ON_RESUME and are disposed and restarted when the role
        // changes. They receive the notification permission launcher registered above.
        LifecycleResumeEffect(
            selectedRole,
            effects = MainActivityResumeEffects(activity, selectedRole, preferences, notificationPermission)::invoke,
        )
        // Each of these flows is collected only while the lifecycle is at least STARTED, and their
        // current values are passed to the shell arguments below.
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
        // The action is not given pendingPdf.value. It reads from the activity, and the key makes
        // it rerun when a new pending PDF arrives or the role changes.
        LaunchedEffect(pendingPdf.value, selectedRole) { ConsumePendingPdfAction(activity, selectedRole)() }
        // OpenDocument returns a nullable Uri, so the callback sees null when the picker is
        // cancelled.
        val chooseRoster =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
                ChooseRosterCallback(activity, selectedRole),
            )
        // CreateDocument launches with a suggested file name and returns the chosen Uri, or null
        // when cancelled. The MIME type fixes what kind of file is created.
        val saveLogbookCsv =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("text/csv"),
                SaveLogbookCsvCallback(activity, selectedRole),
            )
        // This is the same pattern as the CSV export, with a PDF document type and a separate
        // callback.
        val saveLogbookPdf =
            rememberLauncherForActivityResult(
                ActivityResultContracts.CreateDocument("application/pdf"),
                SaveLogbookPdfCallback(activity, selectedRole),
            )
        // Personal documents get their own picker, separate from the roster and payroll pickers.
        val choosePersonalDocument =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
                ChoosePersonalDocumentCallback(activity),
            )
        // The payslip and pre-payroll actions share one launcher, so the callback receives this
        // state rather than a fixed type. It is saveable so the chosen type survives recreation
        // while the picker is open.
        val payrollDocumentType = rememberSaveable { mutableStateOf(PayrollDocumentType.PAYSLIP) }
        val choosePayroll =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenDocument(),
                ChoosePayrollCallback(activity, payrollDocumentType),
            )
        // These three values use plain remember, so the package being assembled is lost when the
        // activity is recreated, unlike the saveable photo URIs below.
        val flightDocuments = remember { mutableStateOf(emptyList<FlightDocumentFile>()) }
        val documentPackageAirline = remember { mutableStateOf<String?>(null) }
        val documentPackageFlightNumber = remember { mutableStateOf("") }
        // TakePicture only reports a Boolean, so the target URI chosen at launch has to be kept
        // saveable in case the activity is recreated while the camera is open.
        val flightDocumentPhotoUri = rememberSaveable { mutableStateOf<Uri?>(null) }
        // OpenMultipleDocuments returns a list of URIs, and the callback receives the flight
        // document state so it can update the package list.
        val chooseFlightDocuments =
            rememberLauncherForActivityResult(
                ActivityResultContracts.OpenMultipleDocuments(),
                ChooseFlightDocumentsCallback(activity, flightDocuments),
            )
        // The photo callback gets both the saved target URI and the document list, so a captured
        // photo can join the same package as picked files.
        val takeFlightDocumentPhoto =
            rememberLauncherForActivityResult(
                ActivityResultContracts.TakePicture(),
                MainActivityTakeFlightDocumentPhoto(activity, flightDocumentPhotoUri, flightDocuments),
            )
        // This is the same saveable target URI pattern as the flight document photo, used for the
        // MCDU capture.
        val logbookPhotoUri = rememberSaveable { mutableStateOf<Uri?>(null) }
        val takeMcduPhoto =
            rememberLauncherForActivityResult(
                ActivityResultContracts.TakePicture(),
                MainActivityTakeMcduPhoto(activity, logbookPhotoUri),
            )

        // The flag is not saveable, so an open recovery screen closes when the activity is
        // recreated.
        val accountRecoveryOpen = remember { mutableStateOf(false) }
        // The open-recovery and open-transfer actions share this file-mode flag with the recovery
        // screen.
        val accountRecoveryFileMode = remember { mutableStateOf(false) }
        // The family role never gets the recovery screen, even if the flag is set, and falls
        // through to the shell instead.
        if (accountRecoveryOpen.value && selectedRole != UserRole.FAMILY) {
            AccountRecoveryScreen(
                controller = activity.recoveryController,
                recoverLatest = RecoverLatestAccountReference(activity, selectedRole, preferences)::invoke,
                fileOnly = accountRecoveryFileMode.value,
                onClose = CloseAccountRecoveryScreen(accountRecoveryOpen)::invoke,
                onAccountChanged = activity.model::accountChanged,
            )
        } else {
            // The tools draft is saved with its own saver and, on first composition, is built from
            // the stored preferences.
            val toolsDraft =
                rememberSaveable(
                    stateSaver = crewToolsDraftSaver,
                    init = MainActivityToolsDraftInitializer(preferences),
                )
            // This is passed to the shell so it can show that the last tools save failed.
            val toolsSaveFailed = remember { mutableStateOf(false) }
            // The same callback goes to the shell as its save handler and is also called directly
            // with the current draft in a separate lambda argument.
            val finishSave = SaveToolsCallback(coroutineScope, toolsDraft, activity, toolsSaveFailed)
            // Family members only see the shared family calendar.
            val calendarFlow =
                remember(selectedRole) {
                    if (selectedRole == UserRole.FAMILY) {
                        calendarRepository.observeFamilyCalendar()
                    } else {
                        calendarRepository.observeProfessionalCalendar()
                    }
                }
            // The list is empty until the chosen calendar flow emits its first value.
            val calendarEventsState = calendarFlow.collectAsStateWithLifecycle(initialValue = emptyList())
            // The settings state is rebuilt on each recomposition from the current profile,
            // privacy and preference values. The account email is read straight from the recovery
            // controller.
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
            // The settings actions are grouped into one object, so the shell gets a single
            // settings argument rather than one per action. Most of them wrap activity.model or
            // the activity.
            val settingsActions =
                AndroidSettingsExternalActions(
                    SaveProfileSettingsReference(activity.model)::invoke,
                    SavePrivacySettingsReference(activity.model)::invoke,
                    UpdateAppearanceAction(coroutineScope, activity)::invoke,
                    UpdateDeviceLockAction(activity, coroutineScope)::invoke,
                    UpdateFlightDocumentRecipientsAction(activity)::invoke,
                    UpdateFlightDocumentFolderAction(activity),
                    DeleteSettingsDataReference(activity.model),
                    DeleteAccountReference(activity.model),
                    OpenUrlAction(activity),
                    OpenNotificationSettingsAction(activity),
                    RequestNextActivityWidgetRefresh(activity),
                )
            // Flights from the calendar that a document package can be attached to.
            val flightDocumentPackageState =
                FlightDocumentPackageState(
                    flightDocuments.value,
                    calendarEventsState.value.asSequence()
                        .filter(FlightEventFilter)
                        .filter(RecentOrUpcomingEventFilter)
                        .map(FlightDocumentChoiceMapper)
                        .distinctBy { it.id }
                        .toList(),
                    documentPackageAirline.value,
                    documentPackageFlightNumber.value,
                )
            // The shell takes its arguments by position, so any change to its parameters has to be
            // mirrored here in the same order. Many neighbouring parameters are lambdas or action
            // objects, so a swapped pair may not stand out. The flight choices in the package
            // state were deduplicated by id after filtering, keeping the first event for each id.
            MiPrograAppShell(
                selectedRole,
                calendarEventsState.value,
                airports.value,
                toolsDraft.value,
                finishSave,
                toolsSaveFailed.value,
                { finishSave(toolsDraft.value) },
                OpenAppSettingsAction(activity),
                RestartOnboardingAction(coroutineScope, activity),
                OpenRecoveryAction(accountRecoveryFileMode, accountRecoveryOpen),
                OpenRecoveryFileModeAction(accountRecoveryFileMode, accountRecoveryOpen),
                RecoverLatestAccountAction(activity, selectedRole, preferences),
                ExportPortableBackupReference(activity.model)::invoke,
                RegisterPasskeyAction(activity),
                OpenLanguagePickerAction(languagePickerOpen),
                settingsUiState,
                settingsActions,
                calendarHistory.value,
                calendarMaintenanceBusy.value,
                historyRecordIDs.value,
                SelectCalendarHistoryReference(activity.model),
                ClearCalendarHistorySelectionReference(activity.model),
                ClearCalendarPeriodReference(activity.model),
                NewCalendarActivityReference(activity.model),
                calendarEditDraft.value,
                calendarEditError.value,
                OpenCalendarEventReference(activity.model),
                CancelCalendarEditReference(activity.model),
                UpdateCalendarEventReference(activity.model),
                SaveCalendarEditReference(activity.model),
                activity.model::deleteCalendarEditEvent,
                rosterUploadState.value,
                ChooseRosterAction(chooseRoster),
                ConfirmRosterAction(activity, selectedRole, preferences),
                CancelUploadAction(activity),
                ResolveRosterAction(activity, selectedRole),
                flightDocumentPackageState,
                ChooseFlightDocumentsAction(chooseFlightDocuments),
                TakeFlightDocumentPhotoAction(activity, takeFlightDocumentPhoto, flightDocumentPhotoUri),
                FlightDocumentTypeUpdater(flightDocuments),
                FlightDocumentRemover(flightDocuments),
                SelectedFlightDocumentFlightSetter(documentPackageAirline),
                ManualFlightChangeHandler(documentPackageFlightNumber, documentPackageAirline),
                FlightDocumentSendAction(
                    coroutineScope,
                    calendarEventsState,
                    documentPackageAirline,
                    documentPackageFlightNumber,
                    preferences,
                    activity,
                    flightDocuments,
                ),
                logbookState.value,
                OpenLogbookAction(activity, selectedRole),
                NewLogbookAction(activity, selectedRole, preferences),
                ApplyMcduTextField(activity.model.logbook),
                activity.model.logbook::simulator,
                activity.model.logbook::copyBlock,
                activity.model::setLogbookSignature,
                McduPhotoAction(activity, takeMcduPhoto, logbookPhotoUri),
                SaveLogbookAction(activity, selectedRole),
                activity.model.logbook::cancel,
                LogbookCsvExportAction(saveLogbookCsv),
                LogbookPdfExportAction(saveLogbookPdf),
                incomingRoster.value,
                familyAccessState.value,
                activity.model.familyAccess::input,
                FamilyCodeGenerateAction(activity, selectedRole),
                FamilyCodeRedeemAction(activity, selectedRole),
                RevokeFamilyCallback(activity, selectedRole),
                FamilyAccessRefreshAction(activity, selectedRole),
                documentsState.value,
                LaunchPersonalDocumentPicker(choosePersonalDocument),
                activity.model.documents::review,
                activity.model::savePersonalDocument,
                activity.model.documents::cancelReview,
                activity.model::deletePersonalDocument,
                payrollState.value,
                LaunchPayslipPicker(choosePayroll, payrollDocumentType),
                LaunchPrePayrollPicker(choosePayroll, payrollDocumentType),
                activity.model.payroll::review,
                activity.model::savePayroll,
                activity.model.payroll::cancel,
                accountSyncFeedback.value,
                ReconcileAccountAction(activity, selectedRole, preferences),
                activity.model.accountSyncFeedback::dismiss,
            )
        }
    }
}
