/*
 * Pairs an AccountSnapshotV3 with the includedThrough string describing its coverage.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3

data class PreparedSnapshot(
    val snapshot: AccountSnapshotV3,
    val includedThrough: String
)
