/*
 * Ignores the notification permission result; granting or denying changes nothing here.
 */
package com.welvinix.app

internal object NotificationPermissionCallback : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) = Unit
}
