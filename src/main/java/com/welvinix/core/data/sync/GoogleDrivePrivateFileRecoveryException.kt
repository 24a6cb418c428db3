/*
 * Recovery failure carrying a code, which is embedded in its message, and optionally a file ID.
 */
package com.welvinix.core.data.sync

class GoogleDrivePrivateFileRecoveryException(
    val code: String,
    val fileID: String? = null,
) : RuntimeException("private-file-recovery/$code")
