/*
 * One roster entry with a UTC span, operational dates and an optional code; construction rejects
 * blank IDs or fingerprints, empty date sets and non-positive durations.
 */
package com.welvinix.core.domain.roster

import java.time.Instant
import java.time.LocalDate

data class RosterCalendarItem(
    val recordID: String,
    val startUTC: Instant,
    val endUTC: Instant,
    val operationalDates: Set<LocalDate>,
    val code: String?,
    val contentFingerprint: String,
    val sourceRevision: RosterRevision?,
    val protection: RosterRecordProtection = RosterRecordProtection.SCHEDULED
) {
    init {
        require(recordID.isNotBlank())
        require(startUTC < endUTC)
        require(operationalDates.isNotEmpty())
        require(contentFingerprint.isNotBlank())
    }

    /**
     * False when code is null or the catalog classifies it as UNKNOWN.
     */
    val isRecognized: Boolean
        get() = code != null && RosterActivityCatalog.isKnownCode(code)
}
