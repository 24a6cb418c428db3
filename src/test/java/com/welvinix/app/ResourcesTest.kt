/*
 * Checks the resources of the app and the feature modules under Robolectric. One test walks every
 * field of each package's R class by reflection and resolves it according to its resource type,
 * reading strings in both Spanish and English. Other tests inflate the widget layout, format
 * strings with the argument types callers use, and load the bundled airport catalog. inLanguage
 * builds a configuration context so the same id can be read in each locale.
 */
package com.welvinix.app

import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.time.LocalDate
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Works on a copy of the configuration, so the application context's own locale is left
     * unchanged.
     */
    private fun inLanguage(tag: String): Context = context.createConfigurationContext(
        Configuration(context.resources.configuration).apply { setLocale(Locale.forLanguageTag(tag)) },
    )

    @Test
    fun everyIdOfTheCommittedRClassesResolves() {
        val spanish = inLanguage("es")
        val english = inLanguage("en")
        // Adds up, over every package, the fields of all nested R classes. Each field that passes
        // its check counts as one; a failing check throws rather than returning false.
        val checked = PACKAGES.sumOf { pkg ->
            Class.forName("$pkg.R").declaredClasses.sumOf { type ->
                type.declaredFields.count { field ->
                    val id = field.getInt(null)
                    when (type.simpleName) {
                        "string" -> {
                            // A blank text in either language fails, with the field name as the
                            // message.
                            assertTrue(field.name, spanish.getString(id).isNotBlank())
                            assertTrue(field.name, english.getString(id).isNotBlank())
                        }
                        "layout" -> context.resources.getLayout(id).close()
                        "xml" -> context.resources.getXml(id).close()
                        "drawable", "mipmap" -> assertNotNull(field.name, context.getDrawable(id))
                        else -> assertEquals(field.name, context.resources.getResourceEntryName(id).replace('.', '_'))
                    }
                    true
                }
            }
        }
        // A lower bound on the count, so the test fails if the walk finds far fewer fields than
        // exist instead of passing on almost nothing.
        assertTrue(checked > 850)
        // The language picker offers es and en: each gets its own texts.
        assertNotEquals(spanish.getString(R.string.cancel), english.getString(R.string.cancel))
    }

    @Test
    fun widgetLayoutHoldsTheViewsNextActivityWidgetSets() {
        val root = LayoutInflater.from(context).inflate(R.layout.widget_next_activity, null)
        // These are the root and text view ids that NextActivityWidgetTest reads from the placed
        // widget.
        assertEquals(R.id.widget_root, root.id)
        listOf(R.id.widget_title, R.id.widget_activity, R.id.widget_detail).forEach {
            assertNotNull(root.findViewById<TextView>(it))
        }
    }

    // The arguments are those the callers pass (types and count); every value must show in the text.
    @Test
    fun formattedStringsShowEveryArgumentTheirCallersPass() {
        // Each pair is a string id and an argument array. Every argument's toString must appear in
        // the result, so 30 must show as "30" and a LocalDate in its ISO form.
        val cases = listOf(
            R.string.document_expiry_days to arrayOf<Any>("Pasaporte", 30, LocalDate.of(2026, 2, 10)),
            R.string.document_expiry_today to arrayOf<Any>("Pasaporte"),
            R.string.device_calendar_done to arrayOf<Any>(12),
            R.string.account_sync_recovered to arrayOf<Any>(41, 17),
            R.string.recovery_counts to arrayOf<Any>(41, 17),
            R.string.recovery_conflicts to arrayOf<Any>(3),
            R.string.settings_print_calendar_detail to arrayOf<Any>(23),
            R.string.calendar_clear_confirm_body to arrayOf<Any>(LocalDate.of(2025, 7, 7), LocalDate.of(2025, 7, 13)),
            R.string.flight_document_photo_name to arrayOf<Any>(3),
            com.welvinix.feature.logbook.R.string.lb_unreadable to arrayOf<Any>(2),
            com.welvinix.feature.logbook.R.string.lb_block_pending to arrayOf<Any>(4),
            com.welvinix.feature.payroll.R.string.payroll_roster_ima to arrayOf<Any>(5),
            com.welvinix.feature.payroll.R.string.payroll_roster_positioning to arrayOf<Any>("03:10", "02:05"),
            com.welvinix.feature.tools.R.string.cabin_group_number to arrayOf<Any>(2, 4),
            com.welvinix.feature.tools.R.string.clock_day_offset to arrayOf<Any>("01:13", 1),
            com.welvinix.feature.tools.R.string.rest_margin to arrayOf<Any>("00:01", "00:10"),
            com.welvinix.feature.family.R.string.tracking_time to arrayOf<Any>("01/07/2025 08:00", "Europe/Madrid", "01/07/2025 10:25", "Europe/London"),
        )
        // Both languages are formatted with the same arguments, so neither translation may drop or
        // reorder away a placeholder.
        listOf(inLanguage("es"), inLanguage("en")).forEach { localized ->
            cases.forEach { (id, args) ->
                val text = localized.getString(id, *args)
                args.forEach { assertTrue("$text lacks $it", text.contains(it.toString())) }
            }
        }
    }

    @Test
    fun airportCatalogGivesEachAirportItsTimeZone() = runBlocking {
        // The identity map is looked up by both three-letter and four-letter codes, as MAD and
        // GCLP show, and each identity maps to its ICAO code.
        val catalog = LocalAirportCatalog(context)
        val identities = catalog.loadIdentities()
        assertEquals("Europe/Madrid", identities.getValue("MAD").timeZoneIdentifier)
        assertEquals("Atlantic/Canary", identities.getValue("GCLP").timeZoneIdentifier)
        assertEquals("LEMD", identities.getValue("MAD").icao)
        val madrid = catalog.load().getValue("MAD")
        // Coordinates are compared to within 0.05 degrees.
        assertEquals(40.47, madrid.latitude, 0.05)
        assertEquals(-3.56, madrid.longitude, 0.05)
    }

    private companion object {
        /**
         * Class.forName throws for any listed package without a compiled R class, failing the
         * walk.
         */
        val PACKAGES = listOf(
            "com.welvinix.app",
            "com.welvinix.feature.calendar",
            "com.welvinix.feature.documents",
            "com.welvinix.feature.family",
            "com.welvinix.feature.logbook",
            "com.welvinix.feature.onboarding",
            "com.welvinix.feature.payroll",
            "com.welvinix.feature.tools",
            "com.welvinix.feature.upload",
        )
    }
}
