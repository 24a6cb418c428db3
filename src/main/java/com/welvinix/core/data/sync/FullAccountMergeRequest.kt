/*
 * Plain value describing one merge: snapshot identity, target and base revisions, and an
 * idempotency key.
 */
package com.welvinix.core.data.sync

data class FullAccountMergeRequest(
    val snapshotID: String,
    val revision: Long,
    val baseRevision: Long,
    val idempotencyKey: String,
    val sourceInstallationID: String,
    val generatedAt: String,
)
