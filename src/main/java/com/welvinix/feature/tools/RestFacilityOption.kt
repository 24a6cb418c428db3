/*
 * Draws one rest facility choice as localized text, marked as selected when restFacility holds
 * exactly this option's value string.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

/**
 * Selection uses exact, case-sensitive string equality with the value that SetRestFacilityOption
 * writes.
 */
@Composable
internal fun RowScope.RestFacilityOption(
    value: String,
    labelRes: Int,
    restFacility: MutableState<String>,
) {
    // The selected facility is marked with a check mark
    Text((if (restFacility.value == value) "✓ " else "") + stringResource(labelRes))
}
