/*
 * Checks that each DevicePreferencesRepository writer can be read back through the values flow.
 * That includes reads from a second instance built on the same context, so writes outlive the
 * instance that made them. The second test follows a pending onboarding base from
 * markOnboardingComplete through bindPendingOnboardingBase to clearPendingOnboardingBase. The
 * third checks what clearDeletedAccount removes and what it keeps.
 */
package com.welvinix.core.data.preferences

import android.content.Context
import com.welvinix.core.model.CrewToolsDraft
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DevicePreferencesRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyWriterIsReadBackThroughValues() = runBlocking {
        val preferences = DevicePreferencesRepository.create(context)
        preferences.updateAppearance("dark")
        preferences.updateDeviceLock(true)
        // The blank entry does not come back; only the two addresses are read.
        preferences.updateFlightDocumentRecipients(listOf("ops@example.com", "", "crew@example.com"))
        preferences.updateFlightDocumentFolder("content://documents/tree/flight")
        preferences.updateCrewTools(CrewToolsDraft(people = "3", cabinGroups = listOf(1, 2)))
        preferences.updateAccountUID("account-uid-0001")
        preferences.markOnboardingComplete(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, null, "MAD")

        // A fresh instance reads the values written through the first one.
        val values = DevicePreferencesRepository.create(context).values.first()
        assertEquals("dark", values.appearance)
        assertTrue(values.deviceLockEnabled)
        assertEquals(listOf("ops@example.com", "crew@example.com"), values.flightDocumentRecipients)
        assertEquals("content://documents/tree/flight", values.flightDocumentFolderUri)
        assertEquals(CrewToolsDraft(people = "3", cabinGroups = listOf(1, 2)), values.crewTools)
        assertEquals("account-uid-0001", values.lastAccountUID)
        assertTrue(values.onboardingComplete)
        assertEquals(UserRole.PILOT, values.selectedRole)
        assertEquals(PilotProfessionalRank.CAPTAIN, values.pilotRank)

        preferences.restartOnboarding()
        // Passing null removes the stored folder, so the read gives null.
        preferences.updateFlightDocumentFolder(null)
        // An appearance the repository does not recognise reads back as system.
        preferences.updateAppearance("sepia")
        val restarted = preferences.values.first()
        assertFalse(restarted.onboardingComplete)
        assertNull(restarted.flightDocumentFolderUri)
        assertEquals("system", restarted.appearance)
    }

    @Test
    fun aPendingOnboardingBaseIsBoundToTheFirstAccountAndClearedOnlyForIt() = runBlocking {
        val preferences = DevicePreferencesRepository.create(context)
        // No owner is passed, so the base BCN stays pending with a null owner until an account
        // binds it.
        preferences.markOnboardingComplete(UserRole.CABIN_CREW, null, null, "BCN")
        assertEquals("BCN" to null, preferences.values.first().let { it.pendingOnboardingBase to it.pendingOnboardingBaseOwnerUID })

        preferences.bindPendingOnboardingBase("account-uid-0001")
        // The second bind is ignored: the first account to bind keeps the base.
        preferences.bindPendingOnboardingBase("account-uid-0002")
        assertEquals("account-uid-0001", preferences.values.first().pendingOnboardingBaseOwnerUID)

        // Another account, or a base that changed meanwhile, leaves the pending base in place.
        preferences.clearPendingOnboardingBase("account-uid-0002", "BCN")
        // The owner matches but the base passed is MAD, not the stored BCN, so nothing is cleared.
        preferences.clearPendingOnboardingBase("account-uid-0001", "MAD")
        assertEquals("BCN", preferences.values.first().pendingOnboardingBase)

        // Owner and base both match, so the base and its owner are cleared together.
        preferences.clearPendingOnboardingBase("account-uid-0001", "BCN")
        val cleared = preferences.values.first()
        assertNull(cleared.pendingOnboardingBase)
        assertNull(cleared.pendingOnboardingBaseOwnerUID)
    }

    @Test
    fun aDeletedAccountLeavesNoUIDOrPendingBaseBehind() = runBlocking {
        val preferences = DevicePreferencesRepository.create(context)
        preferences.markOnboardingComplete(UserRole.PILOT, null, "account-uid-0001", "MAD")
        preferences.updateAccountUID("account-uid-0001")
        // Clearing a deleted account removes the last UID and the pending base with its owner, yet
        // leaves onboarding marked complete.
        preferences.clearDeletedAccount()
        val values = preferences.values.first()
        assertNull(values.lastAccountUID)
        assertNull(values.pendingOnboardingBase)
        assertNull(values.pendingOnboardingBaseOwnerUID)
        assertTrue(values.onboardingComplete)
    }
}
