/*
 * Outcomes of opening a resumable upload: a session URL, or a reason to reconcile, retry or stop.
 */
package com.welvinix.core.network.drive

sealed interface DriveUploadStart {
  class Session(val url: String) : DriveUploadStart
  data object ReconcileReservedObject : DriveUploadStart
  data object Retry : DriveUploadStart
  data object AuthorizationOrQuotaRequired : DriveUploadStart
}
