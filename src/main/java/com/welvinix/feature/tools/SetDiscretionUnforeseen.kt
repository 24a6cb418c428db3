/*
 * Boolean callback that writes each received value into the shared unforeseen state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionUnforeseen(private val discretionUnforeseen: MutableState<Boolean>): (Boolean) ->
    Unit {
    override fun invoke(it: Boolean) { discretionUnforeseen.value = it }
}
