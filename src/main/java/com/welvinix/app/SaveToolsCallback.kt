/*
 * Applies edited crew tools to the on-screen draft at once, then saves them to preferences in a
 * coroutine and records whether the write failed.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

import com.welvinix.core.model.CrewToolsDraft

import java.io.IOException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SaveToolsCallback(
    private val scope: CoroutineScope,
    private val toolsDraft: MutableState<CrewToolsDraft>,
    private val activity: MainActivity,
    private val toolsSaveFailed: MutableState<Boolean>,
) : (CrewToolsDraft) -> Unit {
    override fun invoke(draft: CrewToolsDraft) {
        // Updated before the save starts, so the UI shows the edit even if the write later fails.
        toolsDraft.value = draft
        scope.launch {
            try {
                activity.preferences.updateCrewTools(draft)
                toolsSaveFailed.value = false
            } catch (_: IOException) {
                toolsSaveFailed.value = true
            }
        }
    }
}
