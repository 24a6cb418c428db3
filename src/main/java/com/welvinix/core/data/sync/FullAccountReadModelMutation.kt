/*
 * One record change handed to the mutation planner: identity, entity type, deletion flag, payload
 * and optional relationships.
 */
package com.welvinix.core.data.sync

import kotlinx.serialization.json.JsonObject

data class FullAccountReadModelMutation(
    val recordID: String,
    val entityType: String,
    val tombstone: Boolean,
    val payload: JsonObject?,
    val relationships: Map<String, List<String>>? = null,
)
