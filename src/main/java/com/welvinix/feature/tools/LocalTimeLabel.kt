/*
 * Shows the airport-local-time option label in a row, with a check mark in front when local time
 * input is on.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.LocalTimeLabel(
    useLocalTimeInput: MutableState<Boolean>
) {
    // The check mark depends only on the flag, and UtcLabel shows it in the opposite case.
    Text((if (useLocalTimeInput.value) "\u2713 " else "") + stringResource(R.string.ftl_airport_local_time))
}
