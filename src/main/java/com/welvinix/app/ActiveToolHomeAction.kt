/*
 * Callback that, when invoked, switches the shared active crew tool state to CrewTool.HOME.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState
import com.welvinix.feature.tools.CrewTool

internal class ActiveToolHomeAction(private val activeTool: MutableState<CrewTool?>) : () -> Unit {
    override fun invoke() {
        activeTool.value = CrewTool.HOME
    }
}
