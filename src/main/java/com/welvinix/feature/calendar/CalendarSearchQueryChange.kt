/*
 * Writes each new search text into the shared query state, so composables reading it recompose.
 */
package com.welvinix.feature.calendar

import androidx.compose.runtime.MutableState

internal class CalendarSearchQueryChange(
    private val queryState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        queryState.value = text
    }
}
