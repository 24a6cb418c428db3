/*
 * Drives MainActivity through Compose UI checks, using the base class's launch, click and wait
 * helpers. Some tests start from a first launch and walk through onboarding and account creation.
 * Others create an account with signedIn and launch straight into the signed-in app. They cover
 * the bottom-bar destinations for pilots and family members, and settings that persist across
 * recreation. They also cover the device lock and when it re-engages, the once-per-session
 * notification request, and a shared PDF reaching the roster upload.
 */
package com.welvinix.app

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : MainActivityTestBase() {
    @Test
    fun firstStartShowsOnboardingAndFinishingItAsAPilotWithABaseShowsTheCalendar() {
        launch()
        waitFor(text(com.welvinix.feature.onboarding.R.string.onboarding_tagline))
        click(text(com.welvinix.feature.onboarding.R.string.onboarding_continue))
        click(text(com.welvinix.feature.onboarding.R.string.role_pilot))
        click(text(com.welvinix.feature.onboarding.R.string.onboarding_continue))
        click(text(com.welvinix.feature.onboarding.R.string.rank_captain))
        click(text(com.welvinix.feature.onboarding.R.string.onboarding_continue))
        // The base is typed in lower case, yet the stored preference reads MAD.
        composeRule.onNode(hasSetTextAction()).performTextInput("mad")
        click(text(com.welvinix.feature.onboarding.R.string.onboarding_continue))
        click(text(com.welvinix.feature.onboarding.R.string.onboarding_continue))
        click(text(com.welvinix.feature.onboarding.R.string.onboarding_finish))

        // Finishing onboarding leads to the account screen, with the role, rank and base already
        // saved.
        waitFor(text(R.string.account_new))
        val stored = runBlocking { preferences.values.first() }
        assertEquals(UserRole.PILOT, stored.selectedRole)
        assertEquals(PilotProfessionalRank.CAPTAIN, stored.pilotRank)
        // The base is kept as pendingOnboardingBase, in upper case, before any account exists.
        assertEquals("MAD", stored.pendingOnboardingBase)

        click(text(R.string.account_new))
        composeRule.onNodeWithText(text(R.string.account_name)).performTextInput("Ana Pérez")
        // A random address keeps the new account from clashing with one made by another run.
        composeRule.onNodeWithText(text(R.string.recovery_email)).performTextInput("crew.${UUID.randomUUID()}@example.com")
        composeRule.onNodeWithText(text(R.string.recovery_password)).performTextInput("roster-2025")
        click(text(R.string.account_create))
        // Creating the account leads to the calendar.
        waitForCalendar()
    }

    @Test
    fun eachBottomBarDestinationOpens() {
        signedIn(UserRole.PILOT)
        launch()
        waitForCalendar()
        // Each pair is a destination label and a text that only that screen is expected to show.
        // isSelectable() picks the bar item rather than another node with the same label.
        listOf(
            R.string.destination_upload to text(com.welvinix.feature.upload.R.string.roster_choose),
            R.string.destination_logbook to text(com.welvinix.feature.logbook.R.string.lb_add),
            R.string.destination_documents to text(com.welvinix.feature.documents.R.string.docs_add),
            R.string.destination_payroll to text(com.welvinix.feature.payroll.R.string.payroll_add_payslip),
        ).forEach { (destination, shown) ->
            composeRule.onNode(isSelectable() and hasText(text(destination))).performClick()
            waitFor(shown)
        }
        // Ends by returning to the calendar through its own bar item.
        composeRule.onNode(isSelectable() and hasText(text(R.string.destination_calendar))).performClick()
        waitForCalendar()
    }

    @Test
    fun familyMembersGetTheirOwnDestinations() {
        signedIn(UserRole.FAMILY)
        launch()
        // Family destinations may not be shown yet, so the test waits for them before clicking.
        composeRule.waitUntil(TIMEOUT) { exists(isSelectable() and hasText(text(R.string.destination_when_home))) }
        composeRule.onNode(isSelectable() and hasText(text(R.string.destination_when_home))).performClick()
        waitFor(text(com.welvinix.feature.family.R.string.home_title))
        composeRule.onNode(isSelectable() and hasText(text(R.string.destination_track_flight))).performClick()
        waitFor(text(com.welvinix.feature.family.R.string.tracking_empty))
        // Family members get no upload destination.
        assertEquals(false, exists(isSelectable() and hasText(text(R.string.destination_upload))))
    }

    @Test
    fun settingsChangeAppearanceAndLanguageAndBothOutliveRecreation() {
        signedIn(UserRole.PILOT)
        launch()
        waitForDescription(text(R.string.settings))
        composeRule.onNodeWithContentDescription(text(R.string.settings)).performClick()
        click(text(R.string.settings_appearance))
        click(text(R.string.settings_appearance_dark))
        // The choice is checked in stored preferences, waiting until the write has landed.
        composeRule.waitUntil(TIMEOUT) { runBlocking { preferences.values.first() }.appearance == "dark" }
        click(text(R.string.language_description))
        click("Español")
        // Picking Español stores the language code es at once.
        assertEquals("es", AppLanguage.selected(context))

        // Recreation rebuilds the activity; the dark appearance and Español must both still be
        // selected afterwards.
        requireNotNull(scenario).recreate()
        waitFor(text(R.string.settings_appearance_dark))
        composeRule.onNode(hasText(text(R.string.settings_appearance_dark)) and isSelected()).assertExists()
        composeRule.onNodeWithText("Español").assertExists()
        assertEquals("es", AppLanguage.selected(context))
    }

    @Test
    fun theDeviceLockShowsTheUnlockScreenAndRelocksOnlyWhenTheUserLeaves() {
        signedIn(UserRole.PILOT)
        // The lock is switched on before launch, so the first screen is the unlock prompt.
        runBlocking { preferences.updateDeviceLock(true) }
        launch()
        waitFor(text(R.string.settings_unlock))
        assertEquals(false, exists(isSelectable() and hasText(text(R.string.destination_calendar))))
        val activity = activity()
        val keyguard = shadowOf(context.getSystemService(KeyguardManager::class.java)!!)

        // With the screen lock removed there is nothing to confirm: the security settings open.
        keyguard.setIsDeviceSecure(false)
        click(text(R.string.settings_unlock))
        assertEquals(Settings.ACTION_SECURITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        keyguard.setIsDeviceSecure(true)
        click(text(R.string.settings_unlock))
        val confirm = shadowOf(activity).nextStartedActivityForResult
        // Answering the confirm request with RESULT_OK unlocks the app and shows the calendar.
        shadowOf(activity).receiveResult(confirm.intent, Activity.RESULT_OK, null)
        waitForCalendar()

        // A trip to the app's own document picker keeps the app unlocked, so the pick arrives.
        composeRule.onNode(isSelectable() and hasText(text(R.string.destination_upload))).performClick()
        click(text(com.welvinix.feature.upload.R.string.roster_choose))
        // The picker launch must have been recorded before the app is left.
        requireNotNull(shadowOf(activity).nextStartedActivityForResult)
        leaveAndReturn()
        waitFor(text(com.welvinix.feature.upload.R.string.roster_choose))
        // Coming back from the picker shows the upload screen, not the unlock prompt.
        assertEquals(false, exists(hasText(text(R.string.settings_unlock))))

        // Leaving the app locks it again.
        leaveAndReturn()
        waitFor(text(R.string.settings_unlock))
    }

    @Test
    fun theNotificationPermissionIsAskedOncePerSession() {
        signedIn(UserRole.PILOT)
        launch()
        waitForCalendar()
        // The first resumed calendar asks for POST_NOTIFICATIONS.
        val asked = requireNotNull(shadowOf(activity()).lastRequestedPermission)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // A denial returns to the activity, which resumes; it must not ask again.
        leaveAndReturn()
        waitForCalendar()
        // assertSame passes only if the last recorded request is the same object, so resuming
        // asked for nothing new.
        assertSame(asked, shadowOf(activity()).lastRequestedPermission)
    }

    @Test
    fun aSharedPdfReachesTheRosterUpload() {
        signedIn(UserRole.PILOT)
        // The file sits in the flight-documents folder of the cache directory, a path the
        // com.welvinix.app.files FileProvider must serve, or getUriForFile throws.
        val file = File(context.cacheDir, "flight-documents/turnos-mayo.pdf").apply {
            parentFile?.mkdirs()
            writeText("%PDF-1.4\n%%EOF\n")
        }
        val uri = FileProvider.getUriForFile(context, "com.welvinix.app.files", file)
        launch(
            Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_SEND)
                .setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, uri),
        )
        // The file is no roster, so the import ends with a problem rather than rows; either way the
        // upload has read the shared file and its tab is in front.
        composeRule.waitUntil(TIMEOUT) { activity().model.upload.state.value.let { !it.busy && it.problem != null } }
        composeRule.onNode(hasText(text(R.string.upload_roster_tab)) and isSelected()).assertExists()
        // The pending PDF is cleared once the upload has taken it.
        assertNull(activity().model.pendingPdf.value)
        // The incoming roster counter reads 1 after this one shared file.
        assertEquals(1, activity().model.incomingRosterSequence.value)
    }

    private fun leaveAndReturn() {
        // Moving to CREATED stops the activity, as leaving the app does; RESUMED brings it back.
        requireNotNull(scenario).moveToState(Lifecycle.State.CREATED)
        requireNotNull(scenario).moveToState(Lifecycle.State.RESUMED)
    }

    /** Signs an account in through the app's own RecoveryController and completes onboarding. */
    private fun signedIn(role: UserRole) = runBlocking {
        // A separate database instance is opened only to create the account, and it is closed
        // before launch.
        val database = MiPrograDatabase.create(context)
        RecoveryController(context, database).createAccount(
            "crew.${UUID.randomUUID()}@example.com",
            "roster-2025",
            "Ana Pérez",
            if (role == UserRole.FAMILY) "family" else "pilot",
        )
        database.close()
        // The rank is CAPTAIN only for pilots and null for family; the last two arguments are
        // null.
        preferences.markOnboardingComplete(role, PilotProfessionalRank.CAPTAIN.takeIf { role == UserRole.PILOT }, null, null)
    }
}
