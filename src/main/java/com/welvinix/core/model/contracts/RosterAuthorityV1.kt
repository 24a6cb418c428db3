/*
 * Roster authority whose constructor throws IllegalArgumentException unless kind, dates and
 * deletion flag pass the checks below.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class RosterAuthorityV1(
    val kind: String,
    val authoritativeDates: List<String>,
    val allowsImplicitDeletion: Boolean
) {
    init {
        require(kind == "full-schedule" || kind == "modifications-only")
        require(authoritativeDates.isNotEmpty() && authoritativeDates.distinct().size == authoritativeDates.size)
        // So every constructed instance has this flag false.
        require(!allowsImplicitDeletion)
    }
}
