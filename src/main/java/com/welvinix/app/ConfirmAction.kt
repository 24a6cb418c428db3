/*
 * Builds the handler for confirming a prepared recovery. The returned lambda does nothing until it
 * is invoked. When invoked, it passes the shared screen state to runOperation, with
 * confirmRecovery as the block to run.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.core.data.sync.PreparedAccountRecovery
import kotlinx.coroutines.CoroutineScope

/**
 * Every state holder is forwarded unchanged to runOperation. Only controller, preview, message and
 * success reach the block itself.
 */
internal fun confirmAction(
    controller: RecoveryController,
    preview: MutableState<PreparedAccountRecovery?>,
    message: MutableState<Int?>,
    success: MutableState<Boolean>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    recovered: MutableState<AccountRecoverySummary?>,
    password: MutableState<String>,
    account: MutableState<String?>,
): () -> Unit = {
    runOperation(
        scope = scope,
        busy = busy,
        message = message,
        success = success,
        recovered = recovered,
        controller = controller,
        preview = preview,
        password = password,
        account = account,
        block = { confirmRecovery(controller, preview, message, success) },
    )
}
