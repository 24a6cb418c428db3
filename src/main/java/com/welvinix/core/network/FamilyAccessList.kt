/*
 * Decodes a family access payload into raw pending JSON entries and two typed grant lists.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every list defaults to empty, so a payload that omits a key still decodes.
 */
@Serializable
data class FamilyAccessList(
    val pending: List<JsonObject> = emptyList(),
    val grants: List<FamilyGrant> = emptyList(),
    val received: List<FamilyGrant> = emptyList(),
)
