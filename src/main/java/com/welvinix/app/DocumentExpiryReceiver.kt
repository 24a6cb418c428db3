/*
 * Posts an expiry reminder when an alarm broadcast arrives carrying a document title, an ISO date
 * of expiry and a count of days before it. If any of the three extras is missing or malformed, the
 * broadcast is dropped without a notification. Otherwise it builds texts in the app's language,
 * makes sure the channel exists and posts a notice that opens the main activity. The extra keys in
 * the companion must equal the literal keys that DocumentExpiryScheduler writes.
 */
package com.welvinix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import java.time.LocalDate

class DocumentExpiryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(TITLE)?.takeIf { it.isNotBlank() } ?: return
        val expiry = intent.getStringExtra(EXPIRY)?.let { value ->
            runCatching { LocalDate.parse(value) }.getOrNull()
        } ?: return
        // The default of -1 marks a missing extra, so it is rejected. Zero is kept because it
        // means the day of expiry itself.
        val days = intent.getIntExtra(DAYS, -1).takeIf { it >= 0 } ?: return

        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // Texts follow the language chosen in the app, which below API 33 the system does not apply.
        val strings = AppLanguage.wrap(context)
        // Creating a channel whose id already exists does not duplicate it, so repeating this on
        // every broadcast is harmless.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                strings.getString(R.string.document_expiry_channel),
                NotificationManager.IMPORTANCE_DEFAULT,
            ),
        )
        val opener = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 gives every notice the same PendingIntent. That is enough because the
        // opener carries no per-document data.
        val pending = PendingIntent.getActivity(
            context,
            0,
            opener,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // On the day itself the date is left out. For any other count, both the count and the date
        // go into the text.
        val text = if (days == 0) {
            strings.getString(R.string.document_expiry_today, title)
        } else {
            strings.getString(R.string.document_expiry_days, title, days, expiry)
        }
        // The same title, expiry and count replace an earlier notice. The 90, 30 and 7 day notices
        // for one document stay as separate entries.
        val identifier = "$title:$expiry:$days".hashCode()
        manager.notify(
            identifier,
            NotificationCompat.Builder(context, CHANNEL)
                // A monochrome platform icon: the colour launcher icon shows as a blank square in
                // the status bar.
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle(strings.getString(R.string.document_expiry_title))
                .setContentText(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build(),
        )
    }

    companion object {
        const val CHANNEL = "document-expiry"
        const val TITLE = "document-title"
        const val EXPIRY = "document-expiry"
        const val DAYS = "notice-days"
    }
}
