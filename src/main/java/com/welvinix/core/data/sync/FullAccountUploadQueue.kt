/*
 * Declares a per-owner queue of prepared full-account uploads. Entries are looked up by owner and
 * moved through uploading, retry and committed states by request ID.
 */
package com.welvinix.core.data.sync

interface FullAccountUploadQueue {
    suspend fun enqueue(ownerUID: String, prepared: PreparedFullAccountUpload): Boolean
    suspend fun pending(ownerUID: String): PreparedFullAccountUpload?
    suspend fun markUploading(requestID: String)
    suspend fun markRetry(requestID: String, errorCode: String)
    suspend fun markCommitted(requestID: String)
    /**
     * Replacement names the request ID it expects to supersede.
     */
    suspend fun supersedePending(ownerUID: String, expectedRequestID: String, prepared: PreparedFullAccountUpload)
}
