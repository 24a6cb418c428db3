/*
 * Compose screen that signs the user in and restores account data, either from the latest cloud
 * copy through recoverLatest or, when fileOnly is set, from a JSON file the user picks. Each piece
 * of screen state is a remembered MutableState, and the step helpers are handed those holders
 * directly so they can write results back. Every user action goes through run, which allows one
 * step at a time, clears the previous outcome and turns known failures into a string resource. The
 * normal order is sign in, then find or open a file, then review the preview card, then confirm.
 */
package com.welvinix.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.welvinix.core.data.sync.MergeAction
import com.welvinix.core.data.sync.PreparedAccountRecovery
import com.welvinix.core.data.sync.RecoveryNeedsNewPreview
import com.welvinix.core.data.sync.RecoveryOwnershipMismatch
import com.welvinix.core.data.sync.UnsupportedRecoveryFormat
import com.welvinix.core.network.WorkerApiException
import com.welvinix.platform.identity.SignedOutException
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

/**
 * fileOnly switches the whole screen between the cloud path (find button, scope text) and the file
 * path (open-file button, file title and intro); onAccountChanged is only passed on to the sign-in
 * and sign-out helpers.
 */
@Composable
fun AccountRecoveryScreen(
    controller: RecoveryController,
    recoverLatest: suspend () -> AccountRecoverySummary,
    fileOnly: Boolean = false,
    onClose: () -> Unit,
    onAccountChanged: (String?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val resolver = LocalContext.current.contentResolver
    // The helpers that run each step take the states themselves; the screen reads them as vars.
    val accountState = remember { mutableStateOf(controller.accountEmail()) }
    var account by accountState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    // Unlike the other states, busy is never handed to a helper; only run sets it, so it is the
    // single guard for every button and for closing.
    var busy by remember { mutableStateOf(false) }
    val previewState = remember { mutableStateOf<PreparedAccountRecovery?>(null) }
    var preview by previewState
    val messageState = remember { mutableStateOf<Int?>(null) }
    var message by messageState
    val successState = remember { mutableStateOf(false) }
    var success by successState
    val recoveredState = remember { mutableStateOf<AccountRecoverySummary?>(null) }
    var recovered by recoveredState
    // Closing is ignored while a step runs, so the screen cannot be left halfway through a sign-in
    // or recovery.
    val requestClose = {
        if (!busy) {
            scope.launch { closeAccountRecovery(controller, onClose) }
        }
    }
    // System back goes through the same busy check; while busy the press is consumed and nothing
    // happens.
    BackHandler { requestClose() }
    // Runs one recovery step at a time and maps known failures to a message.
    fun run(block: suspend () -> Unit) {
        // A second tap while a step is running returns here without launching anything, so steps
        // never overlap.
        if (busy) return
        busy = true
        // Clearing the message, success flag and summary first means a failed retry never shows
        // the result of an earlier success.
        message = null
        success = false
        recovered = null
        scope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (_: UnsupportedRecoveryFormat) {
                message = R.string.recovery_unsupported
                preview = null
            } catch (_: RecoveryNeedsNewPreview) {
                message = R.string.recovery_changed
                preview = null
            } catch (_: RecoveryOwnershipMismatch) {
                message = R.string.recovery_owner_mismatch
                preview = null
            } catch (error: WorkerApiException) {
                // Worker errors are split into authentication failures and everything else, and
                // both drop the preview so a stale one cannot be confirmed.
                message = if (error.isAuthenticationFailure()) {
                    R.string.recovery_auth_failed
                } else {
                    R.string.recovery_failed
                }
                preview = null
            } catch (error: Exception) {
                // The when checks types first and then matches one exact message string; any other
                // exception falls through to the generic failure text.
                message = when {
                    error is SignedOutException -> R.string.recovery_auth_failed
                    error is FullAccountConflictsPresent -> R.string.recovery_full_conflicts
                    error.message == "full-snapshot/initial-master-required" ->
                        R.string.account_sync_initial_pending
                    else -> R.string.recovery_failed
                }
                preview = null
            } finally {
                // The password is wiped on every outcome, including success and cancellation, and
                // the account is re-read because sign-in or sign-out may have changed it; busy is
                // released last.
                password = ""
                account = controller.accountEmail()
                busy = false
            }
        }
    }
    // OpenDocument hands back null when the user backs out of the picker, and in that case nothing
    // runs.
    val choose = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        if (uri != null) {
            // The preview is read inside run, so a bad or unsupported file ends up as a message
            // instead of a crash.
            run { previewChosenFile(controller, resolver, uri, previewState) }
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Disabled while busy, matching the guard in requestClose.
        TextButton(onClick = requestClose, enabled = !busy) { Text(text = stringResource(R.string.cancel)) }
        Text(
            text = stringResource(
                if (fileOnly) R.string.recovery_file_title else R.string.recovery_title,
            ),
            style = MaterialTheme.typography.headlineMedium,
        )
        Text(text = stringResource(if (fileOnly) R.string.recovery_file_intro else R.string.recovery_scope))
        if (!fileOnly) {
            Text(
                text = stringResource(R.string.recovery_cloud_explanation),
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // With no signed-in account only the sign-in form is shown; the find and open-file actions
        // need an account.
        if (account == null) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(text = stringResource(R.string.recovery_email)) },
                singleLine = true,
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text(text = stringResource(R.string.recovery_password)) },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
            // Enabled only when the email is non-blank and the password is non-empty; the password
            // is not trimmed, so a single space still counts.
            Button(
                onClick = {
                    run {
                        signInAndRefresh(controller, onAccountChanged, emailState, passwordState, accountState)
                    }
                },
                enabled = !busy && email.isNotBlank() && password.isNotEmpty(),
            ) { Text(text = stringResource(R.string.recovery_sign_in)) }
        } else {
            Text(text = stringResource(R.string.recovery_account, account.orEmpty()))
            TextButton(onClick = { run { signOutAndClear(controller, onAccountChanged, previewState) } }, enabled = !busy) {
                Text(text = stringResource(R.string.recovery_change_account))
            }
            // The find button disappears once a preview exists or a recovery has succeeded, so the
            // same copy is not fetched twice.
            if (!fileOnly && preview == null && !success) {
                Button(onClick = { run { recoverAndReport(recoverLatest, recoveredState, messageState, successState) } }, enabled = !busy) {
                    Text(text = stringResource(R.string.recovery_find))
                }
            }
            if (fileOnly && preview == null && !success) {
                // The picker is limited to the application/json MIME type.
                Button(
                    onClick = { choose.launch(arrayOf("application/json")) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text(text = stringResource(R.string.recovery_open_file)) }
            }
        }

        // The card appears only when the prepared recovery carries a preview; confirming from it
        // is the only way to apply a file preview.
        preview?.preview?.let { value ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(text = stringResource(R.string.recovery_legacy_scope))
                    Text(
                        text = stringResource(
                            R.string.recovery_date,
                            value.generatedAt.atZone(ZoneId.systemDefault())
                                .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)),
                        ),
                    )
                    Text(
                        text = stringResource(
                            R.string.recovery_counts,
                            value.calendarCount,
                            value.logbookCount,
                        ),
                    )
                    Text(text = stringResource(R.string.recovery_preserve))
                    // Counts only items marked CONFLICT; for example, four items with one conflict
                    // show a count of 1, and zero hides the line.
                    val conflicts = value.items.count { it.action == MergeAction.CONFLICT }
                    if (conflicts > 0) {
                        Text(text = stringResource(R.string.recovery_conflicts, conflicts))
                    }
                    Button(
                        onClick = {
                            run {
                                // The summary is taken from the preview before confirmRecovery
                                // runs, because that helper is handed previewState; recovered is
                                // set only if confirm returns without throwing, otherwise it stays
                                // null from the reset in run.
                                val summary = AccountRecoverySummary(value.generatedAt, value.calendarCount, value.logbookCount)
                                confirmRecovery(controller, previewState, messageState, successState)
                                recovered = summary
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy,
                    ) { Text(text = stringResource(R.string.recovery_confirm)) }
                }
            }
        }

        if (busy) {
            CircularProgressIndicator()
            Text(text = stringResource(R.string.recovery_working))
        }
        message?.let {
            // The same message slot shows both errors and success text; the success flag only
            // changes its colour to primary.
            Text(
                text = stringResource(it),
                color = if (success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
        }
        // Shown after a successful recovery, with the date rendered in the device time zone in
        // medium locale format, as on the preview card.
        recovered?.let {
            Text(
                text = stringResource(
                    R.string.recovery_date,
                    it.generatedAt.atZone(ZoneId.systemDefault())
                        .format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)),
                ),
            )
            Text(text = stringResource(R.string.recovery_counts, it.calendarCount, it.logbookCount))
        }
    }
}
