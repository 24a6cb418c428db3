/*
 * Serializable push registration payload; callers may omit platform, which then defaults to
 * "android".
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PushDeviceRegistration(
    val status: String,
    val platform: String = "android",
    val installationId: String,
)
