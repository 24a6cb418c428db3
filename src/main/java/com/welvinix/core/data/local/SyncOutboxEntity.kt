/*
 * Room outbox row for a queued mutation, keyed by idempotencyKey. A new row starts in the pending
 * state with zero attempts, no retry time and no error code.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "sync_outbox")
data class SyncOutboxEntity(
    @PrimaryKey val idempotencyKey: String,
    val operation: String,
    val recordID: String,
    val entityType: String,
    val baseRevision: Long,
    val recordJson: String,
    val contentHash: String,
    val createdAt: String,
    val state: String = "pending",
    val attemptCount: Int = 0,
    val nextAttemptAt: String? = null,
    val lastErrorCode: String? = null,
)
