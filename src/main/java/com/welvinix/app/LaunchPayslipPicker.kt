/*
 * Opens the single-file picker for PDFs and images after marking the pending payroll type as a
 * payslip.
 */
package com.welvinix.app

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

import com.welvinix.feature.payroll.PayrollDocumentType

internal class LaunchPayslipPicker(
    private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val pendingPayrollType: MutableState<PayrollDocumentType>,
) : () -> Unit {
    override fun invoke() {
        // Set before launching because the pick callback takes the import type from this state,
        // not from the picked file.
        pendingPayrollType.value = PayrollDocumentType.PAYSLIP
        launcher.launch(arrayOf("application/pdf", "image/*"))
    }
}
