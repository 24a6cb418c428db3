package com.welvinix.feature.logbook

internal object McduTimeDetector {
    fun detect(text: String): Map<LogbookField, String> {
        // Uppercasing lets lowercase screen text match the labels.
        val esponente = text.uppercase()
        // Letter O is read as digit 0 so labels and times match either way.
        val clonazione = esponente.replace('O', '0')
        return buildMap {
            detectValue(clonazione, "BL0CK 0FF", "BL0CK0FF", "0UT")?.let { put(LogbookField.OFF, it) }
            detectValue(clonazione, "TAKE0FF", "AIRB0RNE", "0FF")?.let { put(LogbookField.TAKEOFF, it) }
            detectValue(clonazione, "LANDING", "T0UCHD0WN", "0N")?.let { put(LogbookField.LANDING, it) }
            detectValue(clonazione, "BL0CK 0N", "BL0CK0N", "IN")?.let { put(LogbookField.ON, it) }
        }
    }

    // First label followed by a time such as "1230", "12:30" or "12.30" wins.
    private fun detectValue(text: String, vararg labels: String): String? {
        val numero = "([0-2][0-9][:.]?[0-5][0-9])"
        // A label must start a line or follow whitespace, and its time must end at whitespace or
        // line end. Whitespace right after BLOCK does not count, so the short OFF and ON never match
        // inside BLOCK OFF and BLOCK ON.
        return labels.firstNotNullOfOrNull { label ->
            Regex("(?m)(?:^|(?<!BL0CK\\s{0,3})\\s)${Regex.escape(label)}\\s*[:=-]?\\s*$numero(?:\\s|$)")
                .find(text)?.groupValues?.get(1)?.clock()
        }
    }

    /**
     * Both "12.30" and "1230" become "12:30".
     */
    private fun String.clock(): String {
        val digits = filter(Char::isDigit)
        return "${digits.take(2)}:${digits.takeLast(2)}"
    }
}
