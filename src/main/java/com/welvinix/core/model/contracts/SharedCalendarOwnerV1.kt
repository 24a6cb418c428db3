/*
 * Serializable owner record, a display name plus base string, nested in SharedCalendarV1.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

@Serializable
data class SharedCalendarOwnerV1(
    val displayName: String,
    val base: String,
)
