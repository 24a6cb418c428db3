/*
 * Sends the current flight document files with a flight label, first copying them to the
 * configured folder when one is set. The label is built synchronously when invoked. The copy and
 * the send run later in a coroutine launched in the given scope. Both read
 * flightDocumentFiles.value at that later time, so they see the list as it is when the coroutine
 * runs.
 */
package com.welvinix.app

import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.domain.calendar.CalendarEvent
import com.welvinix.feature.upload.FlightDocumentFile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class FlightDocumentSendAction(
    private val scope: CoroutineScope,
    private val calendarEvents: State<List<CalendarEvent>>,
    private val selectedFlightDocumentFlight: MutableState<String?>,
    private val manualFlightDocumentFlight: MutableState<String>,
    private val current: DevicePreferences,
    private val activity: MainActivity,
    private val flightDocumentFiles: MutableState<List<FlightDocumentFile>>,
) : () -> Unit {
    override fun invoke() {
        val selectedEvent = calendarEvents.value.firstOrNull { it.id == selectedFlightDocumentFlight.value }
        // For example, code "AB12", origin "MAD", destination "LHR" and start date D give "AB12
        // MAD-LHR D". A null code falls back to the title, and missing airports become empty text.
        // When no event's id matches the selection, the manually typed flight is used.
        val flight = selectedEvent?.let { event ->
            "${event.code ?: event.title} ${event.originIATA.orEmpty()}-${event.destinationIATA.orEmpty()} ${event.startDate}"
        } ?: manualFlightDocumentFlight.value
        scope.launch {
            current.flightDocumentFolderUri?.let { folderUri ->
                // Cancellation propagates; any other failure only shows a toast and the package is still sent.
                try {
                    activity.saveFlightDocumentCopies(folderUri, flightDocumentFiles.value)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(activity, R.string.settings_flight_folder_copy_failed, Toast.LENGTH_LONG).show()
                }
            }
            // Runs whether the folder copy succeeded, failed, or was skipped because no folder is
            // configured.
            activity.sendFlightDocumentPackage(
                flightDocumentFiles.value,
                flight,
                current.flightDocumentRecipients,
            )
        }
    }
}
