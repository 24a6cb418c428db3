/*
 * Logs a failed sign-in completion by exception class name only, leaving out its message and stack
 * trace.
 */
package com.welvinix.app

import android.util.Log

internal object AppleSignInFailureLogger : (Exception) -> Unit {
    override fun invoke(failure: Exception) {
        Log.e("MiPrograAppleAuth", "Completion failed: ${failure.javaClass.simpleName}")
    }
}
