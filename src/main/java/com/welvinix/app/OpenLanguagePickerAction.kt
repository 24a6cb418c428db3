/*
 * Sets the shared Compose flag for the language picker to true, and nothing here sets it back.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal class OpenLanguagePickerAction(
    private val languagePickerOpen: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        languagePickerOpen.value = true
    }
}
