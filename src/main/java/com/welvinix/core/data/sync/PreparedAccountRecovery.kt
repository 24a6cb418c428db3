/*
 * Holds a recovery preview along with the snapshot, baseline and receipt hash, which only code in
 * this module can construct or read.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV3

class PreparedAccountRecovery internal constructor(
    val preview: AccountRecoveryPreview,
    internal val snapshot: AccountSnapshotV3,
    internal val baseline: String,
    internal val receiptHash: String
)
