package com.welvinix.core.data.sync

/** Private files installed from a snapshot, together with the recovery that backs them. */
data class InstalledPrivateFileSet(
    val snapshotID: String,
    val files: List<InstalledPrivateFile>,
    internal val recovery: FullAccountPrivateFileRecovery,
)
