/*
 * Cancels the recovery controller first, then invokes the close callback.
 */
package com.welvinix.app

internal suspend fun closeAccountRecovery(
    controller: RecoveryController,
    onClose: () -> Unit,
) {
    controller.cancel()
    onClose()
}
