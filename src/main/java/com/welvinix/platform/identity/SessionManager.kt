/*
 * Keeps the app's signed-in session in the secret store. Every sign-in path, including the Apple
 * grant exchange, passes the returned WorkerSession through persist, which saves it and reports
 * SignedIn. validAccessToken, verifySession and signOut each hold one Mutex while they read,
 * refresh or clear the stored secrets. API authentication failures wipe the store, while other API
 * errors leave it as it is.
 */
package com.welvinix.platform.identity

import com.welvinix.core.network.MiPrograApi
import com.welvinix.core.network.RegisteredAccount
import com.welvinix.core.network.WorkerApiException
import com.welvinix.core.network.WorkerSession
import com.welvinix.core.security.SessionSecretStore
import com.welvinix.core.security.StoredSessionSecrets
import java.time.Clock
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SessionManager(
    private val api: MiPrograApi,
    private val secretStore: SessionSecretStore,
    private val clock: Clock = Clock.systemUTC(),
) {
    /**
     * The mutex is not reentrant, so registerAccount calls validAccessToken without taking the
     * lock itself.
     */
    private val mutex = Mutex()

    /**
     * Reads only the store and checks no expiry, so a session whose tokens have expired still
     * reports SignedIn here.
     */
    fun localState(): SessionState {
        val secrets = secretStore.load() ?: return SessionState.SignedOut
        return SessionState.SignedIn(secrets.user.toWorkerUser())
    }

    suspend fun createEmailAccount(email: String, password: String, displayName: String): SessionState.SignedIn =
        persist(api.createEmailAccount(email, password, displayName))

    suspend fun signInEmail(email: String, password: String): SessionState.SignedIn =
        persist(api.signInEmail(email, password))

    suspend fun signInProvider(
        provider: String,
        idToken: String,
        nonce: String = "",
        email: String = "",
        displayName: String = "",
    ): SessionState.SignedIn = persist(
        api.signInProvider(provider, idToken, nonce, email, displayName),
    )

    suspend fun exchangeAppleGrant(code: String, codeVerifier: String): SessionState.SignedIn {
        val session = try {
            api.exchangeAppleSignIn(code, codeVerifier)
        } catch (error: Exception) {
            // Retry the exchange once when the failure is considered retryable.
            if (!error.isRetryableAppleExchangeFailure()) throw error
            // If this second attempt fails, its error propagates and there is no further retry.
            api.exchangeAppleSignIn(code, codeVerifier)
        }
        return persist(session)
    }

    /**
     * Returns the stored token while more than five minutes remain. For example, with expiry at
     * 12:00 the stored token is returned at 11:54, but at 11:56 the session is refreshed.
     * Unparsable timestamps become EPOCH and so count as expired.
     */
    suspend fun validAccessToken(): String = mutex.withLock {
        val secrets = secretStore.load() ?: throw SignedOutException()
        // The refresh expiry is checked first because refreshing with a lapsed refresh token
        // cannot succeed.
        if (refreshExpiry(secrets) <= clock.instant()) {
            secretStore.clear()
            throw SignedOutException()
        }

        if (accessExpiry(secrets).minus(ACCESS_RENEWAL_WINDOW) > clock.instant()) {
            return@withLock secrets.accessToken
        }

        try {
            val refreshed = api.refreshSession(secrets.refreshToken, secrets.sessionId)
            // The new secrets are saved before the token is returned, so the next caller sees the
            // new expiry times.
            secretStore.save(refreshed.toStoredSession())
            refreshed.token
        } catch (error: WorkerApiException) {
            // Any other API error keeps the secrets, so a later call can try the refresh again.
            if (error.isAuthenticationFailure()) secretStore.clear()
            throw error
        }
    }

    /**
     * Unlike validAccessToken, this never checks the refresh expiry. On a non-authentication error
     * it falls back to the cached user instead of throwing.
     */
    suspend fun verifySession(): SessionState = mutex.withLock {
        val secrets = secretStore.load() ?: return SessionState.SignedOut
        return try {
            val accessToken = if (accessExpiry(secrets).minus(ACCESS_RENEWAL_WINDOW) > clock.instant()) {
                secrets.accessToken
            } else {
                val refreshed = api.refreshSession(secrets.refreshToken, secrets.sessionId)
                secretStore.save(refreshed.toStoredSession())
                refreshed.token
            }

            val current = api.currentSession(accessToken)
            // The server's user is reported but is not written back to the store.
            SessionState.SignedIn(current.user)
        } catch (error: WorkerApiException) {
            if (error.isAuthenticationFailure()) {
                secretStore.clear()
                SessionState.SignedOut
            } else {
                SessionState.SignedIn(secrets.user.toWorkerUser())
            }
        }
    }

    suspend fun registerAccount(role: String, displayName: String): RegisteredAccount {
        val token = validAccessToken()
        // This call runs after the lock has been released.
        return api.registerAccount(token, role, displayName)
    }

    suspend fun signOut(): Unit = mutex.withLock {
        val secrets = secretStore.load()
        try {
            // A failed server call (offline, expired token) still signs out locally, so the UI and
            // the stored session never disagree.
            secrets?.let { runCatching { api.signOut(it.accessToken) } }
        } finally {
            secretStore.clear()
        }
    }

    internal fun acceptAuthenticatedSession(session: WorkerSession): SessionState.SignedIn = persist(session)

    private fun persist(session: WorkerSession): SessionState.SignedIn {
        secretStore.save(session.toStoredSession())
        return SessionState.SignedIn(session.user)
    }

    private fun accessExpiry(secrets: StoredSessionSecrets): Instant = secrets.accessExpiresAt.parseInstant()
    private fun refreshExpiry(secrets: StoredSessionSecrets): Instant = secrets.refreshExpiresAt.parseInstant()

    /**
     * Strings that Instant.parse rejects become EPOCH, which the expiry checks always treat as
     * past.
     */
    private fun String.parseInstant(): Instant = runCatching { Instant.parse(this) }.getOrElse { Instant.EPOCH }

    private companion object {
        /**
         * The access token is renewed once it is within this window of its expiry.
         */
        val ACCESS_RENEWAL_WINDOW: Duration = Duration.ofMinutes(5)
    }
}
