/*
 * Talks to the Drive v3 HTTP API through an injected transport to read account metadata, reserve a
 * file ID, run a resumable upload and check the stored object. Each public method builds a
 * DriveBinaryRequest, passes it to transport.execute, and turns the status code and JSON body into
 * a typed result or throws IllegalArgumentException with a "drive/..." message. The GET calls
 * reuse the headers that DriveUploadProtocol.reserveObject builds for the token. start returns the
 * session URL that queryStatus and uploadChunk then take. The companion's validateRequest admits
 * only a fixed set of URL shapes for each HTTP method.
 */
package com.welvinix.core.network.drive

import java.net.URI
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlin.text.Charsets
import kotlin.text.Regex

class DriveBinaryClient(private val transport: DriveBinaryTransport) {
    /**
     * Reads the permission ID and storage quota and derives an account key from the ID. Any status
     * other than 200 fails.
     */
    suspend fun connectionMetadata(accessToken: String): DriveConnectionMetadata {
        val request = DriveBinaryRequest(
            "$ABOUT?$ABOUT_QUERY",
            "GET",
            DriveUploadProtocol.reserveObject(accessToken).headers,
            ByteArray(0)
        )
        val response = transport.execute(request)
        require(response.status == 200) { "drive/about-unavailable" }
        val root = json(response)
        val user = root["user"] as? JsonObject ?: throw IllegalArgumentException("drive/invalid-metadata")
        val quota = root["storageQuota"] as? JsonObject ?: throw IllegalArgumentException("drive/invalid-metadata")
        val permissionID = string(user["permissionId"])
        val used = string(quota["usage"])?.let(::nonnegativeLong)
        val total = string(quota["limit"])?.let {
            nonnegativeLong(it) ?: throw IllegalArgumentException("drive/invalid-metadata")
        }
        require(
            permissionID != null &&
                DRIVE_PERMISSION_ID matches permissionID &&
                used != null &&
                (total == null || total >= used)
        ) { "drive/invalid-metadata" }
        // The account key is the hex SHA-256 digest of the Drive permission ID.
        val digest = MessageDigest.getInstance("SHA-256").digest(permissionID.toByteArray())
        // Each digest byte becomes two lowercase hex digits, so the key is "drive:v1:" followed by
        // 64 hex characters. Kotlin's toByteArray() encodes the ID as UTF-8.
        val account = "drive:v1:${digest.joinToString("") { "%02x".format(it) }}"
        return DriveConnectionMetadata(account, total, used)
    }

    suspend fun reserveObject(accessToken: String): String {
        val request = DriveBinaryRequest.from(
            DriveUploadProtocol.reserveObject(accessToken)
        )
        val response = transport.execute(request)
        require(response.status == 200) { "drive/reservation-pending" }
        // The body needs an "ids" array with exactly one string element. An empty array, two
        // elements or a non-string element yields null and fails the check below.
        val id = (json(response)["ids"] as? JsonArray)?.singleOrNull()?.let(::string)
        require(id != null && objectID matches id) { "drive/invalid-reservation" }
        return id
    }

    suspend fun start(
        upload: DriveUploadProtocol,
        accessToken: String
    ): DriveUploadStart {
        val request = DriveBinaryRequest.from(upload.start(accessToken))
        val response = transport.execute(request)
        // A 200 or 201 needs a Location header that passes validateSessionURL before it becomes
        // the session. For example, 502 falls in 500..599 and gives Retry, while an unlisted
        // status such as 404 throws.
        return when (response.status) {
            200, 201 -> {
                val location = requireNotNull(response.header("Location")) { "drive/missing-session" }
                DriveUploadProtocol.validateSessionURL(location)
                DriveUploadStart.Session(location)
            }
            409 -> DriveUploadStart.ReconcileReservedObject
            401, 403 -> DriveUploadStart.AuthorizationOrQuotaRequired
            429, in 500..599 -> DriveUploadStart.Retry
            else -> throw IllegalArgumentException("drive/unexpected-response")
        }
    }

    suspend fun queryStatus(
        upload: DriveUploadProtocol,
        sessionURL: String,
        accessToken: String
    ): DriveUploadProgress {
        val request = DriveBinaryRequest.from(upload.queryStatus(sessionURL, accessToken))
        val response = transport.execute(request)
        // Both the status code and the Range header are interpreted by upload.progress, not by
        // this client.
        return upload.progress(response.status, response.header("Range"))
    }

    suspend fun uploadChunk(
        upload: DriveUploadProtocol,
        sessionURL: String,
        accessToken: String,
        offset: Long,
        ciphertext: ByteArray
    ): DriveUploadProgress {
        // The ciphertext is sent as the raw PUT body to the session URL. chunkHeaders receives the
        // start offset and the chunk's byte count.
        val headers = upload.chunkHeaders(sessionURL, accessToken, offset, ciphertext.size)
        val response = transport.execute(
            DriveBinaryRequest(sessionURL, "PUT", headers, ciphertext)
        )
        return upload.progress(response.status, response.header("Range"))
    }

