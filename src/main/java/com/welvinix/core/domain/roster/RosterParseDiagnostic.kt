package com.welvinix.core.domain.roster

/** Structural diagnostic for a roster row. */
data class RosterParseDiagnostic(
    val rowOrdinal: Int,
    val code: RosterParseDiagnosticCode,
)
