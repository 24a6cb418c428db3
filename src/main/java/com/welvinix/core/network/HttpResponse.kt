/*
 * Pairs an HTTP status code with the response body as text.
 */
package com.welvinix.core.network

data class HttpResponse(
    val status: Int,
    val body: String
)
