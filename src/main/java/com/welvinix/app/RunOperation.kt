/*
 * Runs one suspend step in the given scope, using the busy flag to refuse overlapping steps and
 * clearing the previous result before it starts. A failure becomes a string resource id in message
 * and drops the preview, while cancellation passes through untouched. Whatever happens, the
 * password is blanked, the account is read again from the controller and busy is released last.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.core.data.sync.PreparedAccountRecovery
import com.welvinix.core.data.sync.RecoveryNeedsNewPreview
import com.welvinix.core.data.sync.RecoveryOwnershipMismatch
import com.welvinix.core.data.sync.UnsupportedRecoveryFormat
import com.welvinix.core.network.WorkerApiException
import com.welvinix.platform.identity.SignedOutException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One recovery step on the shared screen state, as AccountRecoveryScreen runs its steps: one at a
 * time, known failures mapped to a message, the password always cleared afterwards.
 */
internal fun runOperation(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<Int?>,
    success: MutableState<Boolean>,
    recovered: MutableState<AccountRecoverySummary?>,
    controller: RecoveryController,
    preview: MutableState<PreparedAccountRecovery?>,
    password: MutableState<String>,
    account: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // A call made while a step is running is dropped, not queued; busy is set here before the
    // launch, so a second tap sees it even before the coroutine starts.
    if (busy.value) return
    busy.value = true
    message.value = null
    success.value = false
    recovered.value = null
    scope.launch {
        try {
            block()
        } catch (error: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine quietly instead of showing
            // a failure message.
            throw error
        } catch (error: Exception) {
            // The first matching case wins; both an authentication failure reported by the worker
            // API and a signed-out state map to the same message.
            message.value = when {
                error is UnsupportedRecoveryFormat -> R.string.recovery_unsupported
                error is RecoveryNeedsNewPreview -> R.string.recovery_changed
                error is RecoveryOwnershipMismatch -> R.string.recovery_owner_mismatch
                error is WorkerApiException && error.isAuthenticationFailure() -> R.string.recovery_auth_failed
                error is SignedOutException -> R.string.recovery_auth_failed
                error is FullAccountConflictsPresent -> R.string.recovery_full_conflicts
                // This case is matched by its exact message text; any other message falls through
                // to the generic failure.
                error.message == "full-snapshot/initial-master-required" -> R.string.account_sync_initial_pending
                else -> R.string.recovery_failed
            }
            // The preview is discarded only on failure, so after an error the screen holds no
            // prepared recovery.
            preview.value = null
        } finally {
            // Runs after success, failure and cancellation alike, so the typed password never
            // outlives a step.
            password.value = ""
            account.value = controller.accountEmail()
            busy.value = false
        }
    }
}
