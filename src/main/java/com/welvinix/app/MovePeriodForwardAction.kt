/*
 * Click handler that moves the shared anchor date one period later, mirroring the backward
 * action's step rules.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Suppress("FunctionName")
class MovePeriodForwardAction(
    private val periodState: MutableState<ClearPeriod>,
    private val anchorState: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        val cur = anchorState.value
        // Non-WEEK periods add a calendar month and clamp the day, so 31 January becomes 28 or 29
        // February.
        anchorState.value = if (periodState.value == ClearPeriod.WEEK) cur.plusWeeks(1) else cur.plusMonths(1)
    }
}
