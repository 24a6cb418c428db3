/*
 * Parses H:MM or HH:MM text into minutes, for clock times up to 23:59 and durations up to 30:59,
 * and formats minutes back as zero-padded hours and minutes.
 */
package com.welvinix.core.domain.tools

import java.util.Locale

object CrewTimeInput {
    fun clockMinutes(text: String): Int? = parse(text, maxHours = 23)

    fun durationMinutes(text: String): Int? = parse(text, maxHours = 30)

    private fun parse(text: String, maxHours: Int): Int? {
        // Surrounding spaces are trimmed, and any other shape, such as a one-digit minute, gives
        // null.
        val match = Regex("([0-9]{1,2}):([0-9]{2})").matchEntire(text.trim()) ?: return null
        val hours = match.groupValues[1].toInt()
        val minutes = match.groupValues[2].toInt()
        return if (hours in 0..maxHours && minutes in 0..59) hours * 60 + minutes else null
    }

    fun formatMinutes(minutes: Int): String {
        require(minutes >= 0)
        // Hours do not wrap at 24, so 1500 formats as 25:00.
        return "%02d:%02d".format(Locale.ROOT, minutes / 60, minutes % 60)
    }
}
