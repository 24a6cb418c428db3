// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

import android.os.Bundle

/** A passkey assertion: the authenticator's WebAuthn JSON answer. */
class PublicKeyCredential(val authenticationResponseJson: String) :
    Credential("androidx.credentials.TYPE_PUBLIC_KEY_CREDENTIAL", Bundle())
