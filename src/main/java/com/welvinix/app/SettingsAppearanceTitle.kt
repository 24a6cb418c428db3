/*
 * A composable that shows the activity's settings_appearance string as plain text.
 */
package com.welvinix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class SettingsAppearanceTitle(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        Text(activity.getString(R.string.settings_appearance))
    }
}
