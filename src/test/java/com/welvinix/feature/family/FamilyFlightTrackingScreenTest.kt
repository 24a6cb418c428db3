/*
 * Covers the family screens. Two tests show flight tracking wired to ExternalFlightBrowser and
 * check, through Robolectric's package manager and application shadows, whether a view intent for
 * the flight page starts. One test uses a fake installed browser and the other installs none. The
 * last test renders the family home screen with a return leg yesterday and a later leg, and
 * expects the "now at home" text.
 */
package com.welvinix.feature.family

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.welvinix.app.ExternalFlightBrowser
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.core.domain.calendar.CalendarEventKind
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FamilyFlightTrackingScreenTest {
    @get:Rule
    val composeRule = createComposeRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    private val tomorrow = LocalDate.now().plusDays(1)
    /**
     * Tomorrow's flight, 06:00 to 08:00 UTC, whose id forms the tracking button's tag.
     */
    private val flight = CalendarEvent(
        id = "roster-ib3456",
        kind = CalendarEventKind.FLIGHT,
        title = "IB3456",
        startDate = tomorrow,
        code = "IB3456",
        startInstant = tomorrow.atTime(6, 0).toInstant(ZoneOffset.UTC),
        endInstant = tomorrow.atTime(8, 0).toInstant(ZoneOffset.UTC),
        originIATA = "MAD",
        destinationIATA = "BCN",
    )

    // A browser installed on the device: it opens any https link.
    private fun installBrowser() {
        // The component only needs to exist for the package manager and is never really launched.
        val browser = ComponentName("org.example.browser", "org.example.browser.BrowserActivity")
        shadowOf(context.packageManager).apply {
            addActivityIfNotPresent(browser)
            // The filter matches ACTION_VIEW with the https scheme and the DEFAULT and BROWSABLE
            // categories, so the package manager resolves the https tracking link to this
            // activity.
            addIntentFilterForActivity(
                browser,
                IntentFilter(Intent.ACTION_VIEW).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addDataScheme("https")
                },
            )
        }
    }

    /**
     * The screen's open callback uses the composition's context and the tracking_external_title
     * string.
     */
    private fun showTracking() = composeRule.setContent {
        val context = LocalContext.current
        FamilyFlightTrackingScreen(listOf(flight)) { url ->
            ExternalFlightBrowser.open(context, url, context.getString(R.string.tracking_external_title))
        }
    }

    /**
     * Tapping the flight's tracking button, tagged "tracking-open-" plus the event id, only asks
     * for confirmation. The open button inside the dialog starts the browser.
     */
    private fun confirmOpen() {
        composeRule.onNodeWithTag("tracking-open-roster-ib3456").performClick()
        composeRule.onNode(hasText(context.getString(R.string.tracking_open)) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun openingTrackingStartsTheBrowserOnTheFlightPage() {
        installBrowser()
        showTracking()
        confirmOpen()

        val started = requireNotNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The flight page is built from the lower-cased flight code.
        assertEquals(Uri.parse("https://www.flightradar24.com/data/flights/ib3456"), started.data)
        // The intent names the resolved browser's package.
        assertEquals("org.example.browser", started.`package`)
    }

    @Test
    fun withoutABrowserNothingStartsAndTheScreenSaysSo() {
        showTracking()
        confirmOpen()

        // With no browser installed nothing is started, and the screen shows tracking_no_browser
        // instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        composeRule.onNode(hasText(context.getString(R.string.tracking_no_browser))).assertExists()
    }

    @Test
    fun aReturnToBaseYesterdayShowsTheCrewMemberHomeNow() {
        val today = LocalDate.now()
        // Builds legs with a date and a route but no times.
        fun leg(id: String, date: LocalDate, from: String, to: String) =
            CalendarEvent(id = id, kind = CalendarEventKind.FLIGHT, title = id, startDate = date, originIATA = from, destinationIATA = to)
        composeRule.setContent {
            // The last leg before today ended at MAD yesterday and the next leaves in three days,
            // so the home screen shows home_now.
            FamilyHomeScreen(listOf(leg("IB3457", today.minusDays(1), "BCN", "MAD"), leg("IB3458", today.plusDays(3), "MAD", "CDG")))
        }

        composeRule.onNode(hasText(context.getString(R.string.home_now))).assertExists()
    }
}
