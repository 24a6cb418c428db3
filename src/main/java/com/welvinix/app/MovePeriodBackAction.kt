/*
 * Click handler that moves the shared anchor date one period earlier, with the step size taken
 * from the current period state.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import java.time.LocalDate

@Suppress("FunctionName")
class MovePeriodBackAction(
    private val periodState: MutableState<ClearPeriod>,
    private val anchorState: MutableState<LocalDate>,
) : () -> Unit {
    override fun invoke() {
        val cur = anchorState.value
        // WEEK steps back seven days, and any other period steps back a calendar month.
        anchorState.value = if (periodState.value == ClearPeriod.WEEK) cur.minusWeeks(1) else cur.minusMonths(1)
    }
}