    /** An empty or missing checksum on a matching object is reported as pending. */
    suspend fun verifyObject(
        upload: DriveUploadProtocol,
        ciphertextSHA256: String,
        accessToken: String
    ): DriveObjectVerification {
        // The digest must be exactly 64 lowercase hex characters, because it is later compared
        // literally with Drive's checksum string. Uppercase input is rejected here.
        require(Regex("^[a-f0-9]{64}$").matches(ciphertextSHA256)) { "drive/invalid-digest" }
        val request = DriveBinaryRequest(
            "$FILES/${upload.reservedObjectID}?$METADATA_QUERY",
            "GET",
            DriveUploadProtocol.reserveObject(accessToken).headers,
            ByteArray(0)
        )
        val response = transport.execute(request)
        return when (response.status) {
            404 -> DriveObjectVerification.Absent
            401, 403 -> DriveObjectVerification.AuthorizationOrQuotaRequired
            429, in 500..599 -> DriveObjectVerification.Retry
            200 -> {
                val metadata = json(response)
                // Non-string entries map to null, so only an array that is exactly
                // ["appDataFolder"] passes the check below.
                val spaces = (metadata["spaces"] as? JsonArray)?.map(::string)
                when {
                    // size must be a JSON string equal to the decimal byte count, so 1024 bytes
                    // must appear as "1024". trashed must be the literal boolean false, and a
                    // missing value counts as a mismatch.
                    string(metadata["id"]) != upload.reservedObjectID ||
                        string(metadata["size"]) != upload.ciphertextByteCount.toString() ||
                        metadata["trashed"] != JsonPrimitive(false) ||
                        spaces != listOf("appDataFolder") ->
                        DriveObjectVerification.Mismatch
                    // This runs only after the identity checks, so a wrong object is reported as
                    // Mismatch even when it has no checksum.
                    string(metadata["sha256Checksum"]).isNullOrEmpty() ->
                        DriveObjectVerification.ChecksumPending
                    string(metadata["sha256Checksum"]) == ciphertextSHA256 ->
                        DriveObjectVerification.Verified
                    else -> DriveObjectVerification.Mismatch
                }
            }
            else -> throw IllegalArgumentException("drive/unexpected-response")
        }
    }

    private fun json(response: DriveBinaryResponse): JsonObject {
        // The body is capped at 65,536 bytes before decoding. A parse error or a top-level value
        // that is not an object becomes drive/invalid-metadata.
        require(response.body.size <= MAX_RESPONSE_BYTES) { "drive/oversized-response" }
        return try {
            Json.parseToJsonElement(response.body.toString(Charsets.UTF_8)).jsonObject
        } catch (e: Exception) {
            throw IllegalArgumentException("drive/invalid-metadata")
        }
    }

    /**
     * Returns content only for JSON string primitives. Numbers, booleans, JSON null and objects
     * all give null.
     */
    private fun string(value: JsonElement?) =
        (value as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content

    private fun nonnegativeLong(value: String): Long? {
        // The pattern allows 0, or 1 to 19 digits with no leading zero, so "007" is rejected. A
        // 19-digit value above Long.MAX_VALUE, such as "9999999999999999999", fails toLongOrNull
        // and returns null.
        if (!NONNEGATIVE_INTEGER.matches(value)) return null
        return value.toLongOrNull()?.takeIf { it >= 0L }
    }

    companion object {
        const val ABOUT_QUERY = "fields=user(permissionId),storageQuota(limit,usage)"
        const val MAX_RESPONSE_BYTES = 64 * 1_024
        private const val ABOUT = "https://www.googleapis.com/drive/v3/about"
        private const val FILES = "https://www.googleapis.com/drive/v3/files"
        /**
         * Object IDs must be 8 to 220 characters and permission IDs 6 to 220 characters. Neither
         * may contain '/'.
         */
        private val objectID = Regex("^[A-Za-z0-9_-]{8,220}$")
        private val DRIVE_PERMISSION_ID = Regex("^[A-Za-z0-9_-]{6,220}$")
        private val NONNEGATIVE_INTEGER = Regex("^(0|[1-9][0-9]{0,18})$")
        const val METADATA_QUERY =
            "fields=id,size,sha256Checksum,spaces,trashed"

        /** Accepts only the fixed request forms produced by this client. */
        internal fun validateRequest(request: DriveBinaryRequest) {
            // Bodies are capped at 1,048,576 bytes. PUT requests are checked only by
            // validateSessionURL and skip the host checks below.
            require(request.body.size <= 1_048_576) { "drive/oversized-request" }
            if (request.method == "PUT") {
                DriveUploadProtocol.validateSessionURL(request.url)
                return
            }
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
                    uri.rawFragment == null
            ) { "drive/invalid-url" }
            // Any method other than POST, GET or PUT, such as DELETE, throws.
            when (request.method) {
                "POST" -> require(
                    uri.rawPath == "/upload/drive/v3/files" &&
                        uri.rawQuery == "uploadType=resumable&fields=id,size,sha256Checksum"
                ) { "drive/invalid-url" }
                "GET" -> {
                    require(request.body.isEmpty()) { "drive/invalid-url" }
                    // The third branch matches the metadata URL built in verifyObject. For
                    // example, "/drive/v3/files/abc12345" with METADATA_QUERY passes, while
                    // "/drive/v3/files/a/b" fails because '/' is outside the objectID pattern.
                    val allowed = (
                        (uri.rawPath == "/drive/v3/about" && uri.rawQuery == ABOUT_QUERY) ||
                            (
                                uri.rawPath == "/drive/v3/files/generateIds" &&
                                    uri.rawQuery == "count=1&space=appDataFolder&type=files"
                                ) ||
                            (
                                uri.rawPath.startsWith("/drive/v3/files/") &&
                                    objectID matches uri.rawPath
                                        .removePrefix("/drive/v3/files/") &&
                                    uri.rawQuery == METADATA_QUERY
                                )
                        )
                    require(allowed) { "drive/invalid-url" }
                }
                else -> throw IllegalArgumentException("drive/invalid-url")
            }
        }
    }
}
