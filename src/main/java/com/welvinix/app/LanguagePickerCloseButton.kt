/*
 * A composable text button labelled with the recovery_close string. Clicking it closes the
 * language picker by setting the shared languagePickerOpen state to false, which the caller also
 * reads.
 */
package com.welvinix.app

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class LanguagePickerCloseButton(private val languagePickerOpen: MutableState<Boolean>, private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        TextButton(onClick = { languagePickerOpen.value = false }) { Text(activity.getString(R.string.recovery_close)) }
    }
}
