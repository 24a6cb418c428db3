/*
 * Lists the possible outcomes of a single rule check.
 */
package com.welvinix.core.domain.tools

enum class FTLRuleStatus {
    WITHIN_CALCULATED_LIMIT,
    EXCEEDS_CALCULATED_LIMIT,
    MISSING_DATA,
    NOT_EVALUATED
}
