package com.welvinix.feature.family

/**
 * expiresAt is plain text rather than a date; sharedPeople and receivedPeople share FamilyPerson.
 */
data class FamilyAccessState(
    val isBusy: Boolean = false,
    val displayCode: String? = null,
    val expiresAt: String? = null,
    val inputCode: String = "",
    val sharedPeople: List<FamilyPerson> = emptyList(),
    val receivedPeople: List<FamilyPerson> = emptyList(),
    val failed: Boolean = false,
)
