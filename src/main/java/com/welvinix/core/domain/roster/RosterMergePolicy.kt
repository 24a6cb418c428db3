/*
 * Reconciles the current roster items with an incoming roster and produces a plan that says, for
 * each incoming item, whether to apply it, keep current data, leave it unchanged or send it to
 * review. plan first flags incoming rows that share an ID or overlap one another. It then walks
 * the incoming items in start/ID order against a working map of local items. Each applied item
 * replaces its overlaps in that map, so later candidates are checked against earlier replacements.
 * decide runs its checks in a fixed order, and the first check that matches supplies the reported
 * reason.
 */
package com.welvinix.core.domain.roster

object RosterMergePolicy {

    fun plan(current: List<RosterCalendarItem>, incoming: IncomingRoster): RosterMergePlan {
        // This is the working copy of the timeline that later candidates are tested against, and
        // it becomes the plan's resulting items.
        val localById = current.associateBy { it.recordID }.toMutableMap()
        val actions = mutableListOf<RosterMergeAction>()
        // Sorting makes the output deterministic and lets the overlap sweep compare each item only
        // with the one that ends latest so far.
        val orderedIncoming = incoming.items.sortedWith(
            compareBy<RosterCalendarItem> { it.startUTC }.thenBy { it.recordID }
        )
        val duplicateIncomingIds = incoming.items
            .groupingBy { it.recordID }
            .eachCount()
            .filterValues { it > 1 }
            .keys
            .toMutableSet()
        // This holds the item with the farthest end seen so far. With A 08–12, B 09–10 and C
        // 11–13, C is still compared with A, because A still ends latest after B.
        var farthestIncomingEnd: RosterCalendarItem? = null

        // Incoming rows that overlap one another are handled like duplicate rows.
        for (candidate in orderedIncoming) {
            farthestIncomingEnd?.let { previous ->
                if (intervalsOverlap(previous, candidate)) {
                    duplicateIncomingIds += previous.recordID
                    duplicateIncomingIds += candidate.recordID
                }
            }
            // The comparison is strict, so on equal ends the earlier item stays as the reference.
            if (farthestIncomingEnd == null || candidate.endUTC > farthestIncomingEnd.endUTC) {
                farthestIncomingEnd = candidate
            }
        }

        for (candidate in orderedIncoming) {
            // Overlaps are read from the working map, so they reflect any replacements made by
            // earlier candidates.
            val rawOverlaps = localById.values.filter { intervalsOverlap(it, candidate) }
            val sameRecord = localById[candidate.recordID]
            val action = when {
                candidate.recordID in duplicateIncomingIds ->
                    action(candidate, rawOverlaps, RosterMergeDecision.REVIEW, "conflicting-incoming-rows")
                // The same ID exists locally at a time that does not overlap the candidate, so the
                // row cannot be treated as an in-place update.
                sameRecord != null && !intervalsOverlap(sameRecord, candidate) ->
                    action(
                        candidate = candidate,
                        overlaps = listOf(sameRecord),
                        decision = RosterMergeDecision.REVIEW,
                        reason = "record-identity-conflict",
                    )
                else -> decide(candidate, rawOverlaps, incoming)
            }

            if (action.decision == RosterMergeDecision.APPLY_INCOMING) {
                val intersectsUnresolved = localById.values.any { item ->
                    item.recordID !in action.replacedRecordIDs && intervalsOverlap(item, candidate)
                }
                if (intersectsUnresolved) {
                    actions += action.copy(
                        decision = RosterMergeDecision.REVIEW,
                        reason = "unresolved-timeline-overlap",
                    )
                    continue
                }
                // The replaced items are removed before the candidate goes in, and the candidate
                // is stamped with the incoming revision, so an overlapping later candidate
                // compares against this revision.
                action.replacedRecordIDs.forEach(localById::remove)
                localById[candidate.recordID] = candidate.copy(sourceRevision = incoming.revision)
            }

            actions += action
        }

        return RosterMergePlan(
            resultingItems = localById.values.sortedWith(
                compareBy<RosterCalendarItem> { it.startUTC }.thenBy { it.recordID },
            ),
            actions = actions,
        )
    }

    /**
     * Intervals are half-open, so 08–10 and 10–12 touch without overlapping.
     */
    fun intervalsOverlap(first: RosterCalendarItem, second: RosterCalendarItem): Boolean =
        first.startUTC < second.endUTC && second.startUTC < first.endUTC

