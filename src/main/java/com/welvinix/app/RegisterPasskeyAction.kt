/*
 * Starts passkey registration in the activity's model and passes the activity itself.
 */
package com.welvinix.app

internal class RegisterPasskeyAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.model.registerPasskey(activity)
    }
}
