/*
 * Picks a backup destination for each device and reports whether the current revision still lacks
 * a verified backup.
 */
package com.welvinix.core.model.contracts

object BackupPolicy {
    /**
     * iOS always gets ICLOUD, even when Drive is configured, and other platforms fall back to
     * LOCAL without Drive.
     */
    fun destination(platform: DevicePlatform, driveConfigured: Boolean): BackupDestination = when {
        platform == DevicePlatform.IOS -> BackupDestination.ICLOUD
        driveConfigured -> BackupDestination.GOOGLE_DRIVE
        else -> BackupDestination.LOCAL
    }
    /**
     * Throws unless currentRevision is at least 1 and verified lies in 0..current, so 5 vs 3 is
     * pending and 5 vs 5 is not.
     */
    fun isPending(currentRevision: Long, verifiedBackupRevision: Long): Boolean {
        require(currentRevision >= 1 && verifiedBackupRevision in 0..currentRevision); return verifiedBackupRevision < currentRevision
    }
}
