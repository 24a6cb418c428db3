/*
 * Boolean callback that copies each received value into the shared crew-consulted state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetDiscretionCrewConsulted(private val discretionCrewConsulted: MutableState<Boolean>): (Boolean) ->
    Unit {
    override fun invoke(it: Boolean) { discretionCrewConsulted.value = it }
}
