/*
 * Pairs a synchronized record with whether a local mutation is still pending.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.SyncRecord

data class LocalRecordState(
    val record: SyncRecord,
    val hasPendingMutation: Boolean
)
