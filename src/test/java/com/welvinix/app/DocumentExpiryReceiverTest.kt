package com.welvinix.app

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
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
class DocumentExpiryReceiverTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)!!)
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java)!!)

    @Test
    fun aScheduledExpiryNoticePostsItsNotification() {
        val expiry = LocalDate.now().plusDays(40)
        DocumentExpiryScheduler.schedule(context, listOf(PersonalDocumentItem("doc-1", "Licencia", expiresAt = expiry)))
        // 90 days before is already past; 30 and 7 days before and the day itself remain.
        assertEquals(3, alarms.scheduledAlarms.size)

        alarms.fireAlarm(alarms.scheduledAlarms.minBy { it.triggerAtMs })
        shadowOf(Looper.getMainLooper()).idle()

        val posted = notifications.allNotifications.single()
        assertEquals(context.getString(R.string.document_expiry_title), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(
            context.getString(R.string.document_expiry_days, "Licencia", 30, expiry),
            posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString(),
        )
    }

    @Test
    fun clearingOrMovingTheExpiryCancelsTheEarlierNotices() {
        val document = PersonalDocumentItem("doc-1", "Licencia", expiresAt = LocalDate.now().plusDays(40))
        DocumentExpiryScheduler.schedule(context, listOf(document))
        DocumentExpiryScheduler.schedule(context, listOf(document.copy(expiresAt = LocalDate.now().plusDays(20))))
        // Only 7 days before and the day itself are still ahead for the new date.
        assertEquals(2, alarms.scheduledAlarms.size)

        DocumentExpiryScheduler.schedule(context, listOf(document.copy(expiresAt = null)))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }
}
