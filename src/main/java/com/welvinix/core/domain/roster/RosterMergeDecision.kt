/*
 * Lists the four outcomes that a merge action can carry.
 */
package com.welvinix.core.domain.roster

enum class RosterMergeDecision {
    APPLY_INCOMING,
    KEEP_CURRENT,
    REVIEW,
    UNCHANGED,
}
