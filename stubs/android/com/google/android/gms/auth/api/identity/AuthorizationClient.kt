// Stand-in for play-services-auth's AuthorizationClient (not on the classpath): the stand-in Google account
// (com.welvinix.stubs.android.StubGoogleAccount) has already consented, so every request is granted at once with an
// access token that the Drive replacement in stubs/server accepts. No consent screen, so no PendingIntent.
package com.google.android.gms.auth.api.identity

import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.welvinix.stubs.android.StubGoogleAccount

class AuthorizationClient internal constructor() {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Task.of {
        val scopes = request.requestedScopes.map { it.scopeUri }
        AuthorizationResult(StubGoogleAccount.driveAccessToken(scopes), scopes, null)
    }

    /** The result of a consent screen. This stand-in never shows one, so any such result is a cancellation. */
    fun getAuthorizationResultFromIntent(intent: Intent): AuthorizationResult = throw ApiException(CANCELED)

    private companion object {
        const val CANCELED = 16
    }
}
