package com.welvinix.feature.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// The detected figures to correct, with cancel and save under them. Save passes no detection, so
// the caller saves the one it last stored from onConfirm.
@Composable
internal fun ReviewCard(
    detection: PayrollDetection,
    onConfirm: (PayrollDetection) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        PayrollReviewCard(detection, onConfirm)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onCancel) { Text(stringResource(R.string.payroll_cancel)) }
            Button(onClick = onSave) { Text(stringResource(R.string.payroll_save)) }
        }
    }
}
