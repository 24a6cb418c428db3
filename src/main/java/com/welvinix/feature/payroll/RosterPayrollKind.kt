package com.welvinix.feature.payroll

/**
 * The calculator ignores OTHER.
 */
enum class RosterPayrollKind { OPERATED_FLIGHT, POSITIONING, IMAGINARIA, RESERVE, OTHER }
