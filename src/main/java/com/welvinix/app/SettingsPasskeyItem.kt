/*
 * Fills one row of a lazy settings list for passkey registration, within lazy-list item scope.
 */
package com.welvinix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun LazyItemScope.SettingsPasskeyItem(passkey: String, onRegisterPasskey: () -> Unit) {
    // The caller's text goes first and the detail string comes from resources; onRegisterPasskey
    // is passed on without being invoked.
    SettingsEntry(
        passkey,
        stringResource(R.string.settings_passkey_detail),
        onRegisterPasskey
    )
}
