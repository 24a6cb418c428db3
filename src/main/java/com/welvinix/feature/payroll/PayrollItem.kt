/*
 * Pairs a string id with one payroll detection result.
 */
package com.welvinix.feature.payroll

data class PayrollItem(val id: String, val detection: PayrollDetection)
