package com.welvinix.core.model

/**
 * User-entered airport value, trimmed and upper-cased, and resolved to an
 * airport identity when available. [isMalformed] flags non-empty input that
 * is not three or four letters.
 */
data class AirportInput(
    val raw: String,
    val identities: Map<String, AirportIdentity> = emptyMap(),
) {
    val code: String = raw.trim().uppercase()

    /**
     * Empty input counts as not malformed and is only looked up.
     */
    val isMalformed: Boolean = code.isNotEmpty() && !Regex("[A-Z]{3,4}").matches(code)
    val airport: AirportIdentity? = if (isMalformed) null else identities[code]
    /**
     * A resolved airport is always reported by its IATA code.
     */
    val canonicalCode: String = airport?.iata ?: code
}
