package com.welvinix.core.network.drive

import com.welvinix.core.network.HttpRequest

/**
 * A Drive request with a binary body. GET requests carry an empty body.
 */
class DriveBinaryRequest(
    val url: String,
    val method: String,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    companion object {
        /** Takes over a text request built by DriveUploadProtocol, its body encoded as UTF-8. */
        fun from(request: HttpRequest): DriveBinaryRequest =
            DriveBinaryRequest(request.url, request.method, request.headers, request.body.toByteArray(Charsets.UTF_8))
    }
}
