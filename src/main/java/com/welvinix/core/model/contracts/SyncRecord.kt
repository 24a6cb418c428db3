package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncRecord(
    val recordID: String,
    val entityType: String,
    val revision: Long,
    val updatedAt: String,
    val tombstone: Boolean,
    val contentHash: String,
    val deletedAt: String? = null,
    val provenanceID: String? = null,
    val payload: JsonObject? = null,
) {
    /**
     * These checks run on every construction, including JSON decoding, so a record that breaks
     * them can never exist.
     */
    init {
        // Revisions start at 1; zero or negative throws IllegalArgumentException.
        require(revision >= 1)
        // Content hash must be 64 lowercase hex characters
        require(Regex("^[a-f0-9]{64}$").matches(contentHash))
        // A tombstone carries a deletion time and no payload; a live record the reverse
        require(if (tombstone) deletedAt != null && payload == null else deletedAt == null && payload != null)
    }
}
