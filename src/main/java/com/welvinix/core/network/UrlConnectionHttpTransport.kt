/*
 * Implements HttpTransport with HttpURLConnection on the IO dispatcher. Each call opens a
 * connection through the injectable factory, sets the method, timeouts and headers, and writes a
 * body for any method but GET. It then reads the status and whichever stream fits it, and
 * disconnects in every case.
 */
package com.welvinix.core.network

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns 4xx and 5xx replies as responses, never as exceptions; I/O failures pass through as
 * IOException.
 */
class UrlConnectionHttpTransport(
    private val connectionFactory: (URL) -> HttpURLConnection = { it.openConnection() as HttpURLConnection },
) : HttpTransport {
    override suspend fun execute(request: HttpRequest): HttpResponse =
        withContext(Dispatchers.IO) {
            // URL(...) throws MalformedURLException, an IOException, for bad text before any
            // connection opens.
            val connection = connectionFactory(URL(request.url))
            try {
                connection.requestMethod = request.method
                // 15 s to connect and 30 s between reads. Running out surfaces as
                // SocketTimeoutException.
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doInput = true
                connection.useCaches = false
                request.headers.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }
                // Every non-GET method sends a body, even an empty one: a DELETE with body "" is
                // sent with Content-Length 0.
                if (request.method != "GET") {
                    val body = request.body.toByteArray(Charsets.UTF_8)
                    connection.doOutput = true
                    // The fixed length sets Content-Length up front and streams the body without
                    // buffering it.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.outputStream.use { it.write(body) }
                }
                // Reading responseCode sends the request if it was not sent yet and waits for the
                // status line.
                val status = connection.responseCode
                // errorStream is null when an error reply has no body.
                val stream = if (status >= 400) connection.errorStream else connection.inputStream
                // Yields "" when there is no stream.
                val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                HttpResponse(status, body)
            } finally {
                // Runs after success and after any exception, so no connection stays open.
                connection.disconnect()
            }
        }
}
