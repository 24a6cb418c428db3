/*
 * Describes one HTTP call. Unless set, it is a POST with no headers and an empty JSON object body.
 */
package com.welvinix.core.network

data class HttpRequest(
    val url: String,
    val method: String = "POST",
    val headers: Map<String, String> = emptyMap(),
    val body: String = "{}"
)
