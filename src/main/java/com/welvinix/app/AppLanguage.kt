/*
 * Stores and applies the per-app language choice. From API 33 the system LocaleManager holds it;
 * below that a private preferences file does. On older versions, wrap returns a context configured
 * for the stored tag. An empty tag means following the system language.
 */
package com.welvinix.app

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.LocaleList

object AppLanguage {
    private const val PREFERENCES = "mi-progra-display"
    private const val KEY = "language"

    fun selected(context: Context): String = if (Build.VERSION.SDK_INT >= 33) {
        // Only the first tag's language part is kept, so "en-GB,es" gives "en"; with no app
        // locales set this yields an empty string.
        context.getSystemService(LocaleManager::class.java)!!.applicationLocales.toLanguageTags()
            .substringBefore(',')
            .substringBefore('-')
    } else {
        // An unset key reads as empty, meaning the system default.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
            .getString(KEY, "")
            .orEmpty()
    }

    fun wrap(context: Context): Context {
        // From API 33 the system applies the app locale itself, so the context needs no wrapping.
        if (Build.VERSION.SDK_INT >= 33) return context
        val language = selected(context)
        if (language.isEmpty()) return context
        // Copies the configuration so the incoming context's own configuration is left unchanged.
        val configuration = Configuration(context.resources.configuration)
        configuration.setLocales(LocaleList.forLanguageTags(language))
        // The application's resources follow too, so toasts and exports read through the
        // application context use the chosen language.
        @Suppress("DEPRECATION")
        context.applicationContext?.resources?.updateConfiguration(configuration, context.resources.displayMetrics)
        return context.createConfigurationContext(configuration)
    }

    fun select(activity: Activity, language: String) {
        // Only the system default (empty), Spanish and English are accepted; anything else throws
        // IllegalArgumentException.
        require(language in listOf("", "es", "en"))
        if (Build.VERSION.SDK_INT >= 33) {
            activity.getSystemService(LocaleManager::class.java)!!.applicationLocales = LocaleList.forLanguageTags(language)
        } else {
            // commit writes synchronously, so the value is stored before recreate reads it back;
            // check throws if the write fails.
            check(
                activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY, language)
                    .commit(),
            )
            // Below API 33 nothing else reapplies the locale, so the activity must be rebuilt to
            // pick it up.
            activity.recreate()
        }
    }
}
