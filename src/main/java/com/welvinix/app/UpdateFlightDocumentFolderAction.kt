/*
 * Saves a flight document folder id, which may be null, to the activity's preferences and returns
 * true when the save completes.
 */
package com.welvinix.app

import kotlin.coroutines.cancellation.CancellationException

class UpdateFlightDocumentFolderAction(private val activity: MainActivity) : suspend (String?) -> Boolean {
    override suspend fun invoke(folderId: String?): Boolean {
        return try {
            activity.preferences.updateFlightDocumentFolder(folderId)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other Exception thrown while saving becomes false; cancellation propagates.
            false
        }
    }
}
