/*
 * Passes one picked payroll file to the model, along with the document type a launcher stored
 * beforehand; a cancelled pick arrives as null and does nothing.
 */
package com.welvinix.app

import android.net.Uri

import androidx.compose.runtime.MutableState

import com.welvinix.feature.payroll.PayrollDocumentType

internal class ChoosePayrollCallback(
    private val activity: MainActivity,
    private val pendingPayrollType: MutableState<PayrollDocumentType>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri == null) {
            return
        }
        activity.model.importPayroll(uri, pendingPayrollType.value)
    }
}
