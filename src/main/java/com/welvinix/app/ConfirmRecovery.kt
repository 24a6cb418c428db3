/*
 * Commits the previewed recovery, then clears the preview and reports success.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.core.data.sync.PreparedAccountRecovery

internal suspend fun confirmRecovery(
    controller: RecoveryController,
    preview: MutableState<PreparedAccountRecovery?>,
    message: MutableState<Int?>,
    success: MutableState<Boolean>,
) {
    controller.confirm()
    // Reached only if confirm returns normally. A thrown error leaves preview, message and success
    // untouched.
    preview.value = null
    message.value = R.string.recovery_success
    success.value = true
}
