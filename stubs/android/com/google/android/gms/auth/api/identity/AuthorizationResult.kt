// Stand-in for play-services-auth (com.google.android.gms.auth.api.identity; not on the classpath); only the members the app calls.
package com.google.android.gms.auth.api.identity

import android.app.PendingIntent

/** Either an access token with its granted scopes, or a consent PendingIntent still to be launched. */
class AuthorizationResult(
    val accessToken: String?,
    val grantedScopes: List<String>?,
    val pendingIntent: PendingIntent?,
) {
    fun hasResolution(): Boolean = pendingIntent != null
}
