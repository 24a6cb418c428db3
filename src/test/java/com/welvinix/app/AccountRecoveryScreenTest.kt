/*
 * Checks that signing out from the account recovery screen still clears the local session after
 * the stub backend has already ended it. The test creates an account through RecoveryController
 * and signs that token out directly with MiPrograWorkerClient, so the server no longer knows the
 * session. It then shows the screen and presses the change-account action. Finally it checks the
 * callback, the live controller and a fresh controller on the same database.
 */
package com.welvinix.app

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.network.MiPrograWorkerClient
import com.welvinix.stubs.server.StubServers
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** AccountRecoveryScreen with the app's RecoveryController against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class AccountRecoveryScreenTest {
    /**
     * Compose rule that hosts AccountRecoveryScreen and lets the test find, click and wait on its
     * nodes.
     */
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun signingOutClearsTheSessionEvenWhenTheServerNoLongerKnowsIt() {
        // Starts the stub servers that act as the backend; their backendUrl is used for the direct
        // sign-out below.
        val servers = StubServers.start()
        val database = MiPrograDatabase.create(context)
        val controller = RecoveryController(context, database)
        runBlocking {
            // A random address gives each run a new account, so an account left by an earlier run
            // cannot clash.
            controller.createAccount("crew.${UUID.randomUUID()}@example.com", "roster-2025", "Ana", "pilot")
            // The server ended the session already (e.g. expired or revoked elsewhere).
            MiPrograWorkerClient(servers.backendUrl).signOut(controller.validAccessToken())
        }
        // Collects every value passed to onAccountChanged, so the test can count the calls as well
        // as read their values.
        val changes = mutableListOf<String?>()
        composeRule.setContent {
            AccountRecoveryScreen(
                controller = controller,
                recoverLatest = { AccountRecoverySummary(Instant.now(), 0, 0) },
                onClose = {},
                onAccountChanged = { changes += it },
            )
        }

        composeRule.onNodeWithText(context.getString(R.string.recovery_change_account)).performClick()
        // Sign-out finishes asynchronously, so the test waits up to TIMEOUT for the sign-in text,
        // which appears once the screen has switched state.
        composeRule.waitUntil(TIMEOUT) {
            composeRule.onAllNodes(hasText(context.getString(R.string.recovery_sign_in))).fetchSemanticsNodes().isNotEmpty()
        }
        // Exactly one call, with null, means the screen reported a single change to "no account".
        assertEquals(listOf<String?>(null), changes)
        assertNull(controller.accountUID())
        // A new controller on the same database also has no account, so the session was cleared in
        // storage and not just in memory.
        assertNull(RecoveryController(context, database).accountUID())
    }

    private companion object {
        /**
         * Twenty seconds in milliseconds, the bound passed to waitUntil.
         */
        const val TIMEOUT = 20_000L
    }
}
