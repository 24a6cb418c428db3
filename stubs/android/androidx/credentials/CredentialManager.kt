// Stand-in for androidx.credentials.CredentialManager (not on the classpath): no account picker and no system
// UI. A Google ID request gets an ID token of the stand-in Google account (StubGoogleAccount); passkey requests go
// to a software authenticator kept in memory (StubPasskeyAuthenticator).
package androidx.credentials

import android.content.Context
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.welvinix.stubs.android.StubGoogleAccount
import com.welvinix.stubs.android.StubPasskeyAuthenticator

interface CredentialManager {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse

    suspend fun createCredential(context: Context, request: CreateCredentialRequest): CreateCredentialResponse

    companion object {
        /**
         * The context is ignored and every call gets the same shared object, unlike the library,
         * which builds its manager from the given context.
         */
        fun create(context: Context): CredentialManager = StubCredentialManager
    }
}

private object StubCredentialManager : CredentialManager {
    /**
     * Only the first option of the request is answered, with no picker. The library can offer
     * credentials for all the options.
     */
    override suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse =
        when (val option = request.credentialOptions.first()) {
            is GetGoogleIdOption -> GetCredentialResponse(
                CustomCredential(
                    GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL,
                    GoogleIdTokenCredential(
                        id = StubGoogleAccount.EMAIL,
                        idToken = StubGoogleAccount.idToken(option.serverClientId),
                        displayName = StubGoogleAccount.NAME,
                    ).toBundle(),
                ),
            )
            is GetPublicKeyCredentialOption ->
                GetCredentialResponse(PublicKeyCredential(StubPasskeyAuthenticator.authenticate(option.requestJson)))
            else -> throw IllegalArgumentException("Unsupported credential option")
        }

    override suspend fun createCredential(context: Context, request: CreateCredentialRequest): CreateCredentialResponse =
        when (request) {
            is CreatePublicKeyCredentialRequest ->
                CreatePublicKeyCredentialResponse(StubPasskeyAuthenticator.register(request.requestJson))
            else -> throw IllegalArgumentException("Unsupported credential request")
        }
}
