/*
 * Holds one rule check outcome; observed and limit minutes default to null when not supplied.
 */
package com.welvinix.core.domain.tools

data class FTLRuleResult(
    val status: FTLRuleStatus,
    val observedMinutes: Long? = null,
    val limitMinutes: Int? = null,
    val missingFields: List<String> = emptyList(),
    val reference: String = "MO-A 7.1.7.1.5 · p. 7-22 · R08 RT07"
)
