package com.welvinix.app

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.welvinix.feature.documents.PersonalDocumentItem
import java.time.ZoneId

object DocumentExpiryScheduler {
    /**
     * Notices at 90, 30 and 7 days before expiry and on the expiry day; 0 selects the receiver's
     * "today" text.
     */
    private val noticeDays = intArrayOf(90, 30, 7, 0)

    fun schedule(context: Context, documents: List<PersonalDocumentItem>) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val now = System.currentTimeMillis()
        documents.forEach { document ->
            // Notices of an earlier date are cancelled first, so a cleared or moved expiry leaves
            // no stale alarm behind.
            noticeDays.forEach { days -> alarms.cancel(pendingIntent(context, document, days)) }
            val expiry = document.expiresAt ?: return@forEach
            // Expiry on day X gives alarms at 09:00 local time on and X.
            noticeDays.forEach { days ->
                val trigger = expiry.minusDays(days.toLong())
                    .atTime(9, 0)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli()
                // Past notices are skipped, so rescheduling an old document causes no burst of
                // stale alerts.
                if (trigger > now) {
                    alarms.setAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        trigger,
                        pendingIntent(context, document, days),
                    )
                }
            }
        }
    }

    /**
     * Rebuilds the same request codes; matching ignores extras, so this works after a title
     * change.
     */
    fun cancel(context: Context, document: PersonalDocumentItem) {
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        noticeDays.forEach { days ->
            alarms.cancel(pendingIntent(context, document, days))
        }
    }

    private fun pendingIntent(
        context: Context,
        document: PersonalDocumentItem,
        days: Int,
    ): PendingIntent {
        val identifier = "${document.id}:$days".hashCode()
        val intent = Intent(context, DocumentExpiryReceiver::class.java).apply {
            // These keys must equal DocumentExpiryReceiver's TITLE, EXPIRY and DAYS, or the
            // receiver drops the broadcast.
            putExtra("document-title", document.title)
            putExtra("document-expiry", document.expiresAt.toString())
            putExtra("notice-days", days)
        }
        return PendingIntent.getBroadcast(
            context,
            identifier,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
}
