/*
 * Downloads a binary over HttpURLConnection into a hidden temporary sibling file, hashing and
 * counting each chunk as it is written. The file is moved onto the destination only when both the
 * byte count and the SHA-256 match the expected values. The HTTP status picks the outcome:
 * 401/403, 404, 429 and 5xx each map to a result, 200 streams the body, and any other status
 * throws. When anything is thrown, the connection is closed and the partial file deleted before
 * the error propagates.
 */
package com.welvinix.core.network.drive

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UrlConnectionDriveBinaryDownloadTransport(
    private val connectionFactory: (URL) -> HttpURLConnection,
) : DriveBinaryDownloadTransport {
    constructor() : this(::openDriveConnection)

    override suspend fun download(
        request: DriveBinaryDownloadRequest,
        destination: Path,
        expectedByteCount: Long,
        expectedSHA256: String,
    ): DriveBinaryDownloadResult = withContext(Dispatchers.IO) {
        DriveBinaryDownloadClient.validate(request)
        ensureActive()
        val parent = destination.parent
        val filename = destination.fileName
        // Download into a hidden sibling file and move it into place only once verified.
        val temporary = parent.resolve(".$filename.${UUID.randomUUID()}.partial")
        val connection = try {
            // The URL constructor throws MalformedURLException, an IOException subclass, so a
            // malformed URL is also reported as network-failed.
            connectionFactory(URL(request.url))
        } catch (_: IOException) {
            throw DriveBinaryTransportException("network-failed")
        }
        val result = try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 15_000
            connection.readTimeout = 60_000
            connection.doInput = true
            connection.useCaches = false
            // Redirects are not followed, so any 3xx status falls through to the else branch and
            // throws unexpected-response.
            connection.instanceFollowRedirects = false
            request.headers.forEach(connection::setRequestProperty)
            ensureActive()
            // Reading responseCode sends the request, so every header must be set before this
            // line.
            val sessionStatus = connection.responseCode
            when {
                sessionStatus == 401 || sessionStatus == 403 ->
                    DriveBinaryDownloadResult.AuthorizationOrQuotaRequired
                else -> when (sessionStatus) {
                    404 -> DriveBinaryDownloadResult.Absent
                    429, in 500..599 -> DriveBinaryDownloadResult.Retry
                    200 -> {
                        // contentLengthLong is -1 when the header is absent, which skips this
                        // early check and leaves the streamed count to decide. A declared length
                        // of 1000 against an expected 999 returns Mismatch without reading the
                        // body.
                        if (
                            connection.contentLengthLong >= 0 &&
                                connection.contentLengthLong != expectedByteCount
                        ) {
                            DriveBinaryDownloadResult.Mismatch
                        } else {
                                val digest = MessageDigest.getInstance("SHA-256")
                                var total = 0L
                                var oversized = false
                                // CREATE_NEW fails if the file already exists, and the random UUID
                                // in the name keeps concurrent downloads of the same destination
                                // apart.
                                Files.newOutputStream(
                                    temporary,
                                    StandardOpenOption.CREATE_NEW,
                                    StandardOpenOption.WRITE,
                                ).use { output ->
                                    connection.inputStream.use { input ->
                                        val buffer = ByteArray(65_536)
                                        while (true) {
                                            ensureActive()
                                            val count = input.read(buffer)
                                            if (count < 0) {
                                                output.flush()
                                                break
                                            }
                                            total += count
                                            // The chunk that pushes the total past the limit is
                                            // neither hashed nor written. With an expected 100000
                                            // bytes, reads of 65536 and 65536 bring the total to
                                            // 131072, so only the first chunk reaches disk.
                                            if (total > expectedByteCount) {
                                                oversized = true
                                                break
                                            }
                                            digest.update(buffer, 0, count)
                                            output.write(buffer, 0, count)
                                        }
                                    }
                                }
                                if (oversized) {
                                    DriveBinaryDownloadResult.Mismatch
                                } else {
                                    // Each byte becomes two lowercase hex digits, so
                                    // expectedSHA256 only matches when it is a 64-character
                                    // lowercase string.
                                    val actualSHA256 = digest.digest().joinToString("") { "%02x".format(it) }
                                    if (
                                        total != expectedByteCount ||
                                        actualSHA256 != expectedSHA256 ||
                                        Files.size(temporary) != expectedByteCount
                                    ) {
                                        DriveBinaryDownloadResult.Mismatch
                                    } else {
                                        // If the file system rejects an atomic rename, the code
                                        // falls back to a plain move.
                                        try {
                                            Files.move(
                                                temporary,
                                                destination,
                                                StandardCopyOption.ATOMIC_MOVE,
                                            )
                                        } catch (_: AtomicMoveNotSupportedException) {
                                            Files.move(temporary, destination)
                                        }
                                        DriveBinaryDownloadResult.Verified
                                    }
                                }
                            }
                        }
                    else -> throw DriveBinaryTransportException("unexpected-response")
                }
            }
        } catch (error: Throwable) {
            // This also runs on cancellation, so the partial file never outlives a failed or
            // cancelled call.
            connection.disconnect()
            Files.deleteIfExists(temporary)
            // Plain I/O failures are reported as network failures unless the coroutine was cancelled.
            if (error is IOException && error !is DriveBinaryTransportException) {
                // If the coroutine was cancelled, this throws CancellationException, so
                // cancellation is never turned into network-failed.
                ensureActive()
                throw DriveBinaryTransportException("network-failed")
            }
            throw error
        }
        connection.disconnect()
        // After a Mismatch the temporary file is still on disk and must be removed. For Absent,
        // Retry or auth results it was never created, and deleteIfExists tolerates that.
        if (result != DriveBinaryDownloadResult.Verified) Files.deleteIfExists(temporary)
        result
    }
}
