/*
 * Performs a prepared download into a path, checking the expected size and SHA-256, and reports
 * the outcome.
 */
package com.welvinix.core.network.drive

import java.nio.file.Path

interface DriveBinaryDownloadTransport {
    suspend fun download(
        request: DriveBinaryDownloadRequest,
        destination: Path,
        expectedByteCount: Long,
        expectedSHA256: String,
    ): DriveBinaryDownloadResult
}
