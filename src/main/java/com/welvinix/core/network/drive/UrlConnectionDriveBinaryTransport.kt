/*
 * Sends one binary HTTP request through HttpURLConnection on the IO dispatcher and returns the
 * status, the headers and a size-limited body. The request is validated first, then the connection
 * is configured, any non-GET body is written, and the response is read in 8 KiB chunks.
 * Cancellation is checked between these steps and before each read. Every failure becomes a
 * DriveBinaryTransportException with a short code, and the connection is always disconnected.
 */
package com.welvinix.core.network.drive

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

class UrlConnectionDriveBinaryTransport(
    private val connectionFactory: (URL) -> HttpURLConnection = ::openDriveConnection,
) : DriveBinaryTransport {
    override suspend fun execute(request: DriveBinaryRequest): DriveBinaryResponse =
        withContext(Dispatchers.IO) {
            DriveBinaryClient.validateRequest(request)
            ensureActive()

            val connection = try {
                // A malformed URL or a failure to open the connection is reported as
                // network-failed.
                connectionFactory(URL(request.url))
            } catch (error: IOException) {
                throw DriveBinaryTransportException("network-failed")
            }

            try {
                connection.requestMethod = request.method
                connection.connectTimeout = 15_000
                connection.readTimeout = 30_000
                connection.doInput = true
                connection.useCaches = false
                // Redirects are not followed, so a 3xx status comes back to the caller as is.
                connection.instanceFollowRedirects = false

                request.headers.forEach { (name, value) ->
                    connection.setRequestProperty(name, value)
                }

                if (request.method != "GET") {
                    connection.doOutput = true
                    // A fixed length sends the body without buffering it, and it must equal the
                    // bytes written below.
                    connection.setFixedLengthStreamingMode(request.body.size)
                    connection.outputStream.use { output ->
                        output.write(request.body)
                    }
                }

                ensureActive()
                val status = connection.responseCode
                val responseHeaders = connection.headerFields
                    .mapNotNull { (name, values) ->
                        if (name == null || values == null) null else name to values.joinToString(",")
                    }
                    .toMap()
                val responseStream = if (status in 200..399) {
                    connection.inputStream
                } else {
                    // For a status of 400 or more the error body is read, and it may be null,
                    // which leaves the body empty.
                    connection.errorStream
                }
                val responseBytes = ByteArrayOutputStream()
                responseStream?.use { input ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) {
                            break
                        }
                        // Response bodies are capped at 64 KiB.
                        if (responseBytes.size() + read > 65_536) {
                            // For example, with 65,000 bytes already held, a read of 8,192 would
                            // reach 73,192, so the call fails.
                            throw DriveBinaryTransportException("oversized-response")
                        }
                        responseBytes.write(buffer, 0, read)
                    }
                }
                DriveBinaryResponse(
                    status = status,
                    headers = responseHeaders,
                    body = responseBytes.toByteArray(),
                )
            } catch (error: DriveBinaryTransportException) {
                throw error
            } catch (error: IOException) {
                // Checking first lets a cancelled call surface as cancellation instead of
                // network-failed.
                ensureActive()
                throw DriveBinaryTransportException("network-failed")
            } finally {
                connection.disconnect()
            }
        }
}
