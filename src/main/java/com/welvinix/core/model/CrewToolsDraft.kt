package com.welvinix.core.model

import kotlinx.serialization.Serializable

/**
 * The user-editable Crew Tools form.
 */
@Serializable
data class CrewToolsDraft(
    val intervalStart: String = "",
    val intervalEnd: String = "",
    val people: String = "2",
    val available: String = "04:00",
    val gap: String = "0",
    val restStart: String = "00:00",
    val restCrewMode: String = "pilot",
    val cabinGroups: List<Int> = listOf(2, 2),
)
