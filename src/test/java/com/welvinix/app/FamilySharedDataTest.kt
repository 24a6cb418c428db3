/*
 * Checks three things about the family's shared data built from a long calendar: it holds at most
 * 500 events, those events are the ones nearest the given day, and they are listed in date order.
 */
package com.welvinix.app

import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import java.time.Instant
import java.time.LocalDate
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FamilySharedDataTest {
    @Test
    fun aLongCalendarPublishesThe500ActivitiesNearestToday() {
        val now = Instant.parse("2025-06-15T10:00:00Z")
        val today = LocalDate.parse("2025-06-15")
        // One activity a day for two years before today and three months after it, oldest first.
        val events = (-730L..90L).map { offset ->
            CalendarEvent(id = "day$offset", kind = CalendarEventKind.FLIGHT, title = "IB$offset", startDate = today.plusDays(offset))
        }
        val published = buildFamilySharedData(events, "MAD", now).getValue("calendar").jsonObject
            .getValue("events").jsonArray.map { it.jsonObject.getValue("date").jsonPrimitive.content }

        // Offsets -730 to 90 make 821 events. The 500 nearest today are the 91 from today to +90
        // and the 409 just before today. So +90 (2025-09-13) stays, and 2024-01-01, 531 days back,
        // is dropped.
        assertEquals(500, published.size)
        assertTrue("2025-09-13" in published)
        assertTrue("2025-06-15" in published)
        assertTrue("2024-01-01" !in published)
        assertEquals(published.sorted(), published)
    }
}
