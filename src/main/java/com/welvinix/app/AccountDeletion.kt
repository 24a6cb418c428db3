/*
 * Runs account deletion and reports an ordinary exception through the failed flag.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runAccountDeletion(
    actions: AndroidSettingsExternalActions,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        actions.deleteAccount()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating instead of being shown as a
        // failure.
        throw e
    } catch (_: Exception) {
        failedState.value = true
    } finally {
        busyState.value = false
    }
}
