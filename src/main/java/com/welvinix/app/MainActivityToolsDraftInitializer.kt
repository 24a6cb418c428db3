/*
 * Creates the crew tools draft state, seeded from the stored device preferences. Later edits
 * change only this state, not the preferences.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.welvinix.core.data.preferences.DevicePreferences
import com.welvinix.core.model.CrewToolsDraft

internal class MainActivityToolsDraftInitializer(
    private val current: DevicePreferences
) : () -> MutableState<CrewToolsDraft> {
    override fun invoke(): MutableState<CrewToolsDraft> = mutableStateOf(current.crewTools)
}
