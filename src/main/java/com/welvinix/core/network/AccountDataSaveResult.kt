/*
 * Serializable record of a save: status, revision, schema version, content hash and timestamp; a
 * missing notification decodes as PushDeliverySummary().
 */
package com.welvinix.core.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountDataSaveResult(
    val status: String,
    val revision: Long,
    val schemaVersion: Int,
    val contentHash: String,
    val updatedAt: String,
    val notification: PushDeliverySummary = PushDeliverySummary(),
)
