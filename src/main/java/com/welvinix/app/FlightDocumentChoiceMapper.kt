/*
 * Turns a calendar event into an upload choice keyed by the event id, with a label built from the
 * start date and the code, or the title when the code is null.
 */
package com.welvinix.app

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.feature.upload.FlightDocumentChoice

object FlightDocumentChoiceMapper : (CalendarEvent) -> FlightDocumentChoice {
    override fun invoke(event: CalendarEvent): FlightDocumentChoice {
        return FlightDocumentChoice(
            id = event.id,
            label = buildString {
                append(event.startDate)
                append(" · ")
                append(event.code ?: event.title)
                // The route part is added when either airport code is present, and a missing side
                // prints as empty, so an origin of FRA with no destination gives "FRA–".
                if (event.originIATA != null || event.destinationIATA != null) {
                    append(" · ")
                    append(event.originIATA.orEmpty())
                    append("–")
                    append(event.destinationIATA.orEmpty())
                }
            },
        )
    }
}
