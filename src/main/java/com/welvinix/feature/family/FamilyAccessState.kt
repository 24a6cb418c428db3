package com.welvinix.feature.family

/**
 * expiresAt is plain text rather than a date; people and calendars share FamilyPerson.
 */
data class FamilyAccessState(
    val busy: Boolean = false,
    val displayCode: String? = null,
    val expiresAt: String? = null,
    val inputCode: String = "",
    val people: List<FamilyPerson> = emptyList(),
    val calendars: List<FamilyPerson> = emptyList(),
    val error: Boolean = false,
)
