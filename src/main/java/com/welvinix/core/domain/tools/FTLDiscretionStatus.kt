package com.welvinix.core.domain.tools

/**
 * Status of an FTL discretion check.
 */
enum class FTLDiscretionStatus {
    /** Required input is missing. */
    INCOMPLETE,

    /** No discretion is needed. */
    NOT_NEEDED,

    /** Discretion does not apply. */
    NOT_APPLICABLE,

    /** Left to the commander's assessment. */
    COMMANDER_ASSESSMENT_ONLY,
}
