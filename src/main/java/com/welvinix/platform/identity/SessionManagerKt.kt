/*
 * Converts between worker session models and stored session secrets, and decides which Apple token
 * exchange failures may be retried.
 */
package com.welvinix.platform.identity

import com.welvinix.core.network.WorkerApiException
import com.welvinix.core.network.WorkerSession
import com.welvinix.core.network.WorkerUser
import com.welvinix.core.security.StoredSessionSecrets
import com.welvinix.core.security.StoredSessionUser
import java.io.IOException

/**
 * Only I/O failures and worker errors with code network/invalid-response count as retryable; any
 * other worker code does not.
 */
internal fun Exception.isRetryableAppleExchangeFailure(): Boolean =
    this is IOException ||
        (this is WorkerApiException && code == "network/invalid-response")

/**
 * Copies the tokens, session ID, both expiry times and the user fields one to one into the stored
 * form.
 */
internal fun WorkerSession.toStoredSession(): StoredSessionSecrets =
    StoredSessionSecrets(
        accessToken = token,
        refreshToken = refreshToken,
        sessionId = sessionId,
        accessExpiresAt = accessExpiresAt,
        refreshExpiresAt = refreshExpiresAt,
        user = StoredSessionUser(
            uid = user.uid,
            email = user.email,
            name = user.name,
            provider = user.provider
        )
    )

internal fun StoredSessionUser.toWorkerUser(): WorkerUser =
    WorkerUser(
        uid = uid,
        email = email,
        name = name,
        provider = provider,
    )
