/*
 * Runs a binary Drive request and returns its status, headers and body.
 */
package com.welvinix.core.network.drive

interface DriveBinaryTransport {
    suspend fun execute(request: DriveBinaryRequest): DriveBinaryResponse
}
