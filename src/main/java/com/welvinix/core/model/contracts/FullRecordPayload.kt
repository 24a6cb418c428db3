/*
 * A serializable record pairing free-form JSON attributes with relationships, each key mapping to
 * a list of strings.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class FullRecordPayload(
    val attributes: JsonObject,
    val relationships: Map<String, List<String>>
)
