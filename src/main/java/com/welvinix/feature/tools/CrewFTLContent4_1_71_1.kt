package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Each call replaces discretionCrewConsulted with the passed flag, keeping no previous value.
 */
internal class CrewFTLContent4_1_71_1(private val discretionCrewConsulted: MutableState<Boolean>): (Boolean) ->
    Unit {
    override fun invoke(it: Boolean) { discretionCrewConsulted.value = it }
}
