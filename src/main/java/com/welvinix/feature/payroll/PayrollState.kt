/*
 * Immutable state: items, detection under review, busy and failed flags, roster summary.
 */
package com.welvinix.feature.payroll

data class PayrollState(
    val items: List<PayrollItem> = emptyList(),
    val review: PayrollDetection? = null,
    val busy: Boolean = false,
    val failed: Boolean = false,
    val rosterSummary: RosterPayrollSummary? = null,
)
