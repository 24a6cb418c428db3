/*
 * Serializable version-3 account snapshot that validates itself on construction: the format tag
 * and version, revision bounds, each record's entity type, and that no payload holds private data.
 * Any failed check throws IllegalArgumentException.
 */
package com.welvinix.core.model.contracts

import kotlinx.serialization.Serializable

/** Account snapshot in schema version 3; construction fails if any record payload holds private data. */
@Serializable
data class AccountSnapshotV3(
    val format: String,
    val schemaVersion: Int,
    val snapshotID: String,
    val ownerUID: String,
    val revision: Long,
    val baseRevision: Long,
    val idempotencyKey: String,
    val sourceInstallationID: String,
    val generatedAt: String,
    val profile: SyncRecord,
    val calendar: SyncCollection,
    val logbook: SyncCollection,
    val settings: SyncRecord
) {
    init {
        require(format == "mi-progra-account-snapshot")
        require(schemaVersion == 3)
        // A first snapshot with revision 1 on baseRevision 0 passes; revision 0 fails.
        require(revision >= 1 && baseRevision >= 0)
        require(profile.entityType == "profile")
        require(settings.entityType == "settings")
        require(calendar.records.all { it.entityType.startsWith("calendar.") })
        require(logbook.records.all { it.entityType.startsWith("logbook.") })
        require(privateDataPath() == null)
    }

    /**
     * Returns null when no payload matches; records with null payloads are skipped. Scans profile,
     * calendar records, logbook records, then settings, stopping at the first path privatePath
     * reports, which is rooted at "entityType.recordID".
     */
    fun privateDataPath(): String? {
        val banned = listOf("payroll", "prepayroll", "payslip", "salary", "personaldocument", "documentwallet", "originalfile", "originalpdf", "credential", "token", "secret", "familygrant", "familyauthorization", "familyaccesscode")
        return (listOf(profile) + calendar.records + logbook.records + settings)
            .firstNotNullOfOrNull { record -> record.payload?.privatePath(listOf(record.entityType, record.recordID).joinToString("."), banned) }
    }
}
