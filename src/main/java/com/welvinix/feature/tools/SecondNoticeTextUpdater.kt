/*
 * Text-change callback that writes each new string into the second notice text state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SecondNoticeTextUpdater(
    private val secondNoticeText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        secondNoticeText.value = it
    }
}
