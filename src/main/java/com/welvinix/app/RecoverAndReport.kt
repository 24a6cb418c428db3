/*
 * Runs the supplied recovery, stores its summary, then shows the full-recovery success message.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal suspend fun recoverAndReport(
    recoverLatest: suspend () -> AccountRecoverySummary,
    recovered: MutableState<AccountRecoverySummary?>,
    message: MutableState<Int?>,
    success: MutableState<Boolean>,
) {
    // If recoverLatest throws, the previous summary, message and success flag stay as they were.
    recovered.value = recoverLatest()
    message.value = R.string.recovery_full_success
    success.value = true
}