    private fun decide(
        candidate: RosterCalendarItem,
        overlaps: List<RosterCalendarItem>,
        incoming: IncomingRoster,
    ): RosterMergeAction {
        if (!candidate.isRecognized) {
            return action(candidate, overlaps, RosterMergeDecision.REVIEW, "unknown-activity")
        }

        if (overlaps.isEmpty()) {
            return action(candidate, overlaps, RosterMergeDecision.APPLY_INCOMING, "empty-period")
        }

        // Content counts as identical only when exactly one item overlaps; two or more overlaps
        // never match.
        val identical = overlaps.singleOrNull()?.let { existing ->
            existing.contentFingerprint == candidate.contentFingerprint &&
                existing.startUTC == candidate.startUTC &&
                existing.endUTC == candidate.endUTC
        } == true
        if (identical) {
            return action(candidate, overlaps, RosterMergeDecision.UNCHANGED, "identical-content")
        }

        // Any overlap whose protection is not SCHEDULED blocks automatic replacement.
        if (overlaps.any { it.protection != RosterRecordProtection.SCHEDULED }) {
            return action(candidate, overlaps, RosterMergeDecision.REVIEW, "protected-current-data")
        }

        // When authoritativeDates is empty this check is skipped; otherwise at least one date from
        // the candidate or its overlaps must be declared.
        val declaredDates = candidate.operationalDates + overlaps.flatMap { it.operationalDates }
        if (incoming.authoritativeDates.isNotEmpty() &&
            declaredDates.none { it in incoming.authoritativeDates }
        ) {
            return action(candidate, overlaps, RosterMergeDecision.KEEP_CURRENT, "outside-declared-modifications")
        }

        // This detects an existing item with a date outside coverage that the candidate does not
        // carry. With existing {1,2}, coverage {1} and candidate {1}, applying would drop date 2.
        val partialHasSilentDeletion = overlaps.any { existing ->
            existing.operationalDates.all { it in incoming.coverage } == false &&
                existing.operationalDates
                    .filterNot { it in incoming.coverage }
                    .any { it !in candidate.operationalDates }
        }
        if (partialHasSilentDeletion) {
            return action(
                candidate = candidate,
                overlaps = overlaps,
                decision = RosterMergeDecision.KEEP_CURRENT,
                reason = "partial-document-cannot-truncate-span",
            )
        }

        // The checks below are ordered, so a single older source outranks any unknown or
        // same-revision relation.
        val relations = overlaps.map { existing -> compare(existing.sourceRevision, incoming.revision) }
        return when {
            relations.any { it == RevisionRelation.INCOMING_OLDER } ->
                action(candidate, overlaps, RosterMergeDecision.KEEP_CURRENT, "older-source")
            relations.any { it == RevisionRelation.UNKNOWN } ->
                action(candidate, overlaps, RosterMergeDecision.REVIEW, "unknown-source-order")
            // A same-revision overlap is applied only when the incoming revision declares
            // modifications.
            relations.any { it == RevisionRelation.SAME } &&
                !incoming.revision.hasDeclaredModifications ->
                action(candidate, overlaps, RosterMergeDecision.REVIEW, "same-revision-different-content")
            else -> action(candidate, overlaps, RosterMergeDecision.APPLY_INCOMING, "newer-authoritative-item")
        }
    }

    /**
     * replacedRecordIDs keeps overlap order and is filled whatever the decision; plan only removes
     * those IDs for APPLY_INCOMING.
     */
    private fun action(
        candidate: RosterCalendarItem,
        overlaps: List<RosterCalendarItem>,
        decision: RosterMergeDecision,
        reason: String,
    ): RosterMergeAction = RosterMergeAction(
        candidate,
        replacedRecordIDs = overlaps.mapTo(linkedSetOf()) { it.recordID },
        decision = decision,
        reason = reason,
    )

    /**
     * A missing revision or a missing sentAt on either side yields UNKNOWN rather than a guessed
     * order.
     */
    private fun compare(current: RosterRevision?, incoming: RosterRevision): RevisionRelation {
        val currentSentAt = current?.sentAt ?: return RevisionRelation.UNKNOWN
        val incomingSentAt = incoming.sentAt ?: return RevisionRelation.UNKNOWN
        return when {
            incomingSentAt > currentSentAt -> RevisionRelation.INCOMING_NEWER
            incomingSentAt < currentSentAt -> RevisionRelation.INCOMING_OLDER
            else -> RevisionRelation.SAME
        }
    }

    private enum class RevisionRelation {
        INCOMING_NEWER,
        INCOMING_OLDER,
        SAME,
        UNKNOWN,
    }
}
