/*
 * A text button that calls onClose and takes its label from CrewToolBackLabel for the current
 * tool.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun RowScope.CrewToolCloseButton(onClose: () -> Unit, tool: CrewTool) {
    TextButton(onClose) { CrewToolBackLabel(tool) }
}
