/*
 * Drives the backend client against the stub server through account sign-up and sessions, family
 * access codes and full-account snapshot uploads. Each test works on freshly created accounts with
 * random addresses. The upload helper must call begin, chunk and commit in that order under one
 * request id. Auth failures and revision conflicts are checked by the code string of
 * WorkerApiException.
 */
package com.welvinix.core.network

import com.welvinix.app.buildFamilySharedData
import com.welvinix.core.data.calendar.CalendarEventMapper
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import com.welvinix.stubs.server.StubServers
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

/** The app's backend client against the backend replacement in stubs/server. */
class MiPrograWorkerClientTest {
    /**
     * Rebuilt before every test by start(), against the backend URL of the running stub servers.
     */
    private lateinit var client: MiPrograWorkerClient

    @Before
    fun start() {
        client = MiPrograWorkerClient(StubServers.start().backendUrl)
    }

    @Test
    fun emailAccountIsCreatedSignedInRefreshedAndSignedOut() = runBlocking {
        // A random address keeps this account apart from any other account already held by the
        // stub server.
        val email = "crew-${UUID.randomUUID()}@example.com"
        val created = client.createEmailAccount(email, "correct horse", "Ana")
        val signedIn = client.signInEmail(email, "correct horse")
        assertEquals(created.user.uid, client.currentSession(signedIn.token).user.uid)

        // After a refresh the old access token must stop working, which the authentication failure
        // check below confirms.
        val refreshed = client.refreshSession(signedIn.refreshToken, signedIn.sessionId)
        assertNotEquals(signedIn.token, refreshed.token)
        assertEquals(email, client.currentSession(refreshed.token).user.email)
        assertAuthenticationFailure { client.currentSession(signedIn.token) }

        // Signing out revokes the refreshed token and its refresh token alike, so both later calls
        // must fail authentication.
        assertTrue(client.signOut(refreshed.token).signedOut)
        assertAuthenticationFailure { client.currentSession(refreshed.token) }
        assertAuthenticationFailure { client.refreshSession(refreshed.refreshToken, refreshed.sessionId) }
    }

    @Test
    fun familyCodeCreatedByOneAccountIsRedeemedByAnotherThatReadsTheSharedCalendar() = runBlocking {
        val owner = registered("pilot")
        val family = registered("family")
        val flight = CalendarEvent(
            id = "flight-1",
            kind = CalendarEventKind.FLIGHT,
            title = "IB3166",
            startDate = LocalDate.now(),
            code = "IB3166",
            originIATA = "MAD",
            destinationIATA = "CDG",
        )
        // The owner creates the code with a unique string for this call and a shared payload built
        // from one flight with MAD passed to buildFamilySharedData.
        val code = client.createFamilyAccessCode(
            owner.token,
            "android-family-code-${UUID.randomUUID()}",
            buildFamilySharedData(listOf(flight), "MAD"),
        )

        // The family account redeems the code by its display code, which must be non-null here,
        // and the grant comes back active.
        val grant = client.redeemFamilyAccessCode(family.token, "android-family-redeem-${UUID.randomUUID()}", code.displayCode!!)
        assertEquals("active", grant.status)
        assertEquals(listOf(family.user.uid), client.listFamilyAccess(owner.token).grants.map { it.familyUid })

        val received = client.listFamilyAccess(family.token).received.single()
        assertEquals(owner.user.uid, received.ownerUid)
        // The received shared data is turned into a string and parsed back by the same mapper the
        // app uses, so the flight must survive the round trip.
        val events = CalendarEventMapper.sharedPayload(received.sharedData.toString())
        assertEquals(listOf("IB3166"), events.map { it.code })
        assertEquals("CDG", events.single().destinationIATA)
    }

    @Test
    fun snapshotBasedOnAStaleRevisionIsRefusedWithTheRevisionConflictCode() = runBlocking {
        val account = registered("pilot")
        // The first upload that expects revision 0 commits revision 1, and loading the snapshot
        // returns the same snapshot.
        val first = upload(account.token, expectedRevision = 0)
        assertEquals(1L, first.snapshot.revision)
        assertEquals(first.snapshot, client.loadFullAccountSnapshot(account.token).snapshot)

        try {
            // A second upload still expecting revision 0 is now stale and must be rejected.
            upload(account.token, expectedRevision = 0)
            fail("A second upload on revision 0 must conflict")
        } catch (error: WorkerApiException) {
            assertEquals("full-account/revision-conflict", error.code)
        }
    }

    /**
     * Creates an email account with the role as its display name, then registers it with the role
     * passed as both arguments.
     */
    private suspend fun registered(role: String): WorkerSession {
        val session = client.createEmailAccount("crew-${UUID.randomUUID()}@example.com", "correct horse", role)
        client.registerAccount(session.token, role, role)
        return session
    }

    /**
     * Uploads one 96-byte chunk holding the bytes 0 to 95. With only one chunk, its lowercase hex
     * SHA-256 serves as the content hash, the manifest hash and the chunk hash. The same requestId
     * ties the begin, chunk and commit calls together.
     */
    private suspend fun upload(token: String, expectedRevision: Long): FullAccountCommitResponse {
        val chunk = ByteArray(96) { it.toByte() }
        val digest = MessageDigest.getInstance("SHA-256").digest(chunk).joinToString("") { "%02x".format(it) }
        val requestId = UUID.randomUUID().toString()
        val status = client.beginFullAccountSnapshot(
            token,
            FullAccountUploadRequest(
                requestId = requestId,
                snapshotID = UUID.randomUUID().toString(),
                syncEpoch = "epoch-1",
                expectedRevision = expectedRevision,
                contentHash = digest,
                chunkManifestHash = digest,
                chunkCount = 1,
                ciphertextByteCount = chunk.size.toLong(),
                sourceInstallationID = "android:test",
            ),
        )
        assertEquals("uploading", status.status)
        client.uploadFullAccountChunk(
            token,
            FullAccountChunkUploadRequest(requestId, 0, Base64.getUrlEncoder().withoutPadding().encodeToString(chunk), digest),
        )
        return client.commitFullAccountSnapshot(token, requestId)
    }

    /**
     * Passes only if the call throws a WorkerApiException that reports an authentication failure.
     * fail() throws an AssertionError, which the catch does not swallow, and any other exception
     * propagates.
     */
    private suspend fun assertAuthenticationFailure(call: suspend () -> Unit) {
        try {
            call()
            fail("Expected an authentication failure")
        } catch (error: WorkerApiException) {
            assertTrue(error.code, error.isAuthenticationFailure())
        }
    }
}
