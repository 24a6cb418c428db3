/*
 * Runs data deletion for one scope, storing the returned value in the result state or setting the
 * failed flag on an ordinary exception.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun runDataDeletion(
    actions: AndroidSettingsExternalActions,
    selected: SettingsDeletionScope,
    resultState: MutableState<Int?>,
    failedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
) {
    try {
        resultState.value = actions.deleteData(selected)
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        failedState.value = true
    } finally {
        // Runs on success, failure and cancellation alike.
        busyState.value = false
    }
}
