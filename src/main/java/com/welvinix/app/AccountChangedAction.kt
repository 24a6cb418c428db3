/*
 * Forwards a changed account string from the caller to the activity's model.
 */
package com.welvinix.app

internal class AccountChangedAction(
    private val activity: MainActivity,
) {
    operator fun invoke(s: String) {
        activity.model.accountChanged(s)
    }
}
