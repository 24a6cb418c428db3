/*
 * Runs passkey sign-in and registration through Android's Credential Manager. Both flows fetch
 * WebAuthn options and a requestId from MiPrograApi, hand the options JSON to Credential Manager,
 * and send the authenticator's JSON response back with that same requestId for verification.
 * Sign-in hands the verified session to SessionManager. Registration first needs a valid access
 * token from SessionManager and returns the worker's registration result.
 */
package com.welvinix.platform.identity

import android.app.Activity
import android.os.Build
import androidx.credentials.CreatePublicKeyCredentialRequest
import androidx.credentials.CreatePublicKeyCredentialResponse
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetPublicKeyCredentialOption
import androidx.credentials.PublicKeyCredential
import com.welvinix.core.network.MiPrograApi
import com.welvinix.core.network.PasskeyRegistrationResult
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * Passkeys through Credential Manager; the WebAuthn options come from the worker and the
 * authenticator's JSON answer goes back to it unchanged.
 */
class AndroidPasskeyCoordinator(
    private val activity: Activity,
    private val api: MiPrograApi,
    private val sessions: SessionManager,
    private val credentialManager: CredentialManager = CredentialManager.create(activity),
) {
    suspend fun signIn(): SessionState.SignedIn {
        // The worker says whether passkeys are offered and from which Android version.
        val capabilities = api.passkeyCapabilities()
        // A null minimum counts as 0, so only the passkeys flag decides. With a minimum of 34, an
        // SDK 33 device is refused before any options are requested.
        if (!capabilities.passkeys || Build.VERSION.SDK_INT < (capabilities.minimumAndroidVersion ?: 0)) {
            throw IdentityProviderException("passkey/unsupported")
        }
        val options = api.passkeyAssertionOptions()
        val request = GetCredentialRequest.Builder()
            .addCredentialOption(GetPublicKeyCredentialOption(options.options.toString()))
            .build()
        // A credential that is not a PublicKeyCredential ends the sign-in with an error instead of
        // reaching verification.
        val credential = credentialManager.getCredential(activity, request).credential as? PublicKeyCredential
            ?: throw IdentityProviderException("passkey/invalid-credential")
        val session = api.verifyPasskeyAssertion(
            options.requestId,
            Json.parseToJsonElement(credential.authenticationResponseJson).jsonObject,
        )
        return sessions.acceptAuthenticatedSession(session)
    }

    suspend fun register(label: String): PasskeyRegistrationResult {
        // The token is fetched once and used for both the options and the verification call, so
        // both go out under one session.
        val accessToken = sessions.validAccessToken()
        val options = api.passkeyRegistrationOptions(accessToken)
        // A response of any type other than CreatePublicKeyCredentialResponse fails with the same
        // error code as sign-in.
        val created = credentialManager.createCredential(
            activity,
            CreatePublicKeyCredentialRequest(options.options.toString()),
        ) as? CreatePublicKeyCredentialResponse ?: throw IdentityProviderException("passkey/invalid-credential")
        return api.verifyPasskeyRegistration(
            accessToken,
            options.requestId,
            label,
            Json.parseToJsonElement(created.registrationResponseJson).jsonObject,
        )
    }
}
