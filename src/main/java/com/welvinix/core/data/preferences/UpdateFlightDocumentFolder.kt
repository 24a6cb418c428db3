/*
 * Stores the flight document folder URI as text; null removes the key, so the collector reports no
 * folder.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.updateFlightDocumentFolder(uri: String?) {
    if (uri == null) remove(DevicePreferencesRepository.FLIGHT_DOCUMENT_FOLDER_URI)
    else this[DevicePreferencesRepository.FLIGHT_DOCUMENT_FOLDER_URI] = uri
}
