/*
 * Creates a fresh Compose state for the active crew tool, starting with no tool selected.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.welvinix.feature.tools.CrewTool

internal object ActiveToolFactory : () -> MutableState<CrewTool?> {
    override fun invoke(): MutableState<CrewTool?> = mutableStateOf(null)
}
