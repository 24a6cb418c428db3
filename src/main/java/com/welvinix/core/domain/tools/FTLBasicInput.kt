/*
 * Holds the basic duty inputs; since every field is nullable, each one can be absent.
 */
package com.welvinix.core.domain.tools

import java.time.Instant

data class FTLBasicInput(
    val reportUTC: Instant?,
    val lastOnUTC: Instant?,
    val referenceTimeZoneIdentifier: String?,
    val operatedSectors: Int?,
    val acclimatisation: FTLAcclimatisation?
)
