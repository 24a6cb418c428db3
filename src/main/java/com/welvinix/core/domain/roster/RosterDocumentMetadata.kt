/*
 * Holds data describing a roster document: send time, covered date range, modification flag and
 * dates, and crew name, category and base.
 */
package com.welvinix.core.domain.roster

import java.time.Instant
import java.time.LocalDate

data class RosterDocumentMetadata(
    val sentAt: Instant?,
    val periodStart: LocalDate?,
    val periodEndInclusive: LocalDate?,
    val hasModifications: Boolean,
    val modificationDates: Set<LocalDate>,
    val crewName: String?,
    val category: String?,
    val baseIATA: String?,
)
