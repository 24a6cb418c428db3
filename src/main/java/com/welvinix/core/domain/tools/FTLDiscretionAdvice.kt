package com.welvinix.core.domain.tools

/**
 * Result of an FTL discretion check.
 *
 * @param status Overall result state.
 * @param observedFDPMinutes Observed FDP in minutes, if known.
 * @param basicLimitMinutes Basic FDP limit in minutes, if known.
 * @param discretionCeilingMinutes Discretion ceiling in minutes, if known.
 * @param reportToOperationsIfUsed Whether a report to operations applies if discretion is used.
 * @param operatorCopyToAuthorityIfUsed Whether the operator copies the report to the authority if discretion is used.
 * @param safetyReportForFatigue Whether a safety report for fatigue applies.
 * @param missingFields Fields that still need a value.
 */
data class FTLDiscretionAdvice(
    val status: FTLDiscretionStatus,
    val observedFDPMinutes: Long?,
    val basicLimitMinutes: Int?,
    val discretionCeilingMinutes: Int?,
    val reportToOperationsIfUsed: Boolean,
    val operatorCopyToAuthorityIfUsed: Boolean,
    val safetyReportForFatigue: Boolean,
    val missingFields: List<String>,
)
