/*
 * String callback that writes each received text, unparsed, into the shared cumulative-total
 * state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetCumulativeTotalText(private val cumulativeTotalText: MutableState<String>): (String) -> Unit {
    override fun invoke(it: String) { cumulativeTotalText.value = it }
}
