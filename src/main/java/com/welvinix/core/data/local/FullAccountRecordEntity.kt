/*
 * Immutable value for one account record, carrying its collection, source order, revision,
 * tombstone state with optional deletion time, content hash and optional JSON payload.
 */
package com.welvinix.core.data.local

data class FullAccountRecordEntity(
    val ownerUID: String,
    val recordID: String,
    val collectionKind: String,
    val sourceOrder: Int,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val deletedAt: String?,
    val contentHash: String,
    val provenanceID: String?,
    val payloadJson: String?,
)
