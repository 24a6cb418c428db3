/*
 * Signs in with the entered email and password, then refreshes the shown account email and passes
 * the account UID to the caller.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal suspend fun signInAndRefresh(
    controller: RecoveryController,
    onAccountChanged: (String?) -> Unit,
    email: MutableState<String>,
    password: MutableState<String>,
    account: MutableState<String?>,
) {
    // Both reads below happen only after signIn returns normally.
    controller.signIn(email.value, password.value)
    account.value = controller.accountEmail()
    onAccountChanged(controller.accountUID())
}
