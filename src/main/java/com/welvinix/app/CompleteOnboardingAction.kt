/*
 * Takes the onboarding result and saves it to device preferences in a coroutine on the given
 * scope, so the callback itself returns at once.
 */
package com.welvinix.app

import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.feature.onboarding.OnboardingResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CompleteOnboardingAction(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
    private val current: DevicePreferences
) : (OnboardingResult) -> Unit {
    override fun invoke(result: OnboardingResult) {
        scope.launch {
            // Role, rank and base airport come from the result, while the account UID is carried
            // over from the preferences snapshot taken at construction.
            activity.preferences.markOnboardingComplete(
                result.role,
                result.pilotRank,
                current.lastAccountUID,
                result.baseAirportCode
            )
        }
    }
}
