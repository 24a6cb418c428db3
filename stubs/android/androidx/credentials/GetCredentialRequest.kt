// Stand-in for androidx.credentials (not on the classpath); only the members the app calls.
package androidx.credentials

class GetCredentialRequest private constructor(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()

        fun addCredentialOption(credentialOption: CredentialOption): Builder = apply { options += credentialOption }

        fun build(): GetCredentialRequest = GetCredentialRequest(options.toList())
    }
}
