/*
 * Renders a payroll section heading in titleMedium, so every section heading matches.
 */
package com.welvinix.feature.payroll

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun PayrollSectionTitle(text: String) {
    Text(text, style = MaterialTheme.typography.titleMedium)
}
