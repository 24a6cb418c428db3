/*
 * Carries a roster preview: the parse result, its merge plan, and the owner, baseline and hash
 * values recorded when it was prepared.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.domain.roster.RosterMergePlan
import com.welvinix.core.domain.roster.RosterParseResult

class PreparedRosterImport internal constructor(
    val parsed: RosterParseResult,
    val plan: RosterMergePlan,
    val alreadyImported: Boolean,
    internal val ownerUID: String,
    internal val baseline: String,
    internal val receiptHash: String,
    internal val fileHash: String,
    internal val fileName: String,
) {
    /**
     * Because && binds tighter than ||, an already-imported file can always be confirmed.
     */
    val canConfirm: Boolean
        get() = alreadyImported || parsed.items.isNotEmpty() &&
            parsed.diagnostics.isEmpty() && !plan.requiresReview
}
