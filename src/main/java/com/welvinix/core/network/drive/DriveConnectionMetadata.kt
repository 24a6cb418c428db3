/*
 * Holds a connection identifier, the bytes used and an optional quota limit.
 */
package com.welvinix.core.network.drive

data class DriveConnectionMetadata(
    val connectionID: String,
    val quotaLimitBytes: Long?,
    val quotaUsageBytes: Long,
)
