/*
 * Fills one settings list row for permissions by passing the caller's text, a localized
 * description and onOpenSystemSettings to SettingsEntry.
 */
package com.welvinix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun LazyItemScope.SettingsPermissionsItem(permissions: String, onOpenSystemSettings: () -> Unit) {
    // Nothing opens here; any action is left entirely to the callback.
    SettingsEntry(
        permissions,
        stringResource(R.string.system_permissions_description),
        onOpenSystemSettings
    )
}
