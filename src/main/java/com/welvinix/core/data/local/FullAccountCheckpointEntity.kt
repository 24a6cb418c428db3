/*
 * Room entity holding at most one checkpoint per owner and kind, as enforced by the composite
 * primary key.
 */
package com.welvinix.core.data.local

import androidx.room.Entity

@Entity(
    tableName = "full_account_history_checkpoints",
    primaryKeys = ["ownerUID", "kind"],
)
data class FullAccountCheckpointEntity(
    val ownerUID: String,
    val kind: String,
    val snapshotID: String,
    val revision: Long,
    val contentHash: String,
    val envelopeJson: String,
)
