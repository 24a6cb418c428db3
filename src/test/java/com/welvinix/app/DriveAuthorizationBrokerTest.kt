/*
 * Checks under Robolectric that the access token from a broker grant is accepted by the Drive
 * binary client. The stub servers start first, and the broker is attached to a fully set-up
 * activity. A grant is then requested, and the connection metadata must carry an identifier
 * beginning with drive:v1:.
 */
package com.welvinix.app

import android.app.Activity
import com.welvinix.core.network.drive.DriveBinaryClient
import com.welvinix.core.network.drive.UrlConnectionDriveBinaryTransport
import com.welvinix.stubs.server.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The Drive authorization the sync asks for, used on the Drive replacement. */
@RunWith(RobolectricTestRunner::class)
class DriveAuthorizationBrokerTest {
    @Test
    fun aGrantFromTheAttachedActivityAuthorizesDriveCalls() = runBlocking {
        StubServers.start()
        val broker = DriveAuthorizationBroker()
        broker.attach(Robolectric.buildActivity(Activity::class.java).setup().get())

        val grant = broker.grant()
        val metadata = DriveBinaryClient(UrlConnectionDriveBinaryTransport()).connectionMetadata(grant.accessToken)
        assertTrue(metadata.connectionID.startsWith("drive:v1:"))
    }
}
