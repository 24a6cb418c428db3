package com.welvinix.core.domain.logbook

import java.time.Instant
import java.time.LocalDate

/** Minimal chronological evidence needed to create a block-time summary. */
data class LogbookBlockEntry(
    val id: String,
    val operationalDate: LocalDate,
    /** Actual departure when recorded. */
    val actualOff: Instant? = null,
    /** Actual arrival when recorded. */
    val actualOn: Instant? = null,
    /** Scheduled arrival, used to hold back work that has not finished yet. */
    val scheduledOn: Instant? = null,
    val operationType: String? = null,
    val simulator: Boolean = false,
    val updatedAt: Instant = Instant.EPOCH,
    val deleted: Boolean = false,
)
