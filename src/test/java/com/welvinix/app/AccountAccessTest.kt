/*
 * Drives MainActivity through MainActivityTestBase's launch, click and wait helpers, and checks
 * each way into an account: Google, a passkey, Apple through a browser callback, and an email
 * sign-in with the wrong password. Each test reads activity().recoveryController to see which
 * account, if any, ended up signed in. Restarts close the scenario and launch again, so only what
 * the app persisted carries over.
 */
package com.welvinix.app

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.core.network.MiPrograWorkerClient
import com.welvinix.stubs.android.StubGoogleAccount
import com.welvinix.stubs.server.StubServers
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The account screen of MainActivity against the backend replacement and the sign-in stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountAccessTest : MainActivityTestBase() {
    /**
     * Every test starts from a pilot captain who has finished onboarding but holds no account.
     */
    @Before
    fun onboardedPilotWithoutAccount() = runBlocking {
        preferences.markOnboardingComplete(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, null, null)
    }

    @Test
    fun googleSignInKeepsItsSessionAcrossARestart() {
        launch()
        click(text(R.string.account_google))
        // In these tests, reaching the calendar is the sign that sign-in completed.
        waitForCalendar()

        // A new start builds a new controller, which reads the stored session back.
        requireNotNull(scenario).close()
        launch()
        waitForCalendar()
        assertEquals(StubGoogleAccount.EMAIL, activity().recoveryController.accountEmail())
        // The session is the server's own, and the sign-in registered the account. (Off the main thread:
        // the app's own coroutines need it meanwhile.)
        val controller = activity().recoveryController
        val access = CompletableFuture.supplyAsync { runBlocking { controller.familyAccess() } }
        // Calling waitForIdle inside the loop keeps the UI and its coroutines running while the
        // future is polled.
        composeRule.waitUntil(TIMEOUT) {
            composeRule.waitForIdle()
            access.isDone
        }
        // get() rethrows any failure of familyAccess, and that is what fails the test; the
        // returned value is not checked.
        access.get()
    }

    @Test
    fun aPasskeyRegisteredInSettingsSignsTheAccountInAgain() {
        // The account is signed in on its own database before the activity starts, and that
        // database is closed again before launch.
        val email = runBlocking {
            val database = MiPrograDatabase.create(context)
            signedInPilot(context, database).accountEmail().also { database.close() }
        }
        launch()
        waitForCalendar()
        composeRule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        // Below the fold of Robolectric's small screen.
        listOf(R.string.settings_privacy_security, R.string.settings_passkey).forEach {
            composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text(it)))
            composeRule.onNodeWithText(text(it)).performClick()
        }
        composeRule.waitUntil(TIMEOUT) {
            composeRule.waitForIdle()
            // The toast is the only visible sign in this test that the passkey was registered.
            ShadowToast.getTextOfLatestToast() == text(R.string.passkey_registered)
        }

        val controller = activity().recoveryController
        // Sign-out runs off the main thread for the same reason as familyAccess above, so after
        // the restart the passkey alone has to sign the account in.
        val signedOut = CompletableFuture.supplyAsync { runBlocking { controller.signOut() } }
        composeRule.waitUntil(TIMEOUT) {
            composeRule.waitForIdle()
            signedOut.isDone
        }
        requireNotNull(scenario).close()
        launch()
        waitFor(text(R.string.account_passkey))
        composeRule.onNodeWithText(text(R.string.account_passkey)).performScrollTo().performClick()
        waitForCalendar()
        // The passkey signs in the same account whose email was recorded before registration.
        assertEquals(email, activity().recoveryController.accountEmail())
    }

    @Test
    fun appleSignInCompletesFromTheCallbackIntent() {
        launch()
        waitFor(text(R.string.account_apple))
        // Below the fold of Robolectric's small screen.
        composeRule.onNodeWithText(text(R.string.account_apple)).performScrollTo().performClick()
        composeRule.waitUntil(TIMEOUT) {
            composeRule.waitForIdle()
            // The Apple button leaves the app, so the test waits for a recorded activity start
            // rather than a UI change.
            shadowOf(activity()).peekNextStartedActivity() != null
        }
        val browser = shadowOf(activity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)

        // The browser signs in at Apple, which sends it back to the app's callback.
        val page = URL(browser.data.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 and its Location header, which holds the app
        // callback, can be read directly.
        page.instanceFollowRedirects = false
        assertEquals(302, page.responseCode)
        val callback = Uri.parse(page.getHeaderField("Location"))
        assertEquals("miprogra", callback.scheme)

        requireNotNull(scenario).close()
        // The callback reaches a fresh start as its launch intent, so sign-in has to finish from
        // the intent alone.
        launch(Intent(Intent.ACTION_VIEW, callback, context, MainActivity::class.java))
        waitForCalendar()
        assertEquals("crew.apple@privaterelay.appleid.com", activity().recoveryController.accountEmail())
    }

    @Test
    fun aWrongPasswordShowsTheAppsError() {
        val email = "crew.${UUID.randomUUID()}@example.com"
        // The account is created straight on the backend with one password, and the test then
        // types a different one.
        runBlocking { MiPrograWorkerClient(StubServers.start().backendUrl).createEmailAccount(email, "roster-2025", "Ana") }
        launch()
        waitFor(text(R.string.recovery_email))
        composeRule.onNodeWithText(text(R.string.recovery_email)).performTextInput(email)
        composeRule.onNodeWithText(text(R.string.recovery_password)).performTextInput("roster-2024")
        click(text(R.string.recovery_sign_in))
        waitFor(text(R.string.account_access_failed))
        // A failed sign-in leaves no account UID behind.
        assertEquals(null, activity().recoveryController.accountUID())
    }
}
