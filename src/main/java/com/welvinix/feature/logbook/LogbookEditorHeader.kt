/*
 * Stacks its parts in a column spaced 6 dp: a full-width capture button with its help text, a row
 * with the simulator label and switch, then the UTC note. The button and switch only report
 * through their callbacks. The switch shows editor.simulator, so it moves only after the caller
 * updates the editor from onSimulator.
 */
package com.welvinix.feature.logbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Top of the editor: MCDU photo capture, the simulator switch and the UTC hint for the clocks.
@Composable
internal fun LogbookEditorHeader(
    onCaptureMcdu: () -> Unit,
    state: LogbookState,
    editor: LogbookEditor,
    onSimulator: (Boolean) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Disabled while state.busy is true, like the switch below, so neither can fire while the
        // state reports work in progress.
        OutlinedButton(onClick = onCaptureMcdu, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.lb_capture_mcdu))
        }
        Text(stringResource(R.string.lb_capture_mcdu_help), style = MaterialTheme.typography.bodySmall)
        // SpaceBetween puts the label at the start and the switch at the end of the full-width
        // row.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.lb_simulator))
            Switch(checked = editor.simulator, onCheckedChange = onSimulator, enabled = !state.busy)
        }
        Text(stringResource(R.string.lb_utc), style = MaterialTheme.typography.bodySmall)
    }
}
