/*
 * Holds one aircraft configuration's rest facility and whether pilots may use it for extension.
 */
package com.welvinix.core.domain.tools

data class FTLAircraftRestRow(
    val aircraft: String,
    val configuration: String,
    val facility: FTLRestFacility,
    val pilotsMayUseForExtension: Boolean,
)
