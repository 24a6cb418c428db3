/*
 * Immutable value holder for a snapshot head: identifiers, base and current revisions, per-area
 * revision counters, a JSON manifest and a content hash.
 */
package com.welvinix.core.data.local

/**
 * As a data class, instances with equal fields compare equal and hash alike.
 */
data class FullAccountHeadEntity(
    val ownerUID: String,
    val snapshotID: String,
    val syncEpoch: String,
    val revision: Long,
    val baseRevision: Long,
    val idempotencyKey: String,
    val sourceInstallationID: String,
    val generatedAt: String,
    val profileRevision: Long,
    val calendarRevision: Long,
    val logbookRevision: Long,
    val documentsRevision: Long,
    val payrollRevision: Long,
    val preferencesRevision: Long,
    val privateFileManifestJson: String,
    val snapshotContentHash: String,
)
