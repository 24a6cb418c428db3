/*
 * Click callback that writes its fixed value into the shared second notice state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SelectSecondNoticeAction(
    private val value: String,
    private val secondNoticeState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        secondNoticeState.value = value
    }
}
