package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4

/** V4 snapshot together with its source files. */
data class FullAccountInitialExport(
    val snapshot: AccountSnapshotV4,
    val sourceFiles: List<FullAccountSourceFile>,
)
