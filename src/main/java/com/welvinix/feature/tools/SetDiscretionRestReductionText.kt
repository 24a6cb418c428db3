/*
 * String callback that stores each received text unchanged in the shared rest-reduction state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionRestReductionText(private val discretionRestReductionText: MutableState<String>): (String) ->
    Unit {
    override fun invoke(it: String) { discretionRestReductionText.value = it }
}
