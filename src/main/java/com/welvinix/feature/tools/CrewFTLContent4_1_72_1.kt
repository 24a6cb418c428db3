package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Each call replaces discretionNoExclusions with the passed flag, keeping no previous value.
 */
internal class CrewFTLContent4_1_72_1(private val discretionNoExclusions: MutableState<Boolean>): (Boolean) -> Unit {
    override fun invoke(it: Boolean) { discretionNoExclusions.value = it }
}
