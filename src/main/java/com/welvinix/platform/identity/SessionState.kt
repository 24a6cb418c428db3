/*
 * Models the session as either signed out or signed in, with a signed-in session holding its
 * WorkerUser.
 */
package com.welvinix.platform.identity

import com.welvinix.core.network.WorkerUser

sealed interface SessionState {
    data object SignedOut : SessionState
    data class SignedIn(val user: WorkerUser) : SessionState
}
