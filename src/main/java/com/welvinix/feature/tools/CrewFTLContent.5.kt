package com.welvinix.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.welvinix.core.domain.tools.FTLCumulativeWindow

/**
 * This when has no else branch, so adding a window to the enum fails to compile until it gets a
 * label here.
 */
private fun cumulativeWindowLabel(window: FTLCumulativeWindow): Int = when (window) {
    FTLCumulativeWindow.FLIGHT_28_DAYS -> R.string.ftl_flight_28_days
    FTLCumulativeWindow.FLIGHT_ANNUAL -> R.string.ftl_flight_annual
    FTLCumulativeWindow.FLIGHT_12_MONTHS -> R.string.ftl_flight_12_months
    FTLCumulativeWindow.DUTY_7_DAYS -> R.string.ftl_duty_7_days
    FTLCumulativeWindow.DUTY_14_DAYS -> R.string.ftl_duty_14_days
    FTLCumulativeWindow.DUTY_28_DAYS -> R.string.ftl_duty_28_days
    FTLCumulativeWindow.DUTY_ANNUAL -> R.string.ftl_duty_annual
}

/**
 * Hours are not wrapped at 24, so long totals stay readable: 125 gives "02:05" and 1530 gives
 * "25:30".
 */
private fun formatDuration(minutes: Long): String =
    "%02d:%02d".format(minutes / 60, minutes % 60)

@Composable
private fun FTLConfirmation(label: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        // The weight lets a long label wrap instead of pushing the switch off the row.
        Text(stringResource(label), modifier = Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

@Composable
private fun FTLTriState(label: Int, selected: String, onChange: (String) -> Unit) {
    Text(stringResource(label), fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
        listOf("unknown" to R.string.ftl_answer_unknown, "no" to R.string.ftl_answer_no, "yes" to R.string.ftl_answer_yes)
            .forEach { (value, title) ->
                TextButton(onClick = { onChange(value) }) {
                    // A selected value that matches none of the three options leaves every button
                    // unmarked.
                    Text((if (selected == value) "✓ " else "") + stringResource(title))
                }
            }
    }
}
