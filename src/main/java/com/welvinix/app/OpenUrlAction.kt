/*
 * Opens a URL string by starting an ACTION_VIEW intent for the parsed Uri from the held activity.
 */
package com.welvinix.app

import android.content.Intent
import android.net.Uri

class OpenUrlAction(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(url: String) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
