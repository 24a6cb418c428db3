package com.welvinix.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role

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
            Row(
                Modifier
                    .fillMaxWidth()
                    .selectable(selected = language == selected, role = Role.RadioButton) {
                        AppLanguage.select(activity, language)
                        onSelected()
                    },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(selected = language == selected, onClick = null)
                Text(name)
            }
        }
    }
}
