package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The server's acknowledgement of one pushed idempotency key.
 */
@Entity(tableName = "sync_receipts")
data class SyncReceiptEntity(
    @PrimaryKey val idempotencyKey: String,
    val serverRevision: Long,
    val contentHash: String,
    val acknowledgedAt: String,
)
