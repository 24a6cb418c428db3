/*
 * Checks that DocumentExpiryScheduler.schedule replaces a document's earlier expiry alarms when
 * its date moves or is cleared, counted through Robolectric's shadow AlarmManager.
 */
package com.welvinix.app

import android.app.AlarmManager
import android.app.Application
import com.welvinix.feature.documents.PersonalDocumentItem
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentExpirySchedulerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)!!)

    @Test
    fun clearingOrMovingTheExpiryCancelsTheEarlierNotices() {
        val document = PersonalDocumentItem("doc-1", "Licencia", expiresAt = LocalDate.now().plusDays(40))
        DocumentExpiryScheduler.schedule(context, listOf(document))
        // Moving the expiry from 40 to 20 days ahead leaves a 30-day notice from the first call
        // that is no longer valid, so it has to be cancelled.
        DocumentExpiryScheduler.schedule(context, listOf(document.copy(expiresAt = LocalDate.now().plusDays(20))))
        // Only 7 days before and the day itself are still ahead for the new date.
        assertEquals(2, alarms.scheduledAlarms.size)

        DocumentExpiryScheduler.schedule(context, listOf(document.copy(expiresAt = null)))
        // With no expiry date, no alarm is left for the document.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
