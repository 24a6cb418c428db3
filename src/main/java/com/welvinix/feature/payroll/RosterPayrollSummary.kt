package com.welvinix.feature.payroll

import java.time.YearMonth

/** Monthly roster totals used for payroll. */
data class RosterPayrollSummary(
    val month: YearMonth,
    val operatedBlockMinutes:      Int,
    val positioningBlockMinutes:   Int,
    val positioningCreditedSeconds: Int,
    val plannedImaginarias:        Int,
    val unpaidReserves:            Int,
)
