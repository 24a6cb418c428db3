/*
 * Renders the text label for one ClearPeriod value by picking a string resource from the period.
 */
package com.welvinix.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Suppress("FunctionName")
class ClearPeriodLabel(private val period: ClearPeriod) {
    @Composable
    fun Content() {
        // Only WEEK gets the week string; any other ClearPeriod value falls back to the month
        // string.
        Text(
            if (period == ClearPeriod.WEEK) stringResource(R.string.calendar_clear_week)
            else stringResource(R.string.calendar_clear_month),
        )
    }
}
