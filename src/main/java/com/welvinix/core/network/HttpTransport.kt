/*
 * Sends an HttpRequest and suspends until its HttpResponse arrives.
 */
package com.welvinix.core.network

interface HttpTransport {
    suspend fun execute(request: HttpRequest): HttpResponse
}
