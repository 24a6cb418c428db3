/*
 * Returns one identifier per installation, kept in private shared preferences: the stored value if
 * there is one, else ANDROID_ID when it matches the pattern, else a random UUID with an "android:"
 * prefix.
 */
package com.welvinix.app

import android.content.Context
import android.provider.Settings
import java.util.UUID

object AccountInstallationID {
    @Synchronized
    fun get(context: Context): String {
        val preferences = context.getSharedPreferences(
            "account-installation",
            Context.MODE_PRIVATE,
        )
        preferences.getString("id", null)?.let { return it }

        val stable = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        )?.takeIf { it.matches(Regex("[A-Za-z0-9._:-]{12,160}")) }
        val generated = stable ?: "android:${UUID.randomUUID()}"
        // commit writes at once and returns false on failure, so check throws
        // IllegalStateException rather than return an id that was not saved.
        check(
            preferences.edit()
                .putString("id", generated)
                .commit(),
        ) { "account/installation-id-unavailable" }
        return generated
    }
}
