/*
 * Starts Apple sign-in through the recovery controller and suspends until that call returns.
 */
package com.welvinix.app

internal class StartAppleSignInAction(
    private val activity: MainActivity,
) {
    suspend operator fun invoke() {
        activity.recoveryController.startAppleSignIn(activity)
    }
}
