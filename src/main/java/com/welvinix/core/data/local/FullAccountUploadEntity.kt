/*
 * Room table row for one full-account upload request, keyed by requestID, holding snapshot
 * identity, expected revision, hashes, chunk and byte counts, a state text and retry bookkeeping.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only lastAttemptAt and lastErrorCode may be null; state and the timestamps are plain strings.
 */
@Entity(tableName = "full_account_uploads")
data class FullAccountUploadEntity(
    @PrimaryKey val requestID: String,
    val ownerUID: String,
    val snapshotID: String,
    val syncEpoch: String,
    val expectedRevision: Long,
    val contentHash: String,
    val chunkManifestHash: String,
    val chunkCount: Int,
    val ciphertextByteCount: Long,
    val sourceInstallationID: String,
    val cipherFormat: String,
    val state: String,
    val attemptCount: Int,
    val createdAt: String,
    val lastAttemptAt: String?,
    val lastErrorCode: String?,
)
