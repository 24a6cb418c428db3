/*
 * Outcome of a Drive backup: a ready snapshot, a retry signal, or a need for authorization or
 * quota.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.model.contracts.AccountSnapshotV4

sealed interface FullAccountDriveBackupResult {
    data class Ready(val snapshot: AccountSnapshotV4) : FullAccountDriveBackupResult
    data object Retry : FullAccountDriveBackupResult
    data object AuthorizationOrQuotaRequired : FullAccountDriveBackupResult
}
