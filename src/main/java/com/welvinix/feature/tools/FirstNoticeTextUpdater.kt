/*
 * Text-change callback that writes each new string into the first notice text state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class FirstNoticeTextUpdater(
    private val firstNoticeText: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        firstNoticeText.value = it
    }
}
