/*
 * Shows the reporting group title in a row, with an arrow prefix that follows the shared
 * reportingOpen flag.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.ReportingGroupLabel(reportingOpen: MutableState<Boolean>) {
    Text(
        buildString {
            // Reading value here makes the label recompose whenever the flag flips.
            append(if (reportingOpen.value) "⌄ " else "› ")
            append(stringResource(R.string.ftl_reporting_group))
        },
    )
}
