/*
 * Runs the Drive upload, verify and download clients against the stub Drive server, using a token
 * from the app's own Drive authorization in a Robolectric activity. The upload reserves an object,
 * opens a resumable session, sends two chunks and verifies the object by SHA-256. The same hash
 * then checks a download to a temp file. A raw REST DELETE finally shows that verification reports
 * the object absent.
 */
package com.welvinix.core.network.drive

import android.app.Activity
import com.welvinix.platform.identity.AndroidGoogleDriveAuthorization
import com.welvinix.platform.identity.GoogleDriveAuthorizationOutcome
import com.welvinix.stubs.server.StubServers
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The app's Drive clients against the Drive replacement in stubs/server, with the app's Drive authorization. */
@RunWith(RobolectricTestRunner::class)
class DriveClientsTest {
    @Test
    fun fileIsUploadedListedDownloadedWithTheSameBytesAndDeleted() = runBlocking {
        val servers = StubServers.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The cast throws unless authorization returns Granted, so a refused grant fails the test
        // here.
        val token = (AndroidGoogleDriveAuthorization(activity).authorize() as GoogleDriveAuthorizationOutcome.Granted)
            .grant.accessToken
        val drive = DriveBinaryClient(UrlConnectionDriveBinaryTransport())
        // Larger than one 256 KiB chunk, so the upload goes on after a 308 with a Range.
        val bytes = Random(7).nextBytes(300 * 1024)
        // The lowercase hex SHA-256 of the payload, used by the object check and the download
        // check.
        val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        // The reserved object id plus the total size of 307,200 bytes (300 × 1024) describe the
        // whole upload.
        val upload = DriveUploadProtocol(drive.reserveObject(token), bytes.size.toLong())
        val session = (drive.start(upload, token) as DriveUploadStart.Session).url
        // The first chunk is exactly 262,144 bytes, so the server asks for the next chunk at that
        // offset.
        assertEquals(
            DriveUploadProgress.NextChunk(262_144),
            drive.uploadChunk(upload, session, token, 0, bytes.copyOfRange(0, 262_144)),
        )
        // The remaining 45,056 bytes finish the upload, and the client moves to verifying the
        // object.
        assertEquals(
            DriveUploadProgress.VerifyObject,
            drive.uploadChunk(upload, session, token, 262_144, bytes.copyOfRange(262_144, bytes.size)),
        )
        assertEquals(DriveObjectVerification.Verified, drive.verifyObject(upload, sha256, token))

        val destination = Files.createTempDirectory("drive").resolve("copy")
        // The download checks the expected size and hash as it writes to a fresh temp file, and
        // the bytes on disk must equal the original.
        assertEquals(
            DriveBinaryDownloadResult.Verified,
            DriveBinaryDownloadClient().download(upload.reservedObjectID, token, destination, bytes.size.toLong(), sha256),
        )
        assertArrayEquals(bytes, Files.readAllBytes(destination))

        // The app itself never deletes; the object is removed as Drive's REST API does.
        val delete = URL("${servers.driveUrl}/drive/v3/files/${upload.reservedObjectID}").openConnection() as HttpURLConnection
        delete.requestMethod = "DELETE"
        delete.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(204, delete.responseCode)
        // Once the object is deleted, the same check reports Absent rather than a hash mismatch.
        assertEquals(DriveObjectVerification.Absent, drive.verifyObject(upload, sha256, token))
    }
}
