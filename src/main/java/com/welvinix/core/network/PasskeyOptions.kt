/*
 * Pairs a requestId with an options payload kept as raw, untyped JSON.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PasskeyOptions(
    val requestId: String,
    val options: JsonObject
)
