/*
 * Boolean callback that writes each received value into the shared outside-no-reserve state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionOutsideNoReserve(private val discretionOutsideNoReserve: MutableState<Boolean>): (Boolean) ->
    Unit {
    override fun invoke(it: Boolean) { discretionOutsideNoReserve.value = it }
}
