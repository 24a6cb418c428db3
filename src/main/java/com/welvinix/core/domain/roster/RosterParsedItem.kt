/*
 * Holds one parsed roster row: UTC start and end, the local dates it spans, station codes, code,
 * detail and crew. It converts into a calendar item tied to the revision it came from.
 */
package com.welvinix.core.domain.roster

import java.time.Instant
import java.time.LocalDate

data class RosterParsedItem(
    val sourceRecordID: String,
    val kind: RosterParsedKind,
    val semantic: RosterActivitySemantic,
    val startUTC: Instant,
    val endUTC: Instant,
    val operationalDates: Set<LocalDate>,
    val code: String,
    val title: String,
    val detail: String,
    val departureIATA: String,
    val arrivalIATA: String,
    val flightFunction: String? = null,
    val crew: List<String> = emptyList(),
) {
    fun asCalendarItem(sourceRevision: RosterRevision): RosterCalendarItem = RosterCalendarItem(
        recordID = sourceRecordID,
        startUTC = startUTC,
        endUTC = endUTC,
        operationalDates = operationalDates,
        code = code.ifBlank { null },
        contentFingerprint = contentFingerprint(),
        sourceRevision = sourceRevision,
    )

    /**
     * Changes when the kind, semantic, times, code, route, function, crew or detail change, while
     * the record ID can stay the same. Title and operational dates are not hashed, and crew order
     * matters.
     */
    private fun contentFingerprint(): String = sha256(
        listOf(
            kind.name,
            semantic.name,
            startUTC.toString(),
            endUTC.toString(),
            code,
            departureIATA,
            arrivalIATA,
            flightFunction.orEmpty(),
            crew.joinToString("/"),
            detail,
        ).joinToString("|"),
    )
}
