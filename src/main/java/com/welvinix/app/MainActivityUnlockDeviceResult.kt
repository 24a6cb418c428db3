/*
 * Sets the device-unlocked flag from an activity result. Only RESULT_OK gives true; cancelling or
 * any other code gives false.
 */
package com.welvinix.app

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

internal class MainActivityUnlockDeviceResult(
    private val deviceUnlocked: MutableState<Boolean>
) : (ActivityResult) -> Unit {
    override fun invoke(result: ActivityResult) {
        deviceUnlocked.value = result.resultCode == Activity.RESULT_OK
    }
}
