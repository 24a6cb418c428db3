package com.welvinix.core.data.local

/**
 * Keeps local and remote JSON copies of the same record side by side.
 */
data class PendingConflictEntity(
    val conflictID: String,
    val recordID: String,
    val entityType: String,
    val localRecordJson: String,
    val remoteRecordJson: String,
    val detectedAt: String,
    val reason: String,
)
