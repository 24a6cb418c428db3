// Stand-in for play-services-auth (com.google.android.gms.auth.api.identity; not on the classpath); only the members the app calls.
package com.google.android.gms.auth.api.identity

import android.app.Activity

object Identity {
    fun getAuthorizationClient(activity: Activity): AuthorizationClient = AuthorizationClient()
}
