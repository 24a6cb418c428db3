/*
 * Decoded reply to a family calendar update, with its status, timestamp and push delivery summary.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

/**
 * The status and updatedAt fields must be present; a missing updated becomes 0, and a missing
 * notification becomes a default-constructed summary.
 */
@Serializable
data class FamilyCalendarUpdate(
    val status: String,
    val updated: Int = 0,
    val updatedAt: String,
    val notification: PushDeliverySummary = PushDeliverySummary(),
)
