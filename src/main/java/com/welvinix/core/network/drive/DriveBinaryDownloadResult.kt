/*
 * Lists the outcomes a transport can report for a verified download.
 */
package com.welvinix.core.network.drive

enum class DriveBinaryDownloadResult {
    Verified,
    Absent,
    Mismatch,
    Retry,
    AuthorizationOrQuotaRequired,
}
