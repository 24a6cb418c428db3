/*
 * Wraps Drive authorization, which may need a user-consent screen, in a single suspending call.
 * grant first tries without user interaction through the attached activity. If consent is needed,
 * it publishes the consent PendingIntent through pending and suspends on a deferred. The activity
 * launches that intent and hands the result to complete, which resumes grant. Only one request may
 * be open at a time, and all request state is reset when grant finishes.
 */
package com.welvinix.app

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.welvinix.core.network.drive.GoogleDriveAccessGrant
import com.welvinix.platform.identity.AndroidGoogleDriveAuthorization
import com.welvinix.platform.identity.GoogleDriveAuthorizationOutcome
import java.lang.ref.WeakReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DriveAuthorizationBroker {
    private val pendingState = MutableStateFlow<PendingIntent?>(null)
    /**
     * A weak reference keeps the broker from holding a destroyed activity. attach must run before
     * grant.
     */
    private var activity: WeakReference<Activity> = WeakReference(null)
    private var authorization: AndroidGoogleDriveAuthorization? = null
    private var waiting: CompletableDeferred<GoogleDriveAccessGrant>? = null

    val pending: StateFlow<PendingIntent?> = pendingState.asStateFlow()

    fun attach(value: Activity) {
        activity = WeakReference(value)
    }

    suspend fun grant(): GoogleDriveAccessGrant {
        // A second grant while one is waiting for consent fails at once instead of replacing the
        // first.
        require(waiting == null) { "drive/authorization-already-pending" }
        val current = requireNotNull(activity.get()) { "drive/activity-unavailable" }
        val service = AndroidGoogleDriveAuthorization(current)
        return when (val outcome = service.authorize()) {
            is GoogleDriveAuthorizationOutcome.Granted -> outcome.grant
            is GoogleDriveAuthorizationOutcome.NeedsUserConsent -> {
                val deferred = CompletableDeferred<GoogleDriveAccessGrant>()
                // The service is kept so that complete finishes the flow on the same instance that
                // started it.
                authorization = service
                waiting = deferred
                pendingState.value = outcome.pendingIntent
                // finally also runs when the calling coroutine is cancelled, so a stale consent
                // intent is never left in pending.
                try {
                    deferred.await()
                } finally {
                    pendingState.value = null
                    authorization = null
                    waiting = null
                }
            }
        }
    }

    fun complete(intent: Intent?) {
        // A result arriving with no grant waiting, such as a duplicate or late one, is ignored.
        val deferred = waiting ?: return
        try {
            val service = requireNotNull(authorization)
            // Asking for consent again after the consent screen counts as failure rather than
            // starting another round.
            when (val outcome = service.complete(intent)) {
                is GoogleDriveAuthorizationOutcome.Granted ->
                    deferred.complete(outcome.grant)
                is GoogleDriveAuthorizationOutcome.NeedsUserConsent ->
                    deferred.completeExceptionally(
                        IllegalStateException("drive/authorization-incomplete"),
                    )
            }
        } catch (error: Exception) {
            // Any failure, including a missing service, is rethrown from grant's await.
            deferred.completeExceptionally(error)
        }
    }
}
