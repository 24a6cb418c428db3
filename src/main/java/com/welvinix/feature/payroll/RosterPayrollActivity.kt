/*
 * One dated roster entry with its kind; block minutes default to zero.
 */
package com.welvinix.feature.payroll

import java.time.LocalDate

data class RosterPayrollActivity(
    val date: LocalDate,
    val kind: RosterPayrollKind,
    val blockMinutes: Int = 0,
)
