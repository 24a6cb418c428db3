/*
 * Renders one lazy-list item that exports a month's events to a calendar picked elsewhere, sharing
 * three mutable states with its caller. The selected calendar id gates the button. A click sets
 * the busy flag and clears the old result, then a coroutine in the given scope calls exportMonth
 * and writes its return value back. Recomposition then shows a progress bar while busy and a
 * completion message once a result exists.
 */
package com.welvinix.app

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.welvinix.core.domain.calendar.CalendarEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class ExportConfirmationItem(
    private val monthEvents: List<CalendarEvent>,
    private val busyState: MutableState<Boolean>,
    private val selectedState: MutableState<Long?>,
    private val scope: CoroutineScope,
    private val resultState: MutableState<Int?>,
    private val context: Context,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = stringResource(R.string.device_calendar_confirmation),
            style = MaterialTheme.typography.bodySmall,
        )
        // The button is off while an export runs, before a calendar is picked and when the month
        // has no events, so a second click cannot start an overlapping export.
        val enabled = !busyState.value && selectedState.value != null && monthEvents.isNotEmpty()
        Button(
            onClick = {
                val calendarId = selectedState.value
                if (calendarId != null) {
                    busyState.value = true
                    // Clearing the old result hides the previous completion message until this
                    // export finishes.
                    resultState.value = null
                    scope.launch {
                        // The export runs off the main thread; the count it returns is shown afterwards.
                        val count = withContext(Dispatchers.IO) {
                            exportMonth(context, calendarId, monthEvents)
                        }
                        resultState.value = count
                        busyState.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) { Text(stringResource(R.string.device_calendar_export)) }

        if (busyState.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // Null means no export has finished since the last click, so no message is shown.
        resultState.value?.let { n ->
            Text(stringResource(R.string.device_calendar_done, n))
        }
    }
}
