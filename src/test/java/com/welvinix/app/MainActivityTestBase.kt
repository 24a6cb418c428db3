/*
 * Gives the Compose UI tests a shared harness around MainActivity under Robolectric. Before each
 * test it clears the lifecycle factory's cached instance, starts the stub servers and resets
 * device preferences. Subclasses then call launch and drive the screen with the wait and click
 * helpers. The scenario field ties launch, activity and close together: launch sets it, activity
 * reads the live activity through it, and close tears it down after each test. Every wait polls
 * the semantics tree and fails after TIMEOUT.
 */
package com.welvinix.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.welvinix.core.data.preferences.DevicePreferencesRepository
import com.welvinix.stubs.server.StubServers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

/** MainActivity launched under Robolectric from a first start, against the backend replacement in stubs/server. */
abstract class MainActivityTestBase {
    /**
     * An empty compose rule starts no activity itself; tests start MainActivity through
     * ActivityScenario, and the rule works on whatever Compose content is then on screen.
     */
    @get:Rule
    val composeRule = createEmptyComposeRule()

    protected val context: Application = RuntimeEnvironment.getApplication()
    protected val preferences = DevicePreferencesRepository.create(context)
    /**
     * Null until launch runs. close skips it when null, while activity throws.
     */
    protected var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun firstStart() = runBlocking {
        // lifecycle keeps the first AndroidViewModelFactory, with the first test's Application, in a
        // static field; each Robolectric test has an Application of its own.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
        // Started in setup, so the servers are running before any test launches the activity.
        StubServers.start()
        // The preference store outlives one test in Robolectric's shared sandbox, so each test
        // starts from first-start values.
        preferences.restartOnboarding()
        preferences.updateDeviceLock(false)
        preferences.updateAppearance("system")
        preferences.clearDeletedAccount()
    }

    @After
    fun close() {
        scenario?.close()
    }

    protected fun launch(intent: Intent? = null) {
        // With no intent, MainActivity's default intent is launched; a passed intent is launched
        // as is, so it must target MainActivity.
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch(intent)
    }

    protected fun activity(): MainActivity {
        var activity: MainActivity? = null
        // onActivity runs the block before returning, so activity is set by the check below; it
        // throws if launch was never called.
        requireNotNull(scenario).onActivity { activity = it }
        return requireNotNull(activity)
    }

    protected fun text(id: Int): String = context.getString(id)

    /**
     * fetchSemanticsNodes gives an empty list instead of failing when nothing matches, which lets
     * waitUntil call this repeatedly.
     */
    protected fun exists(matcher: SemanticsMatcher): Boolean =
        composeRule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    protected fun waitFor(shown: String) = composeRule.waitUntil(TIMEOUT) { exists(hasText(shown)) }

    protected fun waitForDescription(description: String) = composeRule.waitUntil(TIMEOUT) {
        exists(hasContentDescription(description))
    }

    protected fun waitForCalendar() = waitForDescription(text(com.welvinix.feature.calendar.R.string.calendar_search))

    /**
     * Waits first so the node exists; onNodeWithText still fails if the text matches more than one
     * node.
     */
    protected fun click(shown: String) {
        waitFor(shown)
        composeRule.onNodeWithText(shown).performClick()
    }

    protected companion object {
        /**
         * Milliseconds, so each wait allows 20 seconds.
         */
        const val TIMEOUT = 20_000L
    }
}
