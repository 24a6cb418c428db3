/*
 * Serializable push unregistration payload carrying only a status and installation identifier,
 * with no platform field.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class PushDeviceUnregistration(
    val status: String,
    val installationId: String,
)
