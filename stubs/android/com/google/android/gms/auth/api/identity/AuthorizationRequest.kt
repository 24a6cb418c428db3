// Stand-in for play-services-auth (com.google.android.gms.auth.api.identity; not on the classpath); only the members the app calls.
package com.google.android.gms.auth.api.identity

import com.google.android.gms.common.api.Scope

class AuthorizationRequest private constructor(val requestedScopes: List<Scope>) {
    class Builder internal constructor() {
        private var scopes: List<Scope> = emptyList()

        fun setRequestedScopes(requestedScopes: List<Scope>): Builder = apply { scopes = requestedScopes.toList() }

        fun build(): AuthorizationRequest = AuthorizationRequest(scopes)
    }

    companion object {
        fun builder(): Builder = Builder()
    }
}
