/*
 * Resets the duty form from a chosen calendar flight, writing each shared state holder in one pass
 * when invoked. The report time, last-on time, reporting airport, route and roster source come
 * from the flight. All other holders go back to fixed defaults or empty text. Because each write
 * goes to Compose state, the composables that read these holders update with the new values.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

import com.welvinix.core.domain.calendar.CalendarEvent

/** Loads the selected roster flight into the form and clears every other input. */
internal class ResetFlightState(
    private val flight: CalendarEvent,
    private val reportText: MutableState<String>,
    private val lastOnText: MutableState<String>,
    private val reportingAirportCode: MutableState<String>,
    private val referenceAirportCode: MutableState<String>,
    private val referenceAirportConfirmed: MutableState<Boolean>,
    private val routeCodes: MutableState<ArrayList<String>>,
    private val sectorsText: MutableState<String>,
    private val onBasis: MutableState<String>,
    private val estimateOn: MutableState<Boolean>,
    private val estimatedOffText: MutableState<String>,
    private val estimatedBlockMinutes: MutableState<String>,
    private val preDuty: MutableState<String>,
    private val reportingOpen: MutableState<Boolean>,
    private val routeOpen: MutableState<Boolean>,
    private val lastOnOpen: MutableState<Boolean>,
    private val acclimatisation: MutableState<String>,
    private val reportDelayState: MutableState<String>,
    private val originalReportText: MutableState<String>,
    private val firstNoticeText: MutableState<String>,
    private val secondNoticeState: MutableState<String>,
    private val firstDelayedReportText: MutableState<String>,
    private val secondNoticeText: MutableState<String>,
    private val suitableLocationState: MutableState<String>,
    private val rosterSource: MutableState<String>,
    private val rosterValuesConfirmed: MutableState<Boolean>,
    private val rosterMenuOpen: MutableState<Boolean>,
): () -> Unit {
    override fun invoke() {
        // A missing instant becomes an empty string rather than null, so the field shows blank
        // instead of stale text.
        reportText.value = flight.reportInstant?.let { utcFormat.format(it) } ?: ""
        lastOnText.value = flight.endInstant?.let { utcFormat.format(it) } ?: ""
        reportingAirportCode.value = flight.originIATA ?: ""
        referenceAirportCode.value = ""
        referenceAirportConfirmed.value = false
        // The route always holds exactly two entries, origin then destination, and a missing code
        // gives an empty entry. A new list replaces the old one rather than editing it.
        routeCodes.value = arrayListOf(flight.originIATA ?: "", flight.destinationIATA ?: "")
        // The defaults assume one sector flown on planned times, with no estimate and no pre-duty.
        sectorsText.value = "1"
        onBasis.value = "planned"
        estimateOn.value = false
        estimatedOffText.value = ""
        estimatedBlockMinutes.value = ""
        preDuty.value = "none"
        // All three sections open, so the loaded values are visible at once.
        reportingOpen.value = true
        routeOpen.value = true
        lastOnOpen.value = true
        // The acclimatisation and delayed-report answers are cleared, so answers from the previous
        // flight don't carry over.
        acclimatisation.value = ""
        reportDelayState.value = ""
        originalReportText.value = ""
        firstNoticeText.value = ""
        secondNoticeState.value = ""
        firstDelayedReportText.value = ""
        secondNoticeText.value = ""
        suitableLocationState.value = ""
        // Uses the same code-or-title fallback as FlightLabel, so the source matches the menu
        // text.
        rosterSource.value = flight.code ?: flight.title
        // Roster values start unconfirmed, and the roster menu closes after a selection.
        rosterValuesConfirmed.value = false
        rosterMenuOpen.value = false
    }
}
