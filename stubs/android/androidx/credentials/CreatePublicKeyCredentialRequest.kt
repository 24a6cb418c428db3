// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

/** Asks for a new passkey; requestJson holds the WebAuthn creation options. */
class CreatePublicKeyCredentialRequest(val requestJson: String) : CreateCredentialRequest()
