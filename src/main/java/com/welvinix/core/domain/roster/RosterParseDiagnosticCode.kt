/*
 * Lists the structural problem kinds that can be reported for a roster row.
 */
package com.welvinix.core.domain.roster

enum class RosterParseDiagnosticCode {
    INVALID_DATE,
    INVALID_CLOCK,
    INVALID_ROUTE,
    INVALID_INTERVAL,
    DUPLICATE_ROW,
}
