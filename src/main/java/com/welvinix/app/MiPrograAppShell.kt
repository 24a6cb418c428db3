/*
 * Lays out the signed-in screen from state and callbacks passed in by the caller, and keeps only
 * UI flags of its own, mostly in rememberSaveable: the selected section, whether settings are
 * open, which settings sub-screen is shown, the upload tab and the open crew tool. What is shown
 * follows a fixed priority. An open crew tool replaces everything, a calendar edit draft comes
 * next, and otherwise the Scaffold is shown. Inside it, settings sub-screens are checked in a
 * fixed order before falling back to the settings list. Crew sections follow ProfileFeaturePolicy
 * for the role, two sections are for family only, and each higher incomingRosterSequence switches
 * once to the roster upload tab.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.FlightTakeoff
import androidx.compose.material.icons.outlined.House
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.UploadFile
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.welvinix.core.data.local.CalendarHistoryEntity
import com.welvinix.core.domain.ProfileFeaturePolicy
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.model.AirportIdentity
import com.welvinix.core.model.CrewToolsDraft
import com.welvinix.core.model.UserRole
import com.welvinix.feature.documents.DocumentReviewDraft
import com.welvinix.feature.documents.DocumentsScreen
import com.welvinix.feature.documents.DocumentsState
import com.welvinix.feature.family.FamilyAccessScreen
import com.welvinix.feature.family.FamilyAccessState
import com.welvinix.feature.family.FamilyFlightTrackingScreen
import com.welvinix.feature.family.FamilyHomeScreen
import com.welvinix.feature.logbook.LogbookField
import com.welvinix.feature.logbook.LogbookScreen
import com.welvinix.feature.logbook.LogbookState
import com.welvinix.feature.logbook.SignaturePoint
import com.welvinix.feature.payroll.PayrollDetection
import com.welvinix.feature.payroll.PayrollScreen
import com.welvinix.feature.payroll.PayrollState
import com.welvinix.feature.tools.CrewToolsScreen
import com.welvinix.feature.upload.FlightDocumentPackageState
import com.welvinix.feature.upload.FlightDocumentType
import com.welvinix.feature.upload.FlightDocumentsScreenContent
import com.welvinix.feature.upload.RosterUploadScreen
import com.welvinix.feature.upload.RosterUploadState
import java.time.LocalDate

/**
 * The signed-in app: a top bar with the section title, the crew-tools home button and the
 * settings toggle; the account sync notice; the open section, or the settings with their
 * sub-screens; and a bottom bar with the sections the role may use. Crew tools and the calendar
 * editor cover the whole shell while open. [MainContent] passes the arguments by position.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MiPrograAppShell(
    role: UserRole,
    calendarEvents: List<CalendarEvent>,
    airports: Map<String, AirportIdentity>,
    toolsDraft: CrewToolsDraft,
    onToolsDraftChanged: (CrewToolsDraft) -> Unit,
    toolsSaveFailed: Boolean,
    onRetryToolsSave: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRestartOnboarding: () -> Unit,
    onOpenRecovery: () -> Unit,
    onOpenRecoveryFile: () -> Unit,
    onSyncAccount: suspend () -> AccountRecoverySummary,
    onCreateFileBackup: suspend (Uri) -> Boolean,
    onRegisterPasskey: () -> Unit,
    onOpenLanguagePicker: () -> Unit,
    settingsState: AndroidSettingsUiState,
    settingsActions: AndroidSettingsExternalActions,
    calendarHistory: List<CalendarHistoryEntity>,
    calendarMaintenanceBusy: Boolean,
    historyRecordIDs: Set<String>,
    onSelectHistory: (CalendarHistoryEntity) -> Unit,
    onClearHistorySelection: () -> Unit,
    onClearCalendarPeriod: (LocalDate, LocalDate) -> Unit,
    onNewCalendarActivity: () -> Unit,
    calendarEditDraft: CalendarEditDraft?,
    calendarEditError: Boolean,
    onOpenCalendarEvent: (String) -> Unit,
    onCancelCalendarEdit: () -> Unit,
    onCalendarEditChanged: (CalendarEditDraft) -> Unit,
    onSaveCalendarEdit: () -> Unit,
    onDeleteCalendarEvent: () -> Unit,
    rosterUploadState: RosterUploadState,
    onChooseRoster: () -> Unit,
    onConfirmRoster: () -> Unit,
    onCancelUpload: () -> Unit,
    onResolveRoster: (String, Boolean) -> Unit,
    flightDocumentPackage: FlightDocumentPackageState,
    onAddFlightDocuments: () -> Unit,
    onTakeFlightDocumentPhoto: () -> Unit,
    onFlightDocumentType: (String, FlightDocumentType) -> Unit,
    onRemoveFlightDocument: (String) -> Unit,
    onFlightDocumentFlight: (String?) -> Unit,
    onManualFlight: (String) -> Unit,
    onSendFlightDocuments: () -> Unit,
    logbookState: LogbookState,
    onOpenLogbook: (String) -> Unit,
    onNewLogbook: () -> Unit,
    onLogbookField: (LogbookField, String) -> Unit,
    onLogbookSimulator: (Boolean) -> Unit,
    onLogbookCopyBlock: (LogbookField) -> Unit,
    onLogbookSignature: (List<SignaturePoint>) -> Unit,
    onCaptureMcdu: () -> Unit,
    onSaveLogbook: () -> Unit,
    onCancelLogbook: () -> Unit,
    onExportLogbookCsv: () -> Unit,
    onExportLogbookPdf: () -> Unit,
    incomingRosterSequence: Int,
    familyAccessState: FamilyAccessState,
    onFamilyInput: (String) -> Unit,
    onGenerateFamilyCode: () -> Unit,
    onRedeemFamilyCode: () -> Unit,
    onRevokeFamily: (String) -> Unit,
    onRefreshFamilyAccess: () -> Unit,
    documentsState: DocumentsState,
    onChooseDocument: () -> Unit,
    onDocumentReviewChanged: (DocumentReviewDraft) -> Unit,
    onSaveDocument: () -> Unit,
    onCancelDocumentReview: () -> Unit,
    onDeleteDocument: (String) -> Unit,
    payrollState: PayrollState,
    onChoosePayslip: () -> Unit,
    onChoosePrepayroll: () -> Unit,
    onPayrollReviewChanged: (PayrollDetection) -> Unit,
    onSavePayroll: () -> Unit,
    onCancelPayroll: () -> Unit,
    syncNotice: AccountSyncNotice,
    onRetrySync: () -> Unit,
    onDismissSync: () -> Unit,
) {
    // Used only by the flight-tracking callback, to open the external browser and read its title
    // string.
    val context = LocalContext.current
    // These access flags decide which crew sections appear. The two family sections check the role
    // directly. The order of the list sets both the bottom-bar order and the fallback section.
    val access = ProfileFeaturePolicy.accessFor(role)
    // Crew get their own sections; family members get the shared calendar, when the crew member
    // is home and flight tracking.
    val destinations = listOfNotNull(
        ShellDestination("calendar", R.string.destination_calendar, Icons.Outlined.CalendarMonth).takeIf { access.calendar },
        ShellDestination("upload", R.string.destination_upload, Icons.Outlined.UploadFile).takeIf { access.flightDocuments },
        ShellDestination("logbook", R.string.destination_logbook, Icons.AutoMirrored.Outlined.MenuBook).takeIf { access.logbook },
        ShellDestination("documents", R.string.destination_documents, Icons.Outlined.Badge).takeIf { access.personalDocuments },
        ShellDestination("payroll", R.string.destination_payroll, Icons.Outlined.Payments).takeIf { access.payroll },
        ShellDestination("when_home", R.string.destination_when_home, Icons.Outlined.House).takeIf { role == UserRole.FAMILY },
        ShellDestination("track_flight", R.string.destination_track_flight, Icons.Outlined.FlightTakeoff).takeIf { role == UserRole.FAMILY },
    )
    // Stores the section id rather than the destination, so it survives recreation. A stored id
    // that the role does not offer, such as "payroll" for a role without payroll, shows the first
    // entry in destinations instead.
    val selectedId = rememberSaveable { mutableStateOf("calendar") }
    // An id the role does not offer falls back to the first section.
    val selected = destinations.firstOrNull { it.id == selectedId.value } ?: destinations.first()
    // The master switch: while true the bottom bar is hidden and the body shows settings. The
    // sub-screen flags below only take effect while it is true.
    val settingsOpen = rememberSaveable { mutableStateOf(false) }
    // Backup settings is checked first in the body but is not part of the back-press list. It is
    // handed to SettingsToggleAction and TopBarActions together with settingsOpen.
    val backupSettingsOpen = rememberSaveable { mutableStateOf(false) }
    // The body checks these four Boolean states in this order, and the back handler checks them in
    // the same order.
    val calendarPrintOpen = rememberSaveable(init = CalendarPrintOpenFactory)
    val deviceCalendarOpen = rememberSaveable(init = DeviceCalendarOpenFactory)
    val familyAccessOpen = rememberSaveable(init = FamilyAccessOpenFactory)
    val calendarMaintenanceOpen = rememberSaveable(init = CalendarMaintenanceOpenFactory)
    // Keeps the current settings page across recreation, starting from homePageState().
    val settingsPage = rememberSaveable { homePageState() }
    // Not wrapped in rememberSaveable here; whether it is saved depends on
    // createSettingsQueryState.
    val settingsQuery = createSettingsQueryState()
    // Holds the upload tab index. It is read through currentSection and written through
    // setSection, and 0 is the roster tab.
    val section = rememberSaveable(init = SectionStateFactory)
    // Null means no crew tool is open.
    val activeTool = rememberSaveable(init = ActiveToolFactory)
    // A newly shared or opened roster PDF brings the roster tab of the upload section forward.
    val shownRoster = rememberSaveable { mutableIntStateOf(0) }
    // Runs again whenever the sequence changes. Comparing it with the saved shownRoster means a
    // value already handled is not replayed after recreation. For example, going from 0 to 1
    // switches once, and a later recomposition that still sees 1 does nothing.
    LaunchedEffect(incomingRosterSequence) {
        if (incomingRosterSequence > shownRoster.intValue) {
            shownRoster.intValue = incomingRosterSequence
            // Settings must close, because the selected section only shows while settings are
            // closed.
            settingsOpen.value = false
            selectedId.value = "upload"
            setSection(section, 0)
        }
    }
    // Read once into a local so the null check below holds for the whole call.
    val tool = activeTool.value
    if (tool != null) {
        // Covers the whole shell. onClose clears the tool and onOpenTool swaps one tool for
        // another.
        CrewToolsScreen(
            tool = tool,
            draft = toolsDraft,
            onDraftChanged = onToolsDraftChanged,
            onClose = { activeTool.value = null },
            onOpenTool = { activeTool.value = it },
            saveFailed = toolsSaveFailed,
            onRetrySave = onRetryToolsSave,
            calendarEvents = calendarEvents,
            ftlAirports = airports,
        )
        // Returning here leaves every composable below uncomposed while a tool is open, including
        // both back handlers.
        return
    }
    // Second in priority, so an open tool hides even a pending calendar draft.
    if (calendarEditDraft != null) {
        // Back cancels the edit. The settings back handler is not composed while the editor is
        // shown, so it cannot take this press.
        BackHandler(onBack = onCancelCalendarEdit)
        // Fills the screen so the editor has its own background over the space the shell would
        // use.
        Surface(Modifier.fillMaxSize()) {
            CalendarEditScreen(calendarEditDraft, calendarEditError, onCalendarEditChanged, onSaveCalendarEdit, onCancelCalendarEdit, onDeleteCalendarEvent)
        }
        return
    }
    // System back closes the open settings screen first, then the settings.
    BackHandler(enabled = settingsOpen.value) {
        // Only the first open sub-screen closes, so each back press steps back one screen.
        val open = listOf(calendarPrintOpen, deviceCalendarOpen, familyAccessOpen, calendarMaintenanceOpen).firstOrNull { it.value }
        // When none of the four is open, including when backup settings is open, the press goes to
        // SettingsToggleAction with both flags.
        if (open != null) open.value = false else SettingsToggleAction(settingsOpen, backupSettingsOpen)()
    }
    // The title and the actions depend on whether settings are open. The bottom navigation is
    // shown only while they are closed.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { SettingsTitle(selected, settingsOpen)() },
                actions = { TopBarActions(access, selected, activeTool, settingsOpen, backupSettingsOpen)(this) },
            )
        },
        bottomBar = {
            if (!settingsOpen.value) NavigationBar { NavigationItems(destinations, selectedId)(this) }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The sync notice sits above the body in every section and every settings screen.
            AccountSyncNoticeBar(syncNotice, onRetrySync, onDismissSync)
            // weight(1f) gives the body whatever height is left below the notice.
            Box(Modifier.fillMaxWidth().weight(1f)) {
                // If more than one flag is set, the first matching branch wins, with backup
                // settings ahead of the other sub-screens.
                when {
                    // selected always comes from destinations, so the final else branch only ever
                    // serves "track_flight".
                    !settingsOpen.value -> when (selected.id) {
                        "calendar" -> CalendarContent(calendarEvents, role, onOpenCalendarEvent, onNewCalendarActivity)()
                        "upload" -> Column {
                            // Tab 0 shows roster upload and any other tab shows the
                            // flight-document package.
                            TabRow(selectedTabIndex = currentSection(section)) { SectionTabs(section)() }
                            if (currentSection(section) == 0) {
                                RosterUploadScreen(rosterUploadState, onChooseRoster, onConfirmRoster, onCancelUpload, onResolveRoster)
                            } else {
                                // The list's items come from the content lambda that
                                // FlightDocumentsScreenContent builds.
                                LazyColumn(
                                    Modifier.fillMaxSize(),
                                    contentPadding = PaddingValues(16.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp),
                                    content = FlightDocumentsScreenContent(
                                        flightDocumentPackage,
                                        onAddFlightDocuments,
                                        onTakeFlightDocumentPhoto,
                                        onRemoveFlightDocument,
                                        onFlightDocumentType,
                                        onFlightDocumentFlight,
                                        onManualFlight,
                                        onSendFlightDocuments,
                                    ),
                                )
                            }
                        }
                        "logbook" -> LogbookScreen(
                            logbookState,
                            onOpenLogbook,
                            onNewLogbook,
                            onLogbookField,
                            onLogbookSimulator,
                            onLogbookCopyBlock,
                            onLogbookSignature,
                            onCaptureMcdu,
                            onSaveLogbook,
                            onCancelLogbook,
                            onExportLogbookCsv,
                            onExportLogbookPdf,
                        )
                        "documents" -> DocumentsScreen(
                            documentsState,
                            onChooseDocument,
                            onDocumentReviewChanged,
                            onSaveDocument,
                            onCancelDocumentReview,
                            onDeleteDocument,
                        )
                        "payroll" -> PayrollScreen(
                            payrollState,
                            onChoosePayslip,
                            onChoosePrepayroll,
                            onPayrollReviewChanged,
                            onSavePayroll,
                            onCancelPayroll,
                        )
                        "when_home" -> FamilyHomeScreen(calendarEvents)
                        else -> FamilyFlightTrackingScreen(calendarEvents) { url ->
                            ExternalFlightBrowser.open(
                                context,
                                url,
                                context.getString(com.welvinix.feature.family.R.string.tracking_external_title),
                            )
                        }
                    }
                    // CloseBackupSettings clears only backupSettingsOpen, so closing returns to
                    // the settings list.
                    backupSettingsOpen.value -> BackupSettingsScreen(
                        CloseBackupSettings(backupSettingsOpen),
                        onOpenRecovery,
                        onOpenRecoveryFile,
                        onSyncAccount,
                        onCreateFileBackup,
                    )
                    // The print and device-calendar screens receive the same calendarEvents list
                    // as the calendar section.
                    calendarPrintOpen.value -> CalendarPrintScreen(calendarEvents, CloseCalendarPrint(calendarPrintOpen))
                    deviceCalendarOpen.value -> DeviceCalendarExportScreen(calendarEvents, CloseDeviceCalendar(deviceCalendarOpen))
                    // Gets the role, so the same screen serves both crew and family accounts.
                    familyAccessOpen.value -> FamilyAccessScreen(
                        familyAccessState,
                        role,
                        onFamilyInput,
                        onGenerateFamilyCode,
                        onRedeemFamilyCode,
                        onRevokeFamily,
                        onRefreshFamilyAccess,
                        CloseFamilyAccess(familyAccessOpen),
                    )
                    // If onOpenCalendarEvent leads to a non-null calendarEditDraft, the editor
                    // covers the shell while calendarMaintenanceOpen stays true. Closing the
                    // editor then comes back to this screen.
                    calendarMaintenanceOpen.value -> CalendarMaintenanceScreen(
                        calendarHistory,
                        calendarMaintenanceBusy,
                        calendarEvents,
                        historyRecordIDs,
                        onClearCalendarPeriod,
                        onSelectHistory,
                        onOpenCalendarEvent,
                        onClearHistorySelection,
                        CloseCalendarMaintenanceAction(calendarMaintenanceOpen),
                    )
                    else -> SettingsScreen(
                        role,
                        settingsState,
                        settingsActions,
                        settingsPage,
                        settingsQuery,
                        onOpenLanguagePicker,
                        OpenBackupSettings(backupSettingsOpen),
                        OpenCalendarPrint(calendarPrintOpen),
                        OpenDeviceCalendar(deviceCalendarOpen),
                        OpenCalendarMaintenanceAction(calendarMaintenanceOpen),
                        OpenFamilyAccess(onRefreshFamilyAccess, familyAccessOpen),
                        SelectLogbookAction(settingsOpen, selectedId),
                        SelectPayrollAction(settingsOpen, selectedId),
                        onRetrySync,
                        onRegisterPasskey,
                        onOpenAppSettings,
                        onRestartOnboarding,
                    )
                }
            }
        }
    }
}
