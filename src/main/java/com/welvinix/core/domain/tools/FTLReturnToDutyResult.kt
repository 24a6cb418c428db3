/*
 * Carries a return-to-duty outcome: a status, optional computed values, and lists of missing input
 * fields and applied rules.
 */
package com.welvinix.core.domain.tools

import java.time.Instant

data class FTLReturnToDutyResult(
    val status: FTLReturnStatus,
    val earliestReportUTC: Instant? = null,
    val minimumRestMinutes: Int? = null,
    val requiredLocalNights: Int? = null,
    val missingFields: List<String> = emptyList(),
    val appliedRules: List<String> = emptyList(),
    val reference: String = "MO-A 7.1.9 · pp. 7-34–7-36 · R08 RT07"
)
