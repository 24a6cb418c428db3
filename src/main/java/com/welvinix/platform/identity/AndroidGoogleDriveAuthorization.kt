/*
 * Requests Google Drive app-data access through the Play services authorization client and turns
 * each result into a sealed outcome. authorize starts the request. When consent is needed, the
 * caller launches the returned PendingIntent and passes the resulting Intent to complete. Both
 * paths share outcome for mapping, and failures are rewrapped as IdentityProviderException codes.
 */
package com.welvinix.platform.identity

import android.app.Activity
import android.content.Intent
import com.welvinix.core.network.drive.GoogleDriveAccessGrant
import com.google.android.gms.auth.api.identity.AuthorizationClient
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

class AndroidGoogleDriveAuthorization(
    activity: Activity,
    private val client: AuthorizationClient = Identity.getAuthorizationClient(activity)
) {
    /**
     * Built once and reused by both paths; it requests just the Drive app-data scope.
     */
    private val request = AuthorizationRequest.builder()
        .setRequestedScopes(listOf(Scope("https://www.googleapis.com/auth/drive.appdata")))
        .build()

    suspend fun authorize(): GoogleDriveAuthorizationOutcome =
        suspendCancellableCoroutine { continuation ->
            client.authorize(request)
                .addOnSuccessListener { result ->
                    if (continuation.isActive) {
                        continuation.resume(outcome(result))
                    }
                }
                .addOnFailureListener { error ->
                    if (continuation.isActive) {
                        continuation.resumeWithException(error.sanitized())
                    }
                }
        }

    fun complete(data: Intent?): GoogleDriveAuthorizationOutcome {
        // A null Intent throws drive/authorization-cancelled inside the try; because only
        // ApiException is caught, that error passes through unchanged.
        val result = try {
            client.getAuthorizationResultFromIntent(
                data ?: throw IdentityProviderException("drive/authorization-cancelled")
            )
        } catch (error: ApiException) {
            throw error.sanitized()
        }
        return outcome(result)
    }

    private fun outcome(result: AuthorizationResult): GoogleDriveAuthorizationOutcome {
        // A resolution means consent is still pending, so the result carries a PendingIntent
        // instead of a token.
        if (result.hasResolution()) {
            val pendingIntent = result.pendingIntent
                ?: throw IllegalArgumentException("drive/missing-consent-intent")
            return GoogleDriveAuthorizationOutcome.NeedsUserConsent(pendingIntent)
        }
        // A null or blank token is rejected, and missing granted scopes become an empty list.
        val accessToken = result.accessToken
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("drive/missing-access-token")
        return GoogleDriveAuthorizationOutcome.Granted(
            GoogleDriveAccessGrant(
                accessToken = accessToken,
                grantedScopes = result.grantedScopes ?: emptyList()
            )
        )
    }

    /**
     * For example, an ApiException with status 16 becomes drive/authorization-16; any other
     * exception becomes drive/authorization-unavailable.
     */
    private fun Exception.sanitized(): IdentityProviderException = when (this) {
        is ApiException -> IdentityProviderException("drive/authorization-${statusCode}")
        else -> IdentityProviderException("drive/authorization-unavailable")
    }
}
