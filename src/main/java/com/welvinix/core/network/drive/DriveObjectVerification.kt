/*
 * Verification outcomes for a Drive object, including a separate checksum-pending state.
 */
package com.welvinix.core.network.drive

enum class DriveObjectVerification {
    Verified,
    Absent,
    Mismatch,
    ChecksumPending,
    Retry,
    AuthorizationOrQuotaRequired,
}
