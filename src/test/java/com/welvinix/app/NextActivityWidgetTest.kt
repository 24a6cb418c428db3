/*
 * Checks the home-screen widget end to end. It signs in a pilot, completes onboarding and saves a
 * calendar activity for tomorrow through CalendarEditController, then closes that database. It
 * then places a NextActivityWidget through Robolectric's AppWidgetManager shadow and polls the
 * widget's text views until the saved activity code appears.
 */
package com.welvinix.app

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.preferences.DevicePreferencesRepository
import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NextActivityWidgetTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun thePlacedWidgetShowsTheNextActivityFromTheDatabase() {
        // Taken from the real clock so the activity is always in the future whichever day the test
        // runs; its toString is the yyyy-MM-dd text the detail view is compared with.
        val tomorrow = LocalDate.now().plusDays(1)
        runBlocking {
            val database = MiPrograDatabase.create(context)
            val account = signedInPilot(context, database)
            DevicePreferencesRepository.create(context).markOnboardingComplete(UserRole.PILOT, PilotProfessionalRank.CAPTAIN, null, null)
            val edit = CalendarEditController(database, account)
            edit.new()
            edit.update(requireNotNull(edit.draft.value).copy(title = "Simulador", code = "SIM", date = tomorrow.toString(), start = "08:00", end = "12:00"))
            edit.save()
            // Closed once saving is done; the widget's own load has to find the saved row.
            database.close()
        }

        val widgets = shadowOf(AppWidgetManager.getInstance(context))
        val id = widgets.createWidget(NextActivityWidget::class.java, R.layout.widget_next_activity)
        val view = widgets.getViewFor(id)
        // The not-null assertion fails the test at once if the layout lacks one of the ids.
        fun shown(field: Int) = view.findViewById<TextView>(field)!!.text.toString()
        // onUpdate loads on a worker thread; the texts arrive when it hands the views over.
        val deadline = System.currentTimeMillis() + 20_000
        // Checks every 50 ms for up to 20 s; if the deadline passes, the loop just ends and the
        // assertions below report what was shown.
        while (shown(R.id.widget_activity) != "SIM" && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(context.getString(R.string.widget_title), shown(R.id.widget_title))
        assertEquals("SIM", shown(R.id.widget_activity))
        assertEquals(tomorrow.toString(), shown(R.id.widget_detail))
    }
}
