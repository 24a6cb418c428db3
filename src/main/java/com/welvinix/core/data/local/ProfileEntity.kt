/*
 * Plain data class, with no Room annotations, holding one record's revision, tombstone state,
 * content hash and optional JSON payload.
 */
package com.welvinix.core.data.local

data class ProfileEntity(
    val recordID: String,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val deletedAt: String?,
    val contentHash: String,
    val payloadJson: String?,
)
