/*
 * Composable that renders one roster flight as a single text line for the flight picker menu.
 */
package com.welvinix.feature.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.welvinix.core.domain.calendar.CalendarEvent

internal class FlightLabel(private val flight: CalendarEvent): @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Missing fields fall back: no code shows the title, and a missing airport shows a dash,
        // so the line keeps the same date · name · route shape.
        Text(
            text = flight.startDate.toString() +
                    " · " +
                    (flight.code ?: flight.title) +
                    " · " +
                    (flight.originIATA ?: "—") +
                    "–" +
                    (flight.destinationIATA ?: "—"),
        )
    }
}
