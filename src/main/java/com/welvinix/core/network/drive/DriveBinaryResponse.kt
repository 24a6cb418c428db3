/*
 * Holds a binary HTTP response; header() returns the first name matching case-insensitively.
 */
package com.welvinix.core.network.drive

class DriveBinaryResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
) {
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
}
