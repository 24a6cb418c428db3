/*
 * Protection states a roster record can be tagged with, from SCHEDULED to SIGNED.
 */
package com.welvinix.core.domain.roster

enum class RosterRecordProtection {
    SCHEDULED,
    MANUAL,
    ACTUAL,
    VERIFIED,
    SIGNED,
}
