/*
 * Signs out, drops any pending recovery preview and tells the caller there is no account.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.core.data.sync.PreparedAccountRecovery

internal suspend fun signOutAndClear(
    controller: RecoveryController,
    onAccountChanged: (String?) -> Unit,
    preview: MutableState<PreparedAccountRecovery?>,
) {
    // If signOut throws, both clearing steps are skipped.
    controller.signOut()
    preview.value = null
    onAccountChanged(null)
}
