// Stand-in for com.google.android.libraries.identity.googleid (googleid is not on the classpath); only the members the app calls.
package com.google.android.libraries.identity.googleid

import android.os.Bundle

/** The Google ID token of a Credential Manager answer, carried in the credential's Bundle. */
class GoogleIdTokenCredential(
    val id: String,
    val idToken: String,
    val displayName: String?,
) {
    fun toBundle(): Bundle = Bundle().apply {
        putString(KEY_ID, id)
        putString(KEY_ID_TOKEN, idToken)
        putString(KEY_DISPLAY_NAME, displayName)
    }

    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL = "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val KEY_ID = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID"
        private const val KEY_ID_TOKEN = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN"
        private const val KEY_DISPLAY_NAME = "com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME"

        fun createFrom(data: Bundle): GoogleIdTokenCredential = GoogleIdTokenCredential(
            id = requireNotNull(data.getString(KEY_ID)),
            idToken = requireNotNull(data.getString(KEY_ID_TOKEN)),
            displayName = data.getString(KEY_DISPLAY_NAME),
        )
    }
}
