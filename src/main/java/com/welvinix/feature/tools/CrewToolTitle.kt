/*
 * Shows the title text for the given tool. The when is used as a value, so it must be exhaustive,
 * and every CrewTool value needs a branch here.
 */
package com.welvinix.feature.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

@Composable
fun CrewToolTitle(tool: CrewTool) {
    Text(
        stringResource(
            when (tool) {
                CrewTool.HOME -> R.string.crew_tools
                CrewTool.TIME -> R.string.time_calculator
                CrewTool.REST -> R.string.inflight_rest
                CrewTool.FTL -> R.string.ftl_title
            }
        )
    )
}
