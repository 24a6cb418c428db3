/*
 * Opens flight pages only in a general-purpose web browser, not in an app that claims such links.
 * It probes browsable handlers with a neutral https address and keeps those whose filters name no
 * specific host. It then opens the user's default browser if that is among them, or else shows a
 * chooser listing only them. It returns false when the URL is rejected, no browser exists or the
 * launch fails.
 */
package com.welvinix.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

object ExternalFlightBrowser {
    fun open(context: Context, url: String, chooserTitle: String): Boolean {
        // The whole URL must match. For example, adding a query or a trailing slash after the
        // flight path makes it fail.
        if (!url.matches(FlightRadarUrl)) return false
        val pm = context.packageManager
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"))
            .addCategory(Intent.CATEGORY_BROWSABLE)
        // Only generic browsers: handlers whose filter declares no specific data authorities.
        val candidates = pm.queryIntentActivities(
            probe,
            PackageManager.MATCH_DEFAULT_ONLY or PackageManager.GET_RESOLVED_FILTER,
        ).filter { it.filter?.countDataAuthorities() == 0 }.map { it.activityInfo.packageName }.distinct()
        if (candidates.isEmpty()) return false
        // A default that is not a generic browser fails the takeIf, so the chooser is shown
        // instead.
        val defaultPackage = pm.resolveActivity(
            probe,
            PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName?.takeIf { it in candidates }
        val intent = if (defaultPackage != null) {
            openIntent(url, defaultPackage)
        } else {
            // The first candidate becomes the chooser's main intent and the rest are added as
            // initial intents, so each browser is listed once.
            Intent.createChooser(openIntent(url, candidates.first()), chooserTitle).apply {
                putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    candidates.drop(1).map { openIntent(url, it) }.toTypedArray(),
                )
            }
        }
        return try {
            context.startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * Pinning the package keeps the link from being routed to an app that handles this host.
     */
    private fun openIntent(url: String, packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(packageName)

    private val FlightRadarUrl = Regex("https://www\\.flightradar24\\.com/data/flights/[a-z0-9]+")
}
