package com.welvinix.core.network

import kotlinx.serialization.json.JsonObject

/**
 * A failed worker call: the HTTP status and the backend's error code, e.g. "auth/invalid-password".
 */
class WorkerApiException(
    val status: Int,
    val code: String,
    override val message: String,
    val details: JsonObject? = null,
) : Exception(message) {
    /**
     * A 401 or any "auth/" code means the stored session can no longer be used.
     */
    fun isAuthenticationFailure(): Boolean = status == 401 || code.startsWith("auth/")
}
