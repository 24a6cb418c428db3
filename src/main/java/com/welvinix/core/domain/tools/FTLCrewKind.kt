/*
 * Distinguishes pilots from cabin crew, the two values this enum allows.
 */
package com.welvinix.core.domain.tools

enum class FTLCrewKind {
    PILOT,
    CABIN_CREW
}
