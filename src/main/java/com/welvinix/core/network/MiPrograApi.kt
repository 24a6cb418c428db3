/*
 * Declares the suspend operations for sessions, account data, chunked full-account snapshots,
 * family sharing, push devices and passkeys. Most take an access token as their first argument.
 * The sign-in calls, refreshSession, passkeyCapabilities and passkeyAssertionOptions do not. The
 * two Apple sign-in calls and deleteAccount have default bodies that throw
 * UnsupportedOperationException, so an implementation that does not override them rejects those
 * calls. Every other operation must be implemented.
 */
package com.welvinix.core.network

import com.welvinix.core.model.contracts.FamilyAccessCodeV1
import kotlinx.serialization.json.JsonObject

interface MiPrograApi {
    suspend fun exchangeAppleSignIn(
        code: String,
        codeVerifier: String
    ): WorkerSession {
        throw UnsupportedOperationException("Apple sign-in is not available in this client.")
    }

    suspend fun deleteAccount(accessToken: String, requestId: String): AccountDeletionResult {
        throw UnsupportedOperationException("Account deletion is not available in this client.")
    }

    /**
     * This call takes only a codeChallenge, while exchangeAppleSignIn takes a code and a
     * codeVerifier. Both throw unless overridden.
     */
    suspend fun startAppleSignIn(codeChallenge: String): AppleSignInStart {
        throw UnsupportedOperationException("Apple sign-in is not available in this client.")
    }

    /**
     * nonce, email and displayName have defaults, so callers may omit them. Like the other
     * sign-ins, this call yields a WorkerSession.
     */
    suspend fun signInProvider(
        provider: String,
        idToken: String,
        nonce: String = "",
        email: String = "",
        displayName: String = ""
    ): WorkerSession

    suspend fun signInEmail(email: String, password: String): WorkerSession

    suspend fun createEmailAccount(
        email: String,
        password: String,
        displayName: String
    ): WorkerSession

    suspend fun refreshSession(refreshToken: String, sessionId: String): WorkerSession

    suspend fun signOut(accessToken: String): SignOutResult

    suspend fun currentSession(accessToken: String): CurrentWorkerSession

    suspend fun registerAccount(
        accessToken: String,
        role: String,
        displayName: String
    ): RegisteredAccount

    /**
     * loadAccountData, accountSyncKey and saveAccountData use their own envelope and request
     * types, separate from the chunked full-account snapshot calls below.
     */
    suspend fun loadAccountData(accessToken: String): AccountDataEnvelope

    suspend fun accountSyncKey(accessToken: String): AccountSyncKey

    suspend fun saveAccountData(
        accessToken: String,
        request: AccountDataSaveRequest
    ): AccountDataSaveResult

    /**
     * Starts a snapshot upload from a FullAccountUploadRequest. The status and commit calls are
     * then addressed only by a requestId string, a field that the request also carries.
     */
    suspend fun beginFullAccountSnapshot(
        accessToken: String,
        request: FullAccountUploadRequest
    ): FullAccountUploadStatus

    suspend fun fullAccountSnapshotStatus(
        accessToken: String,
        requestId: String
    ): FullAccountStatusLookup

    suspend fun uploadFullAccountChunk(
        accessToken: String,
        request: FullAccountChunkUploadRequest
    ): FullAccountChunkReceipt

    suspend fun commitFullAccountSnapshot(
        accessToken: String,
        requestId: String
    ): FullAccountCommitResponse

    suspend fun loadFullAccountSnapshot(accessToken: String): FullAccountLoadResponse

    /**
     * Chunks are fetched one at a time, each addressed by syncEpoch, revision and chunkIndex.
     */
    suspend fun loadFullAccountSnapshotChunk(
        accessToken: String,
        syncEpoch: String,
        revision: Long,
        chunkIndex: Int
    ): FullAccountSnapshotChunk

    /**
     * sharedData is a raw JsonObject, so this interface does not check its shape.
     */
    suspend fun createFamilyAccessCode(
        accessToken: String,
        requestId: String,
        sharedData: JsonObject
    ): FamilyAccessCodeV1

    suspend fun redeemFamilyAccessCode(
        accessToken: String,
        requestId: String,
        code: String
    ): FamilyGrant

    suspend fun updateFamilyCalendar(
        accessToken: String,
        requestId: String,
        sharedData: JsonObject
    ): FamilyCalendarUpdate

    suspend fun listFamilyAccess(accessToken: String): FamilyAccessList

    /**
     * Sync and family push registrations are separate calls keyed by installationId. Unregistering
     * needs only that id, not the token.
     */
    suspend fun registerSyncPushDevice(
        accessToken: String,
        installationId: String,
        token: String,
        appVersion: String
    ): PushDeviceRegistration

    suspend fun unregisterSyncPushDevice(
        accessToken: String,
        installationId: String
    ): PushDeviceUnregistration

    suspend fun registerFamilyPushDevice(
        accessToken: String,
        installationId: String,
        token: String,
        appVersion: String
    ): PushDeviceRegistration

    suspend fun unregisterFamilyPushDevice(
        accessToken: String,
        installationId: String
    ): PushDeviceUnregistration

    suspend fun revokeFamilyAccess(
        accessToken: String,
        familyUid: String
    ): FamilyRevocation

    /**
     * This call and passkeyAssertionOptions take no access token, so they can run before any
     * session exists. Registration options do need one.
     */
    suspend fun passkeyCapabilities(): PasskeyCapabilities

    suspend fun passkeyRegistrationOptions(accessToken: String): PasskeyOptions

    suspend fun verifyPasskeyRegistration(
        accessToken: String,
        requestId: String,
        label: String,
        credential: JsonObject
    ): PasskeyRegistrationResult

    suspend fun passkeyAssertionOptions(): PasskeyOptions

    /**
     * Finishes passkey sign-in and returns a WorkerSession.
     */
    suspend fun verifyPasskeyAssertion(
        requestId: String,
        credential: JsonObject
    ): WorkerSession

    suspend fun listPasskeys(accessToken: String): PasskeyList

    suspend fun revokePasskey(
        accessToken: String,
        credentialId: String
    ): PasskeyRevocation
}
