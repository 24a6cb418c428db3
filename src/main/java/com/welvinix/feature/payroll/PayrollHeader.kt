/*
 * Shows the fixed payroll title above a subtitle chosen by the caller, drawn in the muted
 * onSurfaceVariant colour, 4 dp apart.
 */
package com.welvinix.feature.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Screen title with a short explanation under it.
@Composable
internal fun PayrollHeader(subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(R.string.payroll_title), style = MaterialTheme.typography.headlineSmall)
        // The subtitle comes in as a parameter rather than a resource, so each caller sets the
        // explanation for its own state.
        Text(
            subtitle,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
