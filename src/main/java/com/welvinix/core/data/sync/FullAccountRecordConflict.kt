/*
 * Pairs a record ID and entity type with that record's base, local and remote versions, any of
 * which may be absent.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.FullSyncRecord

data class FullAccountRecordConflict(
    val recordID: String,
    val entityType: String,
    val base: FullSyncRecord?,
    val local: FullSyncRecord?,
    val remote: FullSyncRecord?,
)
