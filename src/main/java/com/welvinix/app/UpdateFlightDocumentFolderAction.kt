package com.welvinix.app

class UpdateFlightDocumentFolderAction(private val activity: MainActivity) : suspend (String?) -> Boolean {
    override suspend fun invoke(folderId: String?): Boolean {
        return try {
            activity.preferences.updateFlightDocumentFolder(folderId)
            true
        } catch (e: Exception) {
            // Any Exception thrown while saving becomes false instead of propagating.
            false
        }
    }
}
