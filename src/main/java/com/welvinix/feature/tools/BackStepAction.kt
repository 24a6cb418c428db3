package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

/**
 * Back handler for the step flow; every other step just decrements, with no lower bound.
 */
internal class BackStepAction(
    private val currentStep: MutableState<Int>,
    private val mode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Cumulative and discretion modes skip step 4, so stepping back from 5 lands on 3
        currentStep.value =
            if (currentStep.value == 5 && mode.value in listOf("cumulative", "discretion")) 3 else currentStep.value - 1
    }
}
