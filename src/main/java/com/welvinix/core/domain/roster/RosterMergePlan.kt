/*
 * Bundles the items left after a merge with the per-item actions behind them.
 */
package com.welvinix.core.domain.roster

data class RosterMergePlan(
    val resultingItems: List<RosterCalendarItem>,
    val actions: List<RosterMergeAction>,
) {
    /**
     * True if any action is REVIEW; an empty action list gives false.
     */
    val requiresReview: Boolean
        get() = actions.any { it.decision == RosterMergeDecision.REVIEW }

    /**
     * Only APPLY_INCOMING counts as a change, so a plan made solely of REVIEW actions reports no
     * change.
     */
    val hasEffectiveChange: Boolean
        get() = actions.any { it.decision == RosterMergeDecision.APPLY_INCOMING }
}
