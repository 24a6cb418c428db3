/*
 * Stores recipients as one newline-joined string, which the collector splits back while dropping
 * blank entries, so an empty list reads back empty.
 */
package com.welvinix.core.data.preferences

import androidx.datastore.preferences.core.MutablePreferences

suspend fun MutablePreferences.updateFlightDocumentRecipients(values: List<String>) {
    this[DevicePreferencesRepository.FLIGHT_DOCUMENT_RECIPIENTS] = values.joinToString("\n")
}
