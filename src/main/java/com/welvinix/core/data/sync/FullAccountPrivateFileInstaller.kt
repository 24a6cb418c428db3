/*
 * Installs private files for a snapshot; the returned set is later passed to release along with a
 * promoted flag.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4

interface FullAccountPrivateFileInstaller {
    suspend fun install(snapshot: AccountSnapshotV4): InstalledPrivateFileSet

    suspend fun release(installed: InstalledPrivateFileSet, promoted: Boolean)
}
