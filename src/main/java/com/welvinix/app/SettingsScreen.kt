/*
 * Draws the settings list as one LazyColumn whose content depends on the page name held in page:
 * on "home", a search field and the matching rows; on any other page, a back button and that
 * page's items. The role decides what appears, through the feature access from
 * ProfileFeaturePolicy and a crew flag that covers every role except FAMILY. Changes go out
 * through actions and the callbacks. The private sections below keep only their own edit, busy and
 * failure flags, and launch their saves from rememberCoroutineScope, passing those flags to the
 * save functions.
 */
package com.welvinix.app

import android.util.Patterns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.ProfileFeaturePolicy
import com.welvinix.core.model.UserRole
import com.welvinix.feature.onboarding.OptionRow
import kotlinx.coroutines.launch

/** A settings row that opens one of the settings pages; also what the search lists. */
private data class SettingsLink(val page: String, val title: String, val detail: String)

/**
 * The settings list: a search field over the group rows of the home page, and the pages they open
 * ("profile", "appearance", "privacy", "flight", "data", "android", "more"). [page] holds the open
 * page; back returns to "home". Screens of their own (backup, print, device calendar, calendar
 * maintenance, family access) are opened through the callbacks and drawn by the shell.
 */
@Composable
internal fun SettingsScreen(
    role: UserRole,
    state: AndroidSettingsUiState,
    actions: AndroidSettingsExternalActions,
    page: MutableState<String>,
    query: MutableState<String>,
    onOpenLanguagePicker: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenCalendarPrint: () -> Unit,
    onOpenDeviceCalendar: () -> Unit,
    onOpenCalendarMaintenance: () -> Unit,
    onOpenFamilyAccess: () -> Unit,
    onSelectLogbook: () -> Unit,
    onSelectPayroll: () -> Unit,
    onSyncNow: () -> Unit,
    onRegisterPasskey: () -> Unit,
    onOpenAppSettings: () -> Unit,
    onRestartOnboarding: () -> Unit,
) {
    /**
     * Its flightDocuments, logbook, payroll and calendarDeletion flags decide which rows and
     * entries are added below.
     */
    val access = ProfileFeaturePolicy.accessFor(role)
    /**
     * Every role except FAMILY counts as crew; this gates the professional privacy section and the
     * backup and sync entries, both on their pages and in the search.
     */
    val crew = role != UserRole.FAMILY
    val context = LocalContext.current
    /**
     * Any appearance value other than "light" or "dark" is shown as the system setting, which
     * matches the options offered on the appearance page.
     */
    val appearanceLabel = stringResource(
        when (state.appearance) {
            "light" -> R.string.settings_appearance_light
            "dark" -> R.string.settings_appearance_dark
            else -> R.string.settings_appearance_system
        },
    )
    /**
     * The two languages are shown under their own names. Any other value, including the empty code
     * that the language picker uses for the system choice, reads as the system label.
     */
    val languageLabel = when (AppLanguage.selected(context)) {
        "es" -> "Español"
        "en" -> "English"
        else -> stringResource(R.string.language_system)
    }
    /**
     * listOfNotNull drops the flight group when its takeIf fails, so a role without
     * flight-document access gets six groups on home instead of seven, in this order.
     */
    val groups = listOfNotNull(
        SettingsLink("profile", stringResource(R.string.settings_account_profile), stringResource(R.string.settings_account_profile_detail)),
        SettingsLink("appearance", stringResource(R.string.settings_appearance), appearanceLabel),
        SettingsLink("privacy", stringResource(R.string.settings_privacy_security), stringResource(R.string.settings_privacy_security_detail)),
        SettingsLink("flight", stringResource(R.string.settings_flight_documents), stringResource(R.string.settings_flight_documents_detail))
            .takeIf { access.flightDocuments },
        SettingsLink("data", stringResource(R.string.settings_manage_data), stringResource(R.string.settings_manage_data_detail)),
        SettingsLink("android", stringResource(R.string.settings_android_features), stringResource(R.string.settings_android_features_detail)),
        SettingsLink("more", stringResource(R.string.settings_more), stringResource(R.string.settings_more_detail)),
    )
    // The search also finds the rows inside the pages and opens the page that holds them.
    val inner = listOfNotNull(
        SettingsLink("appearance", stringResource(R.string.language_picker_title), languageLabel),
        SettingsLink("privacy", stringResource(R.string.settings_app_lock), stringResource(R.string.settings_app_lock_detail)),
        SettingsLink("privacy", stringResource(R.string.settings_passkey), stringResource(R.string.settings_passkey_detail)),
        SettingsLink("privacy", stringResource(R.string.settings_professional_privacy), stringResource(R.string.settings_published_calendar))
            .takeIf { crew },
        SettingsLink("data", stringResource(R.string.settings_backup_title), stringResource(R.string.settings_backup_detail))
            .takeIf { crew },
        SettingsLink("data", stringResource(R.string.settings_delete_all_data), stringResource(R.string.settings_delete_local_detail)),
        SettingsLink("data", stringResource(R.string.settings_delete_account), stringResource(R.string.settings_delete_account_detail)),
        SettingsLink("android", stringResource(R.string.settings_calendar_export), stringResource(R.string.settings_calendar_export_detail)),
        SettingsLink("android", stringResource(R.string.settings_print_calendar), stringResource(R.string.settings_print_calendar_menu_detail)),
        SettingsLink("android", stringResource(R.string.settings_refresh_widget), stringResource(R.string.settings_widget_instructions)),
        SettingsLink("android", stringResource(R.string.settings_notifications), stringResource(R.string.settings_notifications_detail)),
        SettingsLink("android", stringResource(R.string.settings_permissions), stringResource(R.string.system_permissions_description)),
        SettingsLink("more", stringResource(R.string.settings_family_access), stringResource(R.string.settings_family_access_detail)),
        SettingsLink("more", stringResource(R.string.replay_introduction), stringResource(R.string.replay_introduction_detail)),
    )
    /**
     * Trimmed so that stray spaces typed around a word do not prevent a match.
     */
    val text = query.value.trim()
    /**
     * An empty query lists only the groups. Otherwise groups and inner rows are both searched, in
     * title and detail, ignoring case. For example, typing " lock " keeps the app lock row, and
     * tapping it opens the privacy page.
     */
    val shown = if (text.isEmpty()) {
        groups
    } else {
        (groups + inner).filter { it.title.contains(text, ignoreCase = true) || it.detail.contains(text, ignoreCase = true) }
    }
    /**
     * Back is only taken over away from home; on home it stays with whatever handles it outside
     * this screen.
     */
    BackHandler(enabled = page.value != "home") { page.value = "home" }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Home draws the search field and the rows, then returns from the builder so no page
        // content is added beneath them.
        if (page.value == "home") {
            item {
                OutlinedTextField(
                    value = query.value,
                    onValueChange = SettingsQueryChange(query),
                    label = { Text(stringResource(R.string.settings_search)) },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // Shown only when a non-empty query matched nothing, since an empty query always lists
            // the groups.
            if (shown.isEmpty()) item { Text(stringResource(R.string.settings_no_results)) }
            items(shown) { link ->
                SettingsEntry(link.title, link.detail) {
                    // Opening a row clears the query, so coming back to home shows the full group
                    // list rather than the old results.
                    page.value = link.page
                    setSettingsQuery(query, "")
                }
            }
            // Ends the LazyColumn content block for the home page only; the composable itself
            // continues.
            return@LazyColumn
        }
        // A second way back to home besides the system back, labelled with the settings title.
        item {
            TextButton(onClick = { page.value = "home" }) { Text(stringResource(R.string.settings)) }
        }
        // Any page value other than the six named ones, "more" included, draws the last branch.
        // Within this screen, the flight page is reached only through its group row, which is
        // dropped without flight-document access.
        when (page.value) {
            "profile" -> item { ProfileSettings(role, state, actions) }
            "appearance" -> {
                item {
                    Column {
                        Text(stringResource(R.string.settings_appearance_mode), style = MaterialTheme.typography.titleSmall)
                        // Each value is compared with state.appearance to mark the current choice;
                        // a tap only calls setAppearance, so the mark moves once the state
                        // reflects the new value.
                        listOf(
                            "system" to R.string.settings_appearance_system,
                            "light" to R.string.settings_appearance_light,
                            "dark" to R.string.settings_appearance_dark,
                        ).forEach { (value, label) ->
                            OptionRow(stringResource(label), state.appearance == value) { actions.setAppearance(value) }
                        }
                    }
                }
                // Its detail shows languageLabel, the same text the search lists for the language
                // row.
                item { SettingsAppearanceItem(languageLabel, onOpenLanguagePicker) }
            }
            "privacy" -> {
                item {
                    // checked comes from state.deviceLockEnabled, so the switch shows whatever the
                    // state holds after setDeviceLock has run, not the tap itself.
                    SwitchRow(
                        stringResource(R.string.settings_app_lock),
                        stringResource(R.string.settings_app_lock_detail),
                        state.deviceLockEnabled,
                        onChange = actions.setDeviceLock,
                    )
                }
                item { SettingsPasskeyItem(stringResource(R.string.settings_passkey), onRegisterPasskey) }
                // Crew only, matching the takeIf on the professional privacy row in the search
                // list.
                if (crew) item { PrivacySettings(state, actions) }
            }
            "flight" -> item { FlightDocumentSettings(state, actions) }
            "data" -> {
                item { Text(stringResource(R.string.settings_data_scope_detail)) }
                // Both entries are crew only. The sync entry's detail is the account email, or
                // empty text when there is none.
                if (crew) {
                    item {
                        SettingsEntry(stringResource(R.string.settings_backup_title), stringResource(R.string.settings_backup_detail), onOpenBackup)
                    }
                    item {
                        SettingsEntry(stringResource(R.string.settings_account_sync), state.accountEmail.orEmpty(), onSyncNow)
                    }
                }
                // The logbook and payroll entries each follow their own access flag, independent
                // of the crew flag.
                if (access.logbook) {
                    item { SettingsEntry(stringResource(R.string.logbook_title), stringResource(R.string.logbook_explanation), onSelectLogbook) }
                }
                if (access.payroll) {
                    item { SettingsEntry(stringResource(R.string.payroll_title), stringResource(R.string.payroll_explanation), onSelectPayroll) }
                }
                item { DataDeletionSettings(actions) }
                item { AccountDeletionSettings(actions) }
            }
            "android" -> {
                item {
                    SettingsEntry(stringResource(R.string.settings_calendar_export), stringResource(R.string.settings_calendar_export_detail), onOpenDeviceCalendar)
                }
                item {
                    SettingsEntry(stringResource(R.string.settings_print_calendar), stringResource(R.string.settings_print_calendar_menu_detail), onOpenCalendarPrint)
                }
                // Maintenance is offered only with calendar-deletion access, and it has no row in
                // the search list.
                if (access.calendarDeletion) {
                    item {
                        SettingsEntry(stringResource(R.string.settings_calendar_maintenance), stringResource(R.string.calendar_clear_title), onOpenCalendarMaintenance)
                    }
                }
                item {
                    SettingsEntry(stringResource(R.string.settings_refresh_widget), stringResource(R.string.settings_widget_instructions), actions.refreshWidget)
                }
                item {
                    SettingsEntry(stringResource(R.string.settings_notifications), stringResource(R.string.settings_notifications_detail), actions.openNotificationSettings)
                }
                // The rows above hand actions' own callbacks straight to the entries; this one and
                // the passkey item use callbacks passed into the screen.
                item { SettingsPermissionsItem(stringResource(R.string.settings_permissions), onOpenAppSettings) }
            }
            else -> {
                item {
                    SettingsEntry(stringResource(R.string.settings_family_access), stringResource(R.string.settings_family_access_detail), onOpenFamilyAccess)
                }
                item {
                    SettingsEntry(stringResource(R.string.replay_introduction), stringResource(R.string.replay_introduction_detail), onRestartOnboarding)
                }
                item {
                    Column {
                        Text(stringResource(R.string.settings_about), style = MaterialTheme.typography.titleSmall)
                        // The version name from BuildConfig is formatted into the build-identity
                        // string.
                        Text(stringResource(R.string.settings_build_identity, BuildConfig.VERSION_NAME))
                    }
                }
            }
        }
    }
}

/**
 * A title with an optional detail line and a switch, where the whole row is the touch target.
 */
@Composable
private fun SwitchRow(title: String, detail: String?, checked: Boolean, enabled: Boolean = true, onChange: (Boolean) -> Unit) {
    // toggleable on the row gives one tap area and the switch role for accessibility, and passes
    // the new value to onChange.
    Row(
        Modifier.fillMaxWidth().toggleable(value = checked, enabled = enabled, role = Role.Switch, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            if (detail != null) Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A null onCheckedChange leaves the switch for display only, so taps go to the row's
        // toggleable instead of a second handler.
        Switch(checked = checked, onCheckedChange = null, enabled = enabled)
    }
}

/** Name and, for crew, home base of the account profile. */
@Composable
private fun ProfileSettings(role: UserRole, state: AndroidSettingsUiState, actions: AndroidSettingsExternalActions) {
    // Keyed on the stored name: when the profile changes, the field resets to the new value;
    // otherwise edits survive recreation because of rememberSaveable.
    val name = rememberSaveable(state.profile.displayName) { mutableStateOf(state.profile.displayName) }
    val base = rememberSaveable(state.profile.baseIATA) { mutableStateOf(state.profile.baseIATA) }
    // busy and failed use plain remember, so both start false again after the activity is
    // recreated.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        state.accountEmail?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        OutlinedTextField(
            value = name.value,
            onValueChange = { name.value = it },
            label = { Text(stringResource(R.string.account_name)) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        // Only non-FAMILY roles see and edit the home base; for FAMILY, base keeps the stored
        // value and is still passed to the save.
        if (role != UserRole.FAMILY) {
            OutlinedTextField(
                value = base.value,
                onValueChange = { base.value = it },
                label = { Text(stringResource(R.string.settings_profile_base)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (failed.value) Text(stringResource(R.string.settings_save_failed), color = MaterialTheme.colorScheme.error)
        // busy is set before launching, which disables the button from the next frame while the
        // save runs; the flag is passed to accountProfileSave along with failed.
        Button(
            onClick = {
                busy.value = true
                scope.launch { accountProfileSave(actions, role, name, base, failed, busy) }
            },
            enabled = !busy.value,
        ) { Text(stringResource(R.string.settings_save_profile)) }
    }
}

/** What the calendar published to family members hides. */
@Composable
private fun PrivacySettings(state: AndroidSettingsUiState, actions: AndroidSettingsExternalActions) {
    // Both switches share one busy flag and one failure flag, so while either flag is saving both
    // are disabled.
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_professional_privacy), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.settings_published_calendar))
        // The switch shows the stored flag, not the tap; the new value it is given goes to the
        // save together with the current state.
        SwitchRow(stringResource(R.string.settings_hide_crew), null, state.privacy.hidesCrewNames, !busy.value) {
            scope.launch { savePrivacyFirstFlag(actions, state, it, busy, failed) }
        }
        SwitchRow(stringResource(R.string.settings_hide_course), null, state.privacy.hidesCourseType, !busy.value) {
            scope.launch { savePrivacySecondFlag(actions, state, it, busy, failed) }
        }
        if (failed.value) Text(stringResource(R.string.settings_save_failed), color = MaterialTheme.colorScheme.error)
    }
}

/** Recipients of flight-document packages and the folder their copies go to. */
@Composable
private fun FlightDocumentSettings(state: AndroidSettingsUiState, actions: AndroidSettingsExternalActions) {
    val context = LocalContext.current
    // The list is shown as one comma-separated text. It is keyed on the stored list, so a changed
    // list replaces any unsaved edit.
    val recipients = rememberSaveable(state.flightDocumentRecipients) {
        mutableStateOf(state.flightDocumentRecipients.joinToString(", "))
    }
    val invalid = remember { mutableStateOf(false) }
    // Holds a string resource id, shown under the buttons when set; it is passed to each save
    // call.
    val feedback = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    // The folder picker hands back a tree uri that is saved together with the context.
    val chooseFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        // A null uri means the picker was dismissed.
        if (uri != null) scope.launch { saveFlightDocumentFolder(context, uri, actions, feedback) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Editing clears the error, so it reflects only the last save attempt.
        OutlinedTextField(
            value = recipients.value,
            onValueChange = { recipients.value = it; invalid.value = false },
            label = { Text(stringResource(R.string.settings_flight_recipients)) },
            isError = invalid.value,
            modifier = Modifier.fillMaxWidth(),
        )
        if (invalid.value) Text(stringResource(R.string.settings_invalid_emails), color = MaterialTheme.colorScheme.error)
        // Commas, semicolons, spaces and newlines all separate entries, so "a, b;c" yields a, b
        // and c, and empty pieces are dropped. If any entry fails the platform email pattern,
        // nothing is saved; an empty field gives an empty list, which passes and is saved.
        Button(onClick = {
            val list = recipients.value.split(',', ';', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }
            invalid.value = list.any { !Patterns.EMAIL_ADDRESS.matcher(it).matches() }
            if (!invalid.value) scope.launch { saveFlightDocumentRecipients(actions, list, feedback) }
        }) { Text(stringResource(R.string.settings_save_recipients)) }
        Text(stringResource(R.string.settings_flight_documents_storage), style = MaterialTheme.typography.titleSmall)
        // The text follows only whether a folder uri is stored.
        Text(
            stringResource(
                if (state.flightDocumentFolderUri != null) {
                    R.string.settings_flight_folder_connected
                } else {
                    R.string.settings_flight_folder_local
                },
            ),
        )
        // null is the picker's starting location, meaning none is suggested.
        OutlinedButton(onClick = { chooseFolder.launch(null) }) { Text(stringResource(R.string.settings_flight_choose_folder)) }
        if (state.flightDocumentFolderUri != null) {
            // Shown only while a folder is connected; it calls the folder save without a uri.
            TextButton(onClick = { scope.launch { saveFlightDocumentFolder(actions, feedback) } }) {
                Text(stringResource(R.string.settings_flight_use_local))
            }
        }
        feedback.value?.let { Text(stringResource(it)) }
    }
}

/** Deletes one scope of this device's data after a confirmation. */
@Composable
private fun DataDeletionSettings(actions: AndroidSettingsExternalActions) {
    // Holds the scope awaiting confirmation; the dialog is shown while it is non-null.
    val pending = remember { mutableStateOf<SettingsDeletionScope?>(null) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_delete_local_detail), style = MaterialTheme.typography.titleSmall)
        // Three scopes, each with its own button; a tap only records the choice, and nothing is
        // deleted before the dialog is confirmed.
        listOf(
            SettingsDeletionScope.FLIGHTS_AND_LOGBOOK to R.string.settings_delete_flights,
            SettingsDeletionScope.DOCUMENTS to R.string.settings_delete_documents,
            SettingsDeletionScope.ALL_APP_DATA to R.string.settings_delete_all_data,
        ).forEach { (deletion, label) ->
            OutlinedButton(onClick = { pending.value = deletion }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(label))
            }
        }
        // busy disables all three buttons, so only one deletion runs at a time from this section.
        if (busy.value) Text(stringResource(R.string.settings_deleting_data))
        // The number goes into the deleted-count string when the section is given one.
        result.value?.let { Text(stringResource(R.string.settings_deleted_count, it)) }
        if (failed.value) Text(stringResource(R.string.settings_delete_failed), color = MaterialTheme.colorScheme.error)
    }
    // The dialog sits outside the Column because it draws in its own window. selected is captured
    // here so the confirm button acts on the scope the dialog was shown for.
    pending.value?.let { selected ->
        AlertDialog(
            onDismissRequest = ClearPendingDeletion(pending),
            title = { Text(stringResource(R.string.settings_delete_confirm)) },
            text = { Text(stringResource(R.string.settings_delete_confirm_detail)) },
            confirmButton = {
                TextButton(onClick = StartDataDeletion(scope, pending, busy, failed, result, actions, selected)) {
                    Text(stringResource(R.string.settings_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = ClearPendingDeletion(pending)) { Text(stringResource(R.string.settings_delete_cancel)) }
            },
        )
    }
}

/** Deletes the account, its copies and this device's data after a confirmation. */
@Composable
private fun AccountDeletionSettings(actions: AndroidSettingsExternalActions) {
    // A plain flag here, since there is only one thing to delete; the dialog shows while it is
    // true.
    val pending = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.settings_delete_account), style = MaterialTheme.typography.titleSmall)
        Text(stringResource(R.string.settings_account_deletion_help))
        // Disabled while a deletion is busy, so the dialog cannot be reopened during it.
        OutlinedButton(onClick = { pending.value = true }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.settings_delete_account), color = MaterialTheme.colorScheme.error)
        }
        if (failed.value) Text(stringResource(R.string.settings_delete_failed), color = MaterialTheme.colorScheme.error)
    }
    // Nothing is deleted until the confirm button in this dialog is pressed.
    if (pending.value) {
        AlertDialog(
            onDismissRequest = ClearAccountPending(pending),
            title = { Text(stringResource(R.string.settings_delete_account)) },
            text = { Text(stringResource(R.string.settings_delete_account_confirm_detail)) },
            confirmButton = {
                TextButton(onClick = StartAccountDeletion(scope, pending, busy, failed, actions)) {
                    Text(stringResource(R.string.settings_delete_confirm))
                }
            },
            dismissButton = {
                TextButton(onClick = ClearAccountPending(pending)) { Text(stringResource(R.string.settings_delete_cancel)) }
            },
        )
    }
}
