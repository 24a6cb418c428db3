package com.welvinix.core.model

/** Professional rank of a pilot. */
enum class PilotProfessionalRank {
    /**
     * Declaration order sets ordinals, so CAPTAIN compares before FIRST_OFFICER.
     */
    CAPTAIN,
    FIRST_OFFICER,
}
