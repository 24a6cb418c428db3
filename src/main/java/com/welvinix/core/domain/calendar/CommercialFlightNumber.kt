package com.welvinix.core.domain.calendar

/**
 * Normalizes commercial flight numbers, translating known three-letter ICAO
 * airline designators to their two-letter IATA designators.
 */
object CommercialFlightNumber {

    /** Known ICAO -> IATA airline designators. */
    private val carriers = mapOf(
        "IBE" to "IB",
        "AEA" to "UX",
        "VLG" to "VY",
        "RYR" to "FR",
        "EZY" to "U2",
    )
    private val icao = Regex("^([A-Z]{3})([0-9]+)([A-Z]?)$")
    private val iata = Regex("^([A-Z][A-Z0-9]|[0-9][A-Z])([0-9]+)([A-Z]?)$")

    /** Returns null for an unknown carrier or malformed input. */
    fun normalize(raw: String?): String? {
        if (raw == null || raw.length > 64) return null
        // Spaces and hyphens are removed and letters uppercased, so " ryr-0123 " becomes
        // "RYR0123", and later "FR123".
        val compact = raw.filterNot { it.isWhitespace() || it == '-' }.uppercase()
        val match = icao.matchEntire(compact) ?: iata.matchEntire(compact) ?: return null
        // A three-letter designator with no carriers entry makes the whole result null.
        val airline = match.groupValues[1].let { value ->
            if (value.length == 3) carriers[value] ?: return null else value
        }
        val number = match.groupValues[2].trimStart('0')
        // All-zero numbers, and numbers over four digits after zero-stripping, are rejected.
        if (number.isEmpty() || number.length > 4) return null
        return airline + number + match.groupValues[3]
    }
}
