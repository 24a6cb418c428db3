/*
 * Checks how FTL form date-time text converts between UTC and airport-local time, with Madrid as
 * the airport. The tests cover parsing text to an Instant, rewriting text from one clock to the
 * other, and picking the earlier or later hour when autumn clocks repeat one. Bad text or zones
 * must give no instant, and the reference grid must show NA for missing values.
 */
package com.welvinix.feature.tools

import com.welvinix.core.domain.tools.CrewFTLClock
import com.welvinix.core.domain.tools.FTLLocalResolution
import com.welvinix.core.domain.tools.FTLNumericTableRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.Instant
import java.time.LocalDateTime

// UTC and airport-local date-time text of the FTL form (Madrid: UTC+2 in summer, clocks change on
// 30 March and 26 October 2025).
class FTLClockTextTest {
    private val madrid = "Europe/Madrid"

    @Test
    fun localTextResolvesInTheAirportZone() {
        // In summer Madrid is UTC+2, so with the true flag 08:00 is read as local time and gives
        // 06:00Z. With false the same text is taken as UTC as it stands.
        assertEquals(Instant.parse("2025-07-01T06:00:00Z"), parseFTLInput("2025-07-01 08:00", true, madrid, ""))
        assertEquals(Instant.parse("2025-07-01T08:00:00Z"), parseFTLInput("2025-07-01 08:00", false, madrid, ""))
        assertEquals("2025-07-01 08:00", convertFTLClockText("2025-07-01 06:00", false, true, madrid, ""))
        assertEquals("2025-07-01 06:00", convertFTLClockText("2025-07-01 08:00", true, false, madrid, ""))
    }

    @Test
    fun clockChangesNeedAFoldOrHaveNoInstant() {
        // On 30 March Madrid clocks jump from 02:00 to 03:00, so 02:30 never happens there and
        // resolves to Nonexistent.
        assertEquals(FTLLocalResolution.Nonexistent, CrewFTLClock.resolve(LocalDateTime.parse("2025-03-30T02:30"), madrid))
        assertNull(parseFTLInput("2025-03-30 02:30", true, madrid, ""))
        // On 26 October 02:30 happens twice, at 00:30Z under UTC+2 and at 01:30Z under UTC+1. An
        // empty fold leaves it unresolved, while "earlier" or "later" picks one of the two.
        assertNull(parseFTLInput("2025-10-26 02:30", true, madrid, ""))
        assertEquals(Instant.parse("2025-10-26T00:30:00Z"), parseFTLInput("2025-10-26 02:30", true, madrid, "earlier"))
        assertEquals(Instant.parse("2025-10-26T01:30:00Z"), parseFTLInput("2025-10-26 02:30", true, madrid, "later"))
        // foldForFTLInstant gives back the fold that reproduces an instant. It gives empty text
        // for an instant outside a repeated hour.
        assertEquals("later", foldForFTLInstant(Instant.parse("2025-10-26T01:30:00Z"), madrid))
        assertEquals("", foldForFTLInstant(Instant.parse("2025-07-01T06:00:00Z"), madrid))
    }

    @Test
    fun badTextOrZoneGivesNoInstant() {
        // An unknown zone id comes back as InvalidInput instead of an exception.
        assertEquals(FTLLocalResolution.InvalidInput, CrewFTLClock.resolve(LocalDateTime.parse("2025-07-01T08:00"), "Mars/Base"))
        assertNull(parseFTLInput("2025-07-01 08:00", true, null, ""))
        assertNull(parseFTLInput("01/07/2025 08:00", false, null, ""))
        // With no zone the conversion yields empty text, while blank input comes back unchanged.
        assertEquals("", convertFTLClockText("2025-07-01 06:00", false, true, null, ""))
        assertEquals(" ", convertFTLClockText(" ", false, true, madrid, ""))
    }

    @Test
    fun referenceCellsShowNaForMissingValues() {
        val row = FTLNumericTableRow("06:00–06:14", listOf(545, null))
        // The label passes through unchanged. 545 minutes is 9 × 60 + 5, so it shows as 09:05 in
        // duration form and as 545 in minute form, and a null value shows as NA in both.
        assertEquals(listOf("06:00–06:14", "09:05", "NA"), FTLReferenceGridRows.duration(row))
        assertEquals(listOf("06:00–06:14", "545", "NA"), FTLReferenceGridRows.minutes(row))
    }
}
