/*
 * Result of a Drive authorization attempt: either a usable access grant, or a PendingIntent the
 * caller must launch for user consent.
 */
package com.welvinix.platform.identity

import android.app.PendingIntent
import com.welvinix.core.network.drive.GoogleDriveAccessGrant

sealed interface GoogleDriveAuthorizationOutcome {
    class Granted(val grant: GoogleDriveAccessGrant) : GoogleDriveAuthorizationOutcome
    class NeedsUserConsent(val pendingIntent: PendingIntent) : GoogleDriveAuthorizationOutcome
}
