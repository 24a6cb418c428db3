package com.welvinix.core.network.drive

/**
 * A media download: always a GET without a body.
 */
class DriveBinaryDownloadRequest(
    val url: String,
    val headers: Map<String, String>,
)
