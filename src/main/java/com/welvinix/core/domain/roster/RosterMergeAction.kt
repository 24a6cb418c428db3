/*
 * Pairs an incoming item with its merge decision, reason and replaced record IDs.
 */
package com.welvinix.core.domain.roster

data class RosterMergeAction(
    val incoming: RosterCalendarItem,
    val replacedRecordIDs: Set<String>,
    val decision: RosterMergeDecision,
    val reason: String,
)
