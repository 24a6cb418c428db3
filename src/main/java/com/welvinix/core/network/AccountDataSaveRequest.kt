/*
 * Bundles a save request: an encrypted JSON payload, its hash, the expected revision and a reason.
 */
package com.welvinix.core.network

import kotlinx.serialization.json.JsonObject

/**
 * notify is true unless the caller passes false.
 */
data class AccountDataSaveRequest(
    val requestId: String,
    val expectedRevision: Long,
    val contentHash: String,
    val encryptedData: JsonObject,
    val reason: String,
    val sourceInstallationId: String,
    val notify: Boolean = true
)
