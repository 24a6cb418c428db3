/*
 * Outcomes that a reply during a resumable upload can map to, from sending the next chunk at an
 * offset to retrying or reconciling.
 */
package com.welvinix.core.network.drive

sealed interface DriveUploadProgress {
  data class NextChunk(val offset: Long) : DriveUploadProgress
  data object QueryStatus : DriveUploadProgress
  data object VerifyObject : DriveUploadProgress
  data object RetryFromStatus : DriveUploadProgress
  data object ReconcileReservedObject : DriveUploadProgress
  data object AuthorizationOrQuotaRequired : DriveUploadProgress
}
