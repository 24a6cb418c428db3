/*
 * Activity categories returned by the catalog; UNKNOWN means no rule matched.
 */
package com.welvinix.core.domain.roster

enum class RosterActivitySemantic {
    FLIGHT,
    STANDBY,
    RESERVE,
    GROUND_TRANSPORT,
    HOTEL,
    OFF,
    SIMULATOR,
    TRAINING,
    ABSENCE,
    ADMINISTRATIVE,
    UNKNOWN
}
