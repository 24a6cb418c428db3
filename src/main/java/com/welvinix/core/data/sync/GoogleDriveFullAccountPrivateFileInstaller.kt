/*
 * Installs a snapshot's private files by decoding its manifest against the snapshot's owner,
 * recovering the files through the resolver, then having the store install them. The returned set
 * holds the recovery until release gives it back to the resolver.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4
import com.welvinix.core.model.contracts.PrivateFileManifest

/** Resolves a manifest from Google Drive and installs its recovered files. */
class GoogleDriveFullAccountPrivateFileInstaller(
    private val resolver: GoogleDrivePrivateFileResolver,
    private val store: FullAccountPrivateFileStore,
) : FullAccountPrivateFileInstaller {
    override suspend fun install(snapshot: AccountSnapshotV4): InstalledPrivateFileSet {
        val manifest = PrivateFileManifest.decode(
            source = snapshot.privateFileManifest.toString(),
            expectedOwnerUID = snapshot.ownerUID,
        )
        val recovery = resolver.recover(
            manifest = manifest,
            snapshotID = snapshot.snapshotID,
            expectedOwnerUID = snapshot.ownerUID,
        )
        try {
            return InstalledPrivateFileSet(
                snapshotID = snapshot.snapshotID,
                files = store.install(snapshot, manifest, recovery),
                recovery = recovery,
            )
        } catch (cause: Exception) {
            // No installed set exists to release it later, so the recovery is freed here before
            // the original exception is rethrown.
            resolver.release(recovery)
            throw cause
        }
    }

    /**
     * The promoted flag is ignored; the recovery is released either way.
     */
    override suspend fun release(installed: InstalledPrivateFileSet, promoted: Boolean) {
        resolver.release(installed.recovery)
    }
}
