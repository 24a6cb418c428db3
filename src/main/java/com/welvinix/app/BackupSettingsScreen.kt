/*
 * Shows a backup settings screen that switches between a home list and three subpages, keyed by a
 * saved string in page: "home", "account", "recover" and "file". The account page runs the
 * onSyncAccount suspend call and shows the formatted time it returns. The file page opens the
 * system create-document picker and passes the chosen Uri to onCreateFileBackup. Both async
 * actions share one busy flag, which blocks back navigation and repeat starts while work runs. The
 * recover buttons only hand off to the caller's callbacks.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * All state except busy uses rememberSaveable, so the page and the last results survive
 * recreation. busy uses remember, so it comes back as false.
 */
@Composable fun BackupSettingsScreen(onClose: () -> Unit, onRecoverAccount: () -> Unit, onRecoverFile: () -> Unit, onSyncAccount: suspend () -> AccountRecoverySummary, onCreateFileBackup: suspend (Uri) -> Boolean) { var page by rememberSaveable { mutableStateOf("home") }; var busy by remember { mutableStateOf(false) }; var updated by rememberSaveable { mutableStateOf(false) }; var failed by rememberSaveable { mutableStateOf(false) }; var updateDate by rememberSaveable { mutableStateOf<String?>(null) }; var fileSaved by rememberSaveable { mutableStateOf(false) }; var fileFailed by rememberSaveable { mutableStateOf(false) }; val scope = rememberCoroutineScope()
 // A null uri, from a cancelled picker, is ignored, and so is a result that arrives while busy.
 // CancellationException is rethrown so that cancelling the scope is not shown as a failure. A
 // false result and any other exception both set fileFailed. busy is cleared in finally on every
 // path.
 val createBackup = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri -> if (uri != null && !busy) scope.launch { busy = true; fileSaved = false; fileFailed = false; try { fileSaved = onCreateFileBackup(uri); fileFailed = !fileSaved } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { fileFailed = true } finally { busy = false } } }
 // While busy, the back gesture and the top button do nothing. A subpage returns to home, and only
 // home calls onClose.
 val back: () -> Unit = { if (!busy) { if (page == "home") onClose() else page = "home" } }
 BackHandler(onBack = back); Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp), Arrangement.spacedBy(14.dp)) {
// On home the button reads as close. On a subpage it shows the backup title and leads back to
// home.
TextButton(onClick = back, enabled = !busy) { Text(stringResource(if (page == "home") R.string.recovery_close else R.string.settings_backup_title)) }
// Any page value without its own case, including "home", falls back to the backup title.
Text(stringResource(when (page) { "account" -> R.string.settings_backup_account; "recover" -> R.string.settings_backup_recover; "file" -> R.string.settings_backup_file; else -> R.string.settings_backup_title }), style = MaterialTheme.typography.headlineMedium)
if (page == "account") {
    // busy is set before launch rather than inside the coroutine, so a second tap before the
    // coroutine starts is already refused. Both result flags are reset for each attempt.
    // generatedAt is formatted in the device zone with the medium localized style and kept as a
    // String, so it can be saved.
    Text(stringResource(R.string.settings_backup_account_explanation)); Button({ if (!busy) { busy = true; failed = false; updated = false; scope.launch { try { updateDate = onSyncAccount().generatedAt.atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)); updated = true } catch (cancelled: CancellationException) { throw cancelled } catch (error: Exception) { failed = true } finally { busy = false } } } }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.settings_backup_update)) }; if (busy) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { CircularProgressIndicator(); Text(stringResource(R.string.settings_backup_working)) }
    // updateDate is set before updated becomes true, so orEmpty only matters if the saved state is
    // inconsistent.
    if (updated) Text(stringResource(R.string.settings_backup_updated, updateDate.orEmpty())); if (failed) Text(stringResource(R.string.settings_backup_failed), color = MaterialTheme.colorScheme.error)
} else if (page == "recover") { Text(stringResource(R.string.settings_backup_recover_explanation)); Button({ onRecoverAccount() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_backup_recover_action)) } }
else if (page == "file") {
    // The suggested name uses LocalDate's ISO text, giving a name of the form
    // Mi-Progra-YYYY-MM-DD.json. Only the create button is disabled while busy.
    Text(stringResource(R.string.settings_backup_file_android_explanation)); Button({ createBackup.launch("Mi-Progra-${LocalDate.now()}.json") }, Modifier.fillMaxWidth(), enabled = !busy) { Text(stringResource(R.string.settings_backup_create_file)) }; Button({ onRecoverFile() }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.settings_backup_file_android_action)) }; if (busy) CircularProgressIndicator(); if (fileSaved) Text(stringResource(R.string.settings_backup_file_saved)); if (fileFailed) Text(stringResource(R.string.settings_backup_failed), color = MaterialTheme.colorScheme.error)
} else if (page == "home") { Text(stringResource(R.string.settings_backup_my_data), style = MaterialTheme.typography.titleSmall)
// Each entry only changes page. The selected subpage then renders on the next recomposition.
BackupEntry(R.string.settings_backup_account, R.string.settings_backup_account_detail) { page = "account" }
BackupEntry(R.string.settings_backup_recover, R.string.settings_backup_recover_detail) { page = "recover" }
Text(stringResource(R.string.settings_backup_file), style = MaterialTheme.typography.titleSmall)
BackupEntry(R.string.settings_backup_file_action, R.string.settings_backup_file_android_detail) { page = "file" }
Text(stringResource(R.string.settings_backup_difference), style = MaterialTheme.typography.bodySmall)
} } }
/**
 * Both arguments are string resource ids, and the whole card is the click target.
 */
@Composable private fun BackupEntry(title: Int, detail: Int, open: () -> Unit) { Card(onClick = open, Modifier.fillMaxWidth()) { Column(Modifier.fillMaxWidth().padding(18.dp)) { Text(stringResource(title), style = MaterialTheme.typography.titleMedium); Text(stringResource(detail), color = MaterialTheme.colorScheme.onSurfaceVariant) } } }
