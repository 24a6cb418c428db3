/*
 * Serializable payload pairing a year and month with a list of shared calendar events.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SharedCalendarBodyV1(
    val year: Int,
    val month: Int,
    val events: List<SharedCalendarEventV1>
)
