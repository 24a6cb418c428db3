/*
 * Holds one account-data record that kotlinx.serialization can encode and decode.
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * encryptedData defaults to null, so input that lacks that key still decodes.
 */
@Serializable
data class AccountDataEnvelope(
    val status: String,
    val revision: Long,
    val schemaVersion: Int,
    val contentHash: String,
    val encryptedData: JsonObject? = null,
    val updatedAt: String
)
