/*
 * Inside a row, shows the close-tools text while the tool is HOME and the back-to-tools text for
 * any other tool.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun RowScope.CrewToolBackLabel(tool: CrewTool) {
    Text(stringResource(if (tool == CrewTool.HOME) R.string.close_tools else R.string.back_to_tools))
}
