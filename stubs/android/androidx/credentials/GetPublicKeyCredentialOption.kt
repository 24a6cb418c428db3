// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

/** Asks for a passkey; requestJson holds the WebAuthn request options. */
class GetPublicKeyCredentialOption(val requestJson: String) : CredentialOption()
