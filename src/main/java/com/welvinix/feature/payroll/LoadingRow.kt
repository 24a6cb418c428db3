/*
 * Shows an indeterminate progress ring, 20 dp with a 2 dp stroke, vertically centred beside a
 * label and 12 dp from it.
 */
package com.welvinix.feature.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A small spinner beside the text of the work in progress.
@Composable
internal fun LoadingRow(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // No progress value is given, so the ring spins for as long as the row stays in
        // composition.
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Text(text)
    }
}
