/*
 * Shows the next calendar activity in a home-screen widget for the role picked in device
 * preferences. onUpdate loads the preferences and the matching snapshot on the IO dispatcher and
 * picks one event with selectNextActivity. It then builds a RemoteViews for each widget id,
 * showing either that event or an empty-state prompt, and makes a tap open the app's launch
 * activity. requestRefresh runs the same path by broadcasting an update to every placed instance.
 */
package com.welvinix.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import com.welvinix.core.data.calendar.CalendarRepository
import com.welvinix.core.data.preferences.DevicePreferencesRepository
import com.welvinix.core.model.UserRole
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class NextActivityWidget : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        manager: AppWidgetManager,
        ids: IntArray,
    ) {
        // goAsync keeps the broadcast alive while a worker thread loads, so no disk I/O runs on the
        // main thread. finish in finally releases it even if loading fails. It is null when
        // onUpdate is called directly rather than from a broadcast.
        val pendingResult: PendingResult? = goAsync()
        Thread {
            try {
                // Texts follow the language chosen in the app, which below API 33 the system does
                // not apply.
                updateWidgets(AppLanguage.wrap(context), manager, ids)
            } finally {
                pendingResult?.finish()
            }
        }.start()
    }

    private fun updateWidgets(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // runBlocking holds the worker thread until loading ends. runCatching turns any failure
        // in reading preferences or the calendar into null, so an error shows the same empty state
        // as having no upcoming event.
        val event = runBlocking(Dispatchers.IO) {
            runCatching {
                val preferences = DevicePreferencesRepository.create(context)
                    .values
                    .first()
                val repository = CalendarRepository.create(context)
                // Only FAMILY reads the family snapshot, and every other role gets the
                // professional one.
                val events = when (preferences.selectedRole) {
                    UserRole.FAMILY -> repository.familySnapshot()
                    else -> repository.professionalSnapshot()
                }
                selectNextActivity(events, LocalDate.now())
            }.getOrNull()
        }
        ids.forEach { widgetId ->
            val views = RemoteViews(context.packageName, R.layout.widget_next_activity)
            views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title))
            if (event == null) {
                views.setTextViewText(R.id.widget_activity, context.getString(R.string.widget_empty))
                views.setTextViewText(
                    R.id.widget_detail,
                    context.getString(R.string.widget_open_calendar),
                )
            } else {
                views.setTextViewText(R.id.widget_activity, event.code ?: event.title)
                // A missing airport is dropped rather than printed. With only an origin the trip
                // is that one code, and with neither it is blank, so the separator below is left
                // out.
                val trip = listOfNotNull(event.originIATA, event.destinationIATA)
                    .joinToString(" \u2192 ")
                views.setTextViewText(
                    R.id.widget_detail,
                    "${event.startDate}${trip.takeIf(String::isNotBlank)?.let { " \u00b7 $it" }.orEmpty()}",
                )
            }
            val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            if (launch != null) {
                // Because the widget id is used as the request code, each widget gets its own
                // PendingIntent.
                val pending = PendingIntent.getActivity(
                    context,
                    widgetId,
                    launch,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                views.setOnClickPendingIntent(R.id.widget_root, pending)
            }
            manager.updateAppWidget(widgetId, views)
        }
    }

    companion object {
        fun requestRefresh(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            val ids = manager.getAppWidgetIds(
                ComponentName(context, NextActivityWidget::class.java),
            )
            // When no widgets are placed, nothing is broadcast.
            if (ids.isEmpty()) return
            context.sendBroadcast(
                Intent(context, NextActivityWidget::class.java).apply {
                    action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                },
            )
        }
    }
}
