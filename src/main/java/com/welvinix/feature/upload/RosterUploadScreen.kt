/*
 * Renders the import screen from a single RosterUploadState in one lazy list. The list holds a
 * header with the choose button, optional busy, file, problem and change-count items, one item per
 * upload row, and a confirm item after the rows. The screen keeps no state of its own: every
 * action leaves through a callback, and onResolve is handed to each row's content together with
 * the rows and state.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * Roster PDF import: choose a file, review what each row would do, then apply or cancel.
 */
@Composable
fun RosterUploadScreen(
    state: RosterUploadState,
    onChoose: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    onResolve: (String, Boolean) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(stringResource(R.string.roster_title), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.roster_scope), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Choosing is disabled while busy, so the button cannot start a second file during
            // processing.
            Button(onClick = onChoose, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.roster_choose))
            }
        }
        if (state.busy) {
            item {
                Text(stringResource(R.string.roster_processing))
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
        }
        // The file item appears only when a name is set, and the period under it only when that is
        // also non-empty.
        if (state.fileName.isNotEmpty()) {
            item {
                Text(state.fileName, style = MaterialTheme.typography.titleMedium)
                if (state.period.isNotEmpty()) Text(state.period)
            }
        }
        state.problem?.let { problem ->
            item { Text(stringResource(problemText(problem)), color = MaterialTheme.colorScheme.error) }
        }
        // A finished confirm, or a file imported before, reports its change count.
        state.changed?.let { changed ->
            item {
                // With changed = 3 the saved text is formatted with 3, and with 0 the unchanged
                // text is shown. A null value adds no item at all.
                Text(
                    if (changed > 0) stringResource(R.string.roster_saved, changed)
                    else stringResource(R.string.roster_unchanged),
                )
            }
        }
        val rows = state.rows
        // Each row is keyed by its UploadRow id, and LazyColumn rejects duplicate keys, so ids
        // must be unique within rows.
        items(
            count = rows.size,
            key = RosterItemKeyLambda({ _, row -> (row as UploadRow).id }, rows),
            contentType = RosterItemContentTypeLambda(rows),
        ) { index -> RosterItemContent(rows, state, onResolve)(this, index) }
        // Confirm and cancel appear only when there are rows to apply.
        if (rows.isNotEmpty()) {
            item { RosterUploadConfirmItem(state, onConfirm, onCancel)(this) }
        }
    }
}

/**
 * Picks the message resource for each UploadProblem. The when has no else, so a new problem value
 * needs a message here before this compiles.
 */
private fun problemText(problem: UploadProblem): Int = when (problem) {
    UploadProblem.SIGN_IN -> R.string.roster_sign_in_required
    UploadProblem.INVALID -> R.string.roster_invalid
    UploadProblem.TOO_LARGE -> R.string.roster_large
    UploadProblem.NEEDS_OCR -> R.string.roster_ocr
    UploadProblem.PASSWORD -> R.string.roster_password
    UploadProblem.EMPTY -> R.string.roster_empty
    UploadProblem.INCOMPLETE -> R.string.roster_incomplete
    UploadProblem.CHANGED -> R.string.roster_changed
    UploadProblem.ACCOUNT -> R.string.roster_account
    UploadProblem.FAILED -> R.string.roster_failed
}
