/*
 * Flips reportingOpen on each call; ReportingGroupLabel reads the same state to choose its arrow.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class ToggleReportingOpen(private val reportingOpen: MutableState<Boolean>) : () -> Unit {
    override operator fun invoke() {
        reportingOpen.value = !reportingOpen.value
    }
}
