/*
 * Builds the body of a dropdown menu that lists roster flights, one item per flight. Each item
 * shows its flight through FlightLabel and, when clicked, runs a ResetFlightState built from that
 * flight and this class's state holders. The class only keeps references to those holders and
 * writes none of them itself, so the form state lives with whoever creates and reads it. The
 * constructor arguments are passed on to ResetFlightState in the same order, so a new form field
 * has to be added in both classes.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.welvinix.core.domain.calendar.CalendarEvent

/**
 * Each MutableState here is shared with the form, so a click writes straight into the values the
 * form reads.
 */
internal class FlightMenuItems(
    private val flights: List<CalendarEvent>,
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
): @Composable (ColumnScope) -> Unit {
    // Runs inside the menu's ColumnScope, so each DropdownMenuItem lands in the menu column.
    @Composable
    override fun invoke(receiver: ColumnScope) {
        // Items appear in list order, and an empty list emits no items at all.
        for (flight in flights) {
            // A new ResetFlightState is made for each item on each recomposition and captures only
            // that item's flight.
            DropdownMenuItem(
                text = { FlightLabel(flight).invoke() },
                onClick = ResetFlightState(
                    flight,
                    reportText,
                    lastOnText,
                    reportingAirportCode,
                    referenceAirportCode,
                    referenceAirportConfirmed,
                    routeCodes,
                    sectorsText,
                    onBasis,
                    estimateOn,
                    estimatedOffText,
                    estimatedBlockMinutes,
                    preDuty,
                    reportingOpen,
                    routeOpen,
                    lastOnOpen,
                    acclimatisation,
                    reportDelayState,
                    originalReportText,
                    firstNoticeText,
                    secondNoticeState,
                    firstDelayedReportText,
                    secondNoticeText,
                    suitableLocationState,
                    rosterSource,
                    rosterValuesConfirmed,
                    rosterMenuOpen
                ),
            )
        }
    }
}
