/*
 * Resets onboarding in device preferences by launching a coroutine on the given scope, so the
 * caller does not wait.
 */
package com.welvinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RestartOnboardingAction(
    private val scope: CoroutineScope,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            activity.preferences.restartOnboarding()
        }
    }
}
