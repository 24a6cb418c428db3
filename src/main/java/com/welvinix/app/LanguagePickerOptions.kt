package com.welvinix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.welvinix.feature.onboarding.OptionRow

/**
 * The system language and the two languages the app ships, each under its own name. Choosing one
 * applies it through [AppLanguage.select], then calls onSelected.
 */
@Composable
internal fun LanguagePickerOptions(activity: MainActivity, onSelected: () -> Unit) {
    val selected = AppLanguage.selected(activity)
    Column {
        listOf(
            "" to activity.getString(R.string.language_system),
            "es" to "Español",
            "en" to "English",
        ).forEach { (language, name) ->
            OptionRow(name, language == selected) {
                AppLanguage.select(activity, language)
                onSelected()
            }
        }
    }
}
