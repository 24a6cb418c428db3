/*
 * Fills one row of a lazy settings list for language choice, within lazy-list item scope.
 */
package com.welvinix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun LazyItemScope.SettingsAppearanceItem(appearance: String, onChooseLanguage: () -> Unit) {
    // The caller's text goes first and the description is resolved from resources;
    // onChooseLanguage is passed on without being invoked.
    SettingsEntry(
        appearance,
        stringResource(R.string.language_description),
        onChooseLanguage
    )
}
