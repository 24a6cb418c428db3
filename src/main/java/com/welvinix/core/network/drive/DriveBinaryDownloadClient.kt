/*
 * Checks a Drive download's size, digest and free destination, then builds an authorized media
 * request and hands it to a pluggable transport. The transport writes the file and reports the
 * outcome. The companion builds the request and can re-check that a request has exactly that
 * shape.
 */
package com.welvinix.core.network.drive

import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path

class DriveBinaryDownloadClient(
    private val transport: DriveBinaryDownloadTransport,
) {
    constructor() : this(UrlConnectionDriveBinaryDownloadTransport())

    suspend fun download(
        objectID: String,
        accessToken: String,
        destination: Path,
        expectedByteCount: Long,
        expectedSHA256: String,
    ): DriveBinaryDownloadResult {
        // Accepted sizes run from 57 up to but not including 1073758265, so 56 fails with
        // drive/invalid-size.
        require(
            expectedByteCount in 57L until 1073758265L,
        ) { "drive/invalid-size" }
        // The digest must be exactly 64 lowercase hex characters, so uppercase hex is rejected.
        require(HASH.matches(expectedSHA256)) { "drive/invalid-digest" }
        // NOFOLLOW_LINKS makes a dangling symlink count as existing, so that path is refused too.
        require(Files.exists(destination, LinkOption.NOFOLLOW_LINKS).not()) {
            "drive/destination-exists"
        }
        // The object ID is checked inside request(), after the size, digest and destination
        // checks.
        return transport.download(
            request(objectID, accessToken),
            destination,
            expectedByteCount,
            expectedSHA256,
        )
    }

    companion object {
        private val OBJECT_ID = Regex("^[A-Za-z0-9_-]{8,220}$")
        private val HASH = Regex("^[a-f0-9]{64}$")

        internal fun request(objectID: String, accessToken: String): DriveBinaryDownloadRequest {
            require(OBJECT_ID.matches(objectID)) { "drive/invalid-object" }
            // Takes the Authorization header from DriveUploadProtocol.reserveObject, and
            // requireNotNull throws IllegalArgumentException if it is missing.
            val authorization = requireNotNull(
                DriveUploadProtocol.reserveObject(accessToken).headers["Authorization"],
            )
            return DriveBinaryDownloadRequest(
                url = "https://www.googleapis.com/drive/v3/files/$objectID?alt=media",
                headers = mapOf(
                    "Authorization" to authorization,
                    "Accept" to "application/octet-stream",
                ),
            )
        }

        internal fun validate(request: DriveBinaryDownloadRequest) {
            val uri = try {
                URI(request.url)
            } catch (e: Exception) {
                throw IllegalArgumentException("drive/invalid-url")
            }
            require(
                uri.scheme == "https" &&
                    uri.host == "www.googleapis.com" &&
                    uri.port == -1 &&
                    uri.rawUserInfo == null &&
                    uri.rawFragment == null &&
                    uri.rawQuery == "alt=media" &&
                    uri.rawPath.startsWith("/drive/v3/files/") &&
                    OBJECT_ID.matches(uri.rawPath.removePrefix("/drive/v3/files/")),
            ) { "drive/invalid-url" }
            require(
                request.headers.keys == setOf("Authorization", "Accept") &&
                    request.headers["Authorization"]?.startsWith("Bearer ") == true &&
                    request.headers["Accept"] == "application/octet-stream",
            ) { "drive/invalid-request" }
        }
    }
}
