package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Each call replaces cumulativeComplete with the passed flag, keeping no previous value.
 */
internal class CrewFTLContent4_1_79_1(private val cumulativeComplete: MutableState<Boolean>): (Boolean) ->
    Unit {
    override fun invoke(it: Boolean) { cumulativeComplete.value = it }
}
