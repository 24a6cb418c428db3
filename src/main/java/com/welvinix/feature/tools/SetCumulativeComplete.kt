/*
 * Boolean callback that stores each received value in the shared cumulative-complete state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetCumulativeComplete(private val cumulativeComplete: MutableState<Boolean>): (Boolean) ->
    Unit {
    override fun invoke(it: Boolean) { cumulativeComplete.value = it }
}
