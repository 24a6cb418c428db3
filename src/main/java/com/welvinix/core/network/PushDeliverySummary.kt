/*
 * Serializable push delivery counts; any count missing from input defaults to zero.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PushDeliverySummary(
    val sent: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val removed: Int = 0
)
