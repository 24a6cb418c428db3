/*
 * Pairs a read account snapshot with a flag marking legacy data.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3

data class ReadAccountSnapshot(
    val snapshot: AccountSnapshotV3,
    val legacy: Boolean,
)
