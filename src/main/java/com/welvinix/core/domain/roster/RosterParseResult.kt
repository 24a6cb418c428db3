/*
 * Bundles the parser's header metadata, parsed items and per-row diagnostics, and turns them into
 * an IncomingRoster. The revision's fingerprint hashes the items' source record IDs in list order,
 * and the roster's authoritative dates are limited to its coverage period.
 */
package com.welvinix.core.domain.roster

data class RosterParseResult(
    val metadata: RosterDocumentMetadata,
    val items: List<RosterParsedItem>,
    val diagnostics: List<RosterParseDiagnostic>,
) {
    fun incomingRoster(): IncomingRoster {
        // Throws IllegalArgumentException when the header gave no period start or end, so callers
        // must handle that before relying on a roster.
        val start = requireNotNull(metadata.periodStart) {
            "Roster period start is missing"
        }
        val end = requireNotNull(metadata.periodEndInclusive) {
            "Roster period end is missing"
        }
        val revision = RosterRevision(
            sentAt = metadata.sentAt,
            fingerprint = sha256(items.joinToString("|") { it.sourceRecordID }),
            hasDeclaredModifications = metadata.hasModifications,
        )
        val coverage = RosterCoverage(start, end)
        return IncomingRoster(
            revision = revision,
            coverage = coverage,
            authoritativeDates = metadata.modificationDates.ifEmpty { items.flatMap { it.operationalDates }.toSet() }
                .filterTo(linkedSetOf(), coverage::contains),
            items = items.map { it.asCalendarItem(revision) },
        )
    }
}
