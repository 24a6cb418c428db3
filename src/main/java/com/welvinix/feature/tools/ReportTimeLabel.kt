/*
 * Shows the report time heading, and switches to the new report time string resource only when the
 * delay state is exactly "delayed".
 */
package com.welvinix.feature.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class ReportTimeLabel(
    private val reportDelayState: MutableState<String>
) {
    @Composable
    fun invoke() {
        Text(
            stringResource(if (reportDelayState.value == "delayed") R.string.ftl_new_report_time else R.string.ftl_report_time)
        )
    }
}
