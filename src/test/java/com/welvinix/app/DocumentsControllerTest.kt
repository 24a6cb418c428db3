/*
 * Drives DocumentsController from picking a PDF through review and save to expiry reminders. Setup
 * builds the controller and starts observe() on a background scope, as the app does. select()
 * reads a generated medical certificate into a review, saveReview() stores it, and saving leads to
 * four alarms at 09:00 local time. The tests fire one of those alarms through
 * DocumentExpiryReceiver, reschedule the alarms after a boot broadcast, and fix a date in the
 * wrong format.
 */
package com.welvinix.app

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.feature.documents.DocumentsState
import com.welvinix.feature.documents.PersonalDocumentKind
import com.welvinix.feature.documents.R
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DocumentsControllerTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private lateinit var database: MiPrograDatabase
    private lateinit var documents: DocumentsController
    private val observing = CoroutineScope(Dispatchers.Default + Job())
    /**
     * A getter, so each read fetches the current shadow of the AlarmManager.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val dates = DateTimeFormatter.ofPattern("dd/MM/yyyy")
    /**
     * 200 days ahead keeps all four notices (90, 30, 7 and 0 days before) in the future; the issue
     * date is one year before it.
     */
    private val expiry = LocalDate.now().plusDays(200)
    private val issued = expiry.minusYears(1)

    @Before
    fun open() {
        database = MiPrograDatabase.create(context)
        // As MainState builds and starts it.
        documents = DocumentsController(context, database)
        observing.launch { documents.observe() }
    }

    @After
    fun close() {
        // The observer is stopped and joined before the database closes, so it cannot read a
        // closed database.
        runBlocking { observing.coroutineContext.job.cancelAndJoin() }
        database.close()
    }

    /**
     * Suspends until a state matches the predicate, failing after 10 seconds.
     */
    private suspend fun state(predicate: (DocumentsState) -> Boolean) = withTimeout(10_000) { documents.state.first(predicate) }

    // 09:00 local time on each notice day before the expiry, and on the day itself.
    private fun noticeTimes(expiry: LocalDate) =
        listOf(90L, 30L, 7L, 0L).map { expiry.minusDays(it).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() }

    /**
     * The lines give the certificate's class, the holder, the birth date and the issue and expiry
     * dates in dd/MM/yyyy.
     */
    private fun medicalCertificate() = pickedPdf(
        context,
        "medical.pdf",
        "CERTIFICADO MEDICO CLASE 1 / MEDICAL CERTIFICATE CLASS 1",
        "Titular: GARCIA LOPEZ, ANA",
        "Fecha de nacimiento: 14/03/1988",
        "Fecha de emision: ${issued.format(dates)}",
        "Valido hasta: ${expiry.format(dates)}",
    )

    @Test
    fun aMedicalCertificateIsDetectedSavedAndRemindedOfBeforeItExpires() = runBlocking {
        documents.select(medicalCertificate())
        val review = requireNotNull(documents.state.value.review)
        assertEquals(PersonalDocumentKind.MEDICAL, review.kind)
        assertEquals(context.getString(R.string.docs_kind_medical), review.title)
        assertEquals("Class 1", review.documentClass)
        // Dates read as dd/MM/yyyy in the PDF come back in the review as ISO strings.
        assertEquals(issued.toString() to expiry.toString(), review.issuedAt to review.expiresAt)

        documents.saveReview()
        val saved = state { it.items.isNotEmpty() }.items.single()
        assertEquals(expiry, saved.expiresAt)
        // The alarms are set after the save, off the test thread, so the test polls until all four
        // exist.
        withTimeout(10_000) { while (alarms.scheduledAlarms.size < 4) delay(20) }
        assertEquals(noticeTimes(expiry), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())

        // The 30-day alarm fires.
        val notice = alarms.scheduledAlarms.single { it.triggerAtMs == noticeTimes(expiry)[1] }
        // Replays the intent stored in the alarm's PendingIntent through the receiver, as the
        // system would when the alarm fires.
        DocumentExpiryReceiver().onReceive(context, shadowOf(notice.operation).savedIntent)
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(context.getString(com.welvinix.app.R.string.document_expiry_title), shadowOf(posted).contentTitle)
        // The text is filled from the document title, the 30 days left and the expiry date.
        assertEquals(context.getString(com.welvinix.app.R.string.document_expiry_days, saved.title, 30, expiry), shadowOf(posted).contentText)
    }

    @Test
    fun afterABootTheRemindersAreScheduledAgain() = runBlocking {
        documents.select(medicalCertificate())
        documents.saveReview()
        withTimeout(10_000) { while (alarms.scheduledAlarms.size < 4) delay(20) }
        // Stops the observer so it cannot set the alarms again once they are cancelled by hand.
        observing.cancel()
        val manager = context.getSystemService(AlarmManager::class.java)!!
        alarms.scheduledAlarms.forEach { manager.cancel(it.operation!!) }
        assertTrue(alarms.scheduledAlarms.isEmpty())

        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Runs the main looper so the boot broadcast is delivered before the wait below.
        shadowOf(Looper.getMainLooper()).idle()
        withTimeout(10_000) { while (alarms.scheduledAlarms.size < 4) delay(20) }
        assertEquals(noticeTimes(expiry), alarms.scheduledAlarms.map { it.triggerAtMs }.sorted())
    }

    @Test
    fun aBadlyTypedDateCanBeCorrectedAndSaved() = runBlocking {
        documents.select(medicalCertificate())
        val review = requireNotNull(documents.state.value.review)
        // The test expects saveReview to reject "31/12/2031": the error flag is set and the typed
        // text is kept.
        documents.review(review.copy(expiresAt = "31/12/2031"))
        documents.saveReview()
        assertTrue(documents.state.value.error)
        assertEquals("31/12/2031", documents.state.value.review?.expiresAt)

        // The same date in ISO form is accepted and saved as 31 December 2031.
        documents.review(review.copy(expiresAt = "2031-12-31"))
        documents.saveReview()
        assertFalse(documents.state.value.error)
        assertEquals(LocalDate.of(2031, 12, 31), state { it.items.isNotEmpty() }.items.single().expiresAt)
    }
}
