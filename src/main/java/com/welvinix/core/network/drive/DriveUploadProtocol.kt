/*
 * Builds the HTTP requests for a resumable upload of one reserved object into the app data folder
 * and reads the server's replies. The reserved ID and the exact ciphertext size are fixed when the
 * object is built. start opens a session, and chunkHeaders and queryStatus then act on the session
 * URL. progress maps each reply's status and Range header to the next step. Every request carries
 * a bearer token that is checked against one pattern, and each session URL is checked before use.
 */
package com.welvinix.core.network.drive

import com.welvinix.core.network.HttpRequest
import java.net.URI
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class DriveUploadProtocol(
  val reservedObjectID: String,
  val ciphertextByteCount: Long,
) {
  init {
    // The ID must be 8 to 220 letters, digits, underscores or hyphens, as set by the companion
    // pattern.
    require(objectID.matches(reservedObjectID))
    require(57L <= ciphertextByteCount &&
      ciphertextByteCount < 1073758265L)
  }

  fun start(accessToken: String): HttpRequest {
    val headers = authorization(accessToken) + mapOf(
      "Content-Type" to "application/json; charset=UTF-8",
      "X-Upload-Content-Type" to "application/octet-stream",
      "X-Upload-Content-Length" to ciphertextByteCount.toString(),
    )
    // The fields parameter limits the reply to id, size and sha256Checksum. The metadata reuses
    // the reserved ID, so the upload fills that exact object, named with a .mpg suffix, inside
    // appDataFolder.
    return HttpRequest("$UPLOAD?uploadType=resumable&fields=id,size,sha256Checksum", headers = headers,
      body = buildJsonObject {
        put("id", reservedObjectID)
        put("name", "$reservedObjectID.mpg")
        put("mimeType", "application/octet-stream")
        putJsonArray("parents") { add("appDataFolder") }
      }.toString())
  }

  fun queryStatus(sessionURL: String, accessToken: String): HttpRequest {
    validateSessionURL(sessionURL)
    return HttpRequest(sessionURL, "PUT",
      authorization(accessToken) + mapOf(
        "Content-Length" to "0",
        "Content-Range" to "bytes */$ciphertextByteCount",
      ), "")
  }

  fun chunkHeaders(
    sessionURL: String,
    accessToken: String,
    offset: Long,
    length: Int,
  ): Map<String, String> {
    validateSessionURL(sessionURL)
    require(offset in 0..<ciphertextByteCount)
    require(length in 1..1048576)
    // With 600000 bytes in total, offset 0 and length 262144 give the range bytes 0-262143/600000.
    // Offset 524288 with length 75712 ends at 600000, so as the final chunk it does not need to be
    // a multiple of 256 KiB.
    val end = offset + length.toLong()
    require(end <= ciphertextByteCount)
    // Every chunk except the last must be a multiple of 256 KiB.
    require(end == ciphertextByteCount || length % 262144 == 0)
    return authorization(accessToken) + mapOf(
      "Content-Type" to "application/octet-stream",
      "Content-Length" to length.toString(),
      "Content-Range" to "bytes $offset-${end - 1}/$ciphertextByteCount",
    )
  }

  fun progress(status: Int, range: String?): DriveUploadProgress = when (status) {
    200, 201 -> DriveUploadProgress.VerifyObject
    308 -> {
      // The Range header names the last byte received; no header means nothing was stored yet.
      val next = if (range == null) 0L else {
        // Only a range that starts at byte 0 is accepted, and any other form fails requireNotNull.
        // For example, bytes=0-262143 gives a next offset of 262144.
        val end = requireNotNull(Regex("^bytes=0-([0-9]{1,12})$").matchEntire(range)).groupValues[1].toLong()
        end + 1
      }
      require(next in 0..ciphertextByteCount)
      // A 308 that reports every byte received is not taken as completion, so the status is
      // queried again.
      if (next == ciphertextByteCount) DriveUploadProgress.QueryStatus
      else DriveUploadProgress.NextChunk(next)
    }
    404 -> DriveUploadProgress.ReconcileReservedObject
    401, 403 -> DriveUploadProgress.AuthorizationOrQuotaRequired
    // Rate limiting and any 5xx status are treated as retryable; every other status throws.
    429, in 500..599 -> DriveUploadProgress.RetryFromStatus
    else -> throw IllegalArgumentException("drive/unexpected-response")
  }

  companion object {
    private const val UPLOAD = "https://www.googleapis.com/upload/drive/v3/files"
    private val objectID = Regex("^[A-Za-z0-9_-]{8,220}$")
    fun reserveObject(accessToken: String): HttpRequest =
      HttpRequest("https://www.googleapis.com/drive/v3/files/generateIds?count=1&space=appDataFolder&type=files",
        "GET", authorization(accessToken), "")

    private fun authorization(token: String): Map<String, String> {
      // Tokens must be 1 to 8192 characters from the base64/URL-safe set, with optional trailing
      // padding.
      require(token.length in 1..<8193 &&
        Regex("^[A-Za-z0-9._~+/-]+=*$").matches(token)) { "drive/invalid-token" }
      return mapOf("Authorization" to "Bearer $token")
    }

    fun validateSessionURL(value: String) {
      require(value.length in 1..<8193) { "drive/invalid-session" }
      // A parse failure becomes the same invalid-session error as every other rejection.
      val url = runCatching { URI(value) }.getOrNull() ?: throw IllegalArgumentException("drive/invalid-session")
      require(url.scheme == "https" && url.host == "www.googleapis.com" && url.port == -1 &&
        url.rawUserInfo == null && url.rawFragment == null &&
        url.rawPath == "/upload/drive/v3/files") { "drive/invalid-session" }
      // A missing query becomes an empty string, which yields one empty parameter, so the
      // upload_id check below fails.
      val parameters = (url.query ?: "").split('&')
      // upload_id= is 10 characters, so the value after it must be non-empty.
      require(parameters.any { it.startsWith("upload_id=") && it.length > 10 }) { "drive/invalid-session" }
      // Credentials must never travel inside the session URL.
      require(parameters.none { it.substringBefore('=').lowercase() in sensitiveParameters }) { "drive/invalid-session" }
    }

    /**
     * Names are compared after lowercasing, so ACCESS_TOKEN is rejected too.
     */
    private val sensitiveParameters = setOf("access_token", "token", "authorization")
  }
}
