/*
 * Holds a recovery preview for one owner and snapshot; the counts skip tombstoned items and match
 * entity types by calendar or logbook prefix.
 */
package com.welvinix.core.data.sync

import java.time.Instant

data class AccountRecoveryPreview(
    val ownerUID: String,
    val sourceSnapshotID: String,
    val generatedAt: Instant,
    val items: List<RecoveryPreviewItem>,
) {
    val calendarCount: Int get() = items.count { !it.remote.tombstone && it.remote.entityType.startsWith("calendar.") }
    val logbookCount: Int get() = items.count { !it.remote.tombstone && it.remote.entityType.startsWith("logbook.") }
}
