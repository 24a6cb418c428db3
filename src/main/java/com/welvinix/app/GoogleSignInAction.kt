/*
 * Suspending callback that starts Google sign-in through the activity's recovery controller with
 * the web client id resource and a role tag: "tcp" for cabin crew, "family" for family, otherwise
 * "pilot".
 */
package com.welvinix.app

import com.welvinix.core.model.UserRole

class GoogleSignInAction(
    private val activity: MainActivity,
    private val accountRole: UserRole,
) : suspend () -> Unit {
    override suspend fun invoke() {
        activity.recoveryController.signInGoogle(
            activity,
            activity.getString(R.string.default_web_client_id),
            if (accountRole == UserRole.CABIN_CREW) "tcp" else if (accountRole == UserRole.FAMILY) "family" else "pilot",
        )
    }
}
