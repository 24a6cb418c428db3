/*
 * Persists a user-chosen URI as the flight-document folder and reports the outcome as a string
 * resource in feedback.
 */
package com.welvinix.app

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun saveFlightDocumentFolder(
    context: Context,
    uri: Uri,
    actions: AndroidSettingsExternalActions,
    feedback: MutableState<Int?>,
) {
    val messageResId = try {
        // The grant is taken before saving, so a URI whose permission cannot be persisted is never
        // stored.
        context.contentResolver.takePersistableUriPermission(
            uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        val saved = actions.saveFlightDocumentFolder(uri.toString())
        if (saved) R.string.settings_flight_folder_saved else R.string.settings_save_failed
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        R.string.settings_save_failed
    }
    // Set only after the work finishes, whether it succeeded or failed.
    feedback.value = messageResId
}
