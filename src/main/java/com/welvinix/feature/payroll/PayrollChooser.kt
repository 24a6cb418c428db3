/*
 * Offers the two payroll document kinds as stacked full-width buttons: payslip filled, prepayroll
 * outlined. Each passes its tap to the matching callback and holds no state of its own.
 */
package com.welvinix.feature.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// One button per document type; both wait while a document is being read.
@Composable
internal fun PayrollChooser(loading: Boolean, onPayslip: () -> Unit, onPrepayroll: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Both buttons read the same loading flag, so while it is true neither callback can be
        // fired from here.
        Button(onClick = onPayslip, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.payroll_add_payslip))
        }
        OutlinedButton(onClick = onPrepayroll, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.payroll_add_prepayroll))
        }
    }
}
