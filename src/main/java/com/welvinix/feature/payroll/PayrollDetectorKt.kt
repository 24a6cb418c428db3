/*
 * Groups detections by period, drops those without one, and pairs each period's last prepayroll
 * with its last payslip, highest period first.
 */
@file:JvmName("PayrollDetectorKt")

package com.welvinix.feature.payroll

fun comparePayroll(items: List<PayrollDetection>): List<PayrollComparison> = items
    .filter { it.period != null }
    .groupBy { requireNotNull(it.period) }
    .map { (period, values) ->
        PayrollComparison(
            period,
            values.lastOrNull { it.type == PayrollDocumentType.PREPAYROLL },
            values.lastOrNull { it.type == PayrollDocumentType.PAYSLIP }
        )
    }
    .sortedByDescending { it.period }
