/*
 * Signs a user in with a Google ID token from Credential Manager and passes it to SessionManager
 * to open the app session. signIn builds one Google ID option, fetches a credential, checks its
 * type, parses it, then calls signInProvider with provider google. A credential of any other type,
 * or one that fails to parse, ends in IdentityProviderException.
 */
package com.welvinix.platform.identity

import android.app.Activity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class AndroidGoogleSignIn(
    private val activity: Activity,
    private val serverClientId: String,
    private val sessionManager: SessionManager,
    private val credentialManager: CredentialManager = CredentialManager.create(activity)
) {
    init {
        // Construction fails with IllegalArgumentException unless the server client ID ends in the
        // Google OAuth client suffix.
        require(serverClientId.endsWith(".apps.googleusercontent.com"))
    }

    /**
     * With the default true, only previously authorized accounts are offered and auto-select is
     * on; false offers all accounts without auto-select.
     */
    suspend fun signIn(filterByAuthorizedAccounts: Boolean = true): SessionState.SignedIn {
        val option = GetGoogleIdOption.Builder()
            .setFilterByAuthorizedAccounts(filterByAuthorizedAccounts)
            .setServerClientId(serverClientId)
            .setAutoSelectEnabled(filterByAuthorizedAccounts)
            .build()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(option)
            .build()
        val response = credentialManager.getCredential(activity, request)
        val credential = response.credential as? CustomCredential
            ?: throw IdentityProviderException("google/invalid-credential")
        if (credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            throw IdentityProviderException("google/invalid-credential")
        }
        val googleCredential = try {
            GoogleIdTokenCredential.createFrom(credential.data)
        } catch (e: Exception) {
            throw IdentityProviderException("google/invalid-token")
        }
        // The credential's id is sent as the email, and a missing display name becomes an empty
        // string.
        return sessionManager.signInProvider(
            provider = "google",
            idToken = googleCredential.idToken,
            displayName = googleCredential.displayName.orEmpty(),
            email = googleCredential.id
        )
    }
}
