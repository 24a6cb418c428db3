package com.welvinix.app

import android.content.Intent
import android.net.Uri

/**
 * Only a VIEW intent whose scheme, host and path exactly match one of the two forms is accepted.
 */
internal fun isAppleSignInCallback(action: String?, uri: Uri): Boolean {
    if (action != Intent.ACTION_VIEW) return false
    val customScheme = uri.scheme == "miprogra" && uri.host == "auth" && uri.path == "/apple"
    val universalLink = uri.scheme == "https" && uri.host == "welvinix-api.example" &&
        uri.path == "/v1/auth/apple/android/complete"
    return customScheme || universalLink
}
