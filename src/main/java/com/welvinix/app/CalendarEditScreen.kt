/*
 * Renders a scrollable form for editing a calendar activity draft, but keeps no draft state of its
 * own. Each keystroke builds a changed copy of the draft and passes it to onChanged, so the caller
 * must store that copy and pass it back as draft before the field shows the new text. The save,
 * cancel and delete buttons only call the caller's callbacks. EditField draws every text field and
 * picks single- or multi-line mode from the label id it is given.
 */
package com.welvinix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * onDelete defaults to null, which hides the delete button even for an activity that is already
 * stored.
 */
@Composable
fun CalendarEditScreen(
    draft: CalendarEditDraft,
    error: Boolean,
    onChanged: (CalendarEditDraft) -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onDelete: (() -> Unit)? = null,
) {
    // The scroll modifier comes before padding, so the 18dp inset scrolls with the content instead
    // of staying fixed at the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.calendar_edit_title), style = MaterialTheme.typography.headlineSmall)
        // The screen never sets error itself; the caller decides when to show the message, for
        // example after a failed save.
        if (error) {
            Text(stringResource(R.string.calendar_edit_error), color = MaterialTheme.colorScheme.error)
        }
        // Each lambda copies the whole draft and changes one property, so edits to other fields
        // stay as they were.
        EditField(draft.title, { onChanged(draft.copy(title = it)) }, R.string.calendar_edit_name)
        EditField(draft.code, { onChanged(draft.copy(code = it)) }, R.string.calendar_edit_code)
        EditField(draft.date, { onChanged(draft.copy(date = it)) }, R.string.calendar_edit_date)
        // Start and end share one row; equal weights of 1f give each half of the width left after
        // the 10dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(Modifier.weight(1f)) {
                EditField(
                    draft.start,
                    { onChanged(draft.copy(start = it)) },
                    R.string.calendar_edit_start,
                )
            }
            Box(Modifier.weight(1f)) {
                EditField(
                    draft.end,
                    { onChanged(draft.copy(end = it)) },
                    R.string.calendar_edit_end,
                )
            }
        }
        EditField(draft.origin, { onChanged(draft.copy(origin = it)) }, R.string.calendar_edit_origin)
        EditField(
            draft.destination,
            { onChanged(draft.copy(destination = it)) },
            R.string.calendar_edit_destination,
        )
        EditField(draft.location, { onChanged(draft.copy(location = it)) }, R.string.calendar_edit_location)
        EditField(draft.remarks, { onChanged(draft.copy(remarks = it)) }, R.string.calendar_edit_remarks)
        Text(stringResource(R.string.calendar_edit_protected), style = MaterialTheme.typography.bodySmall)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedButton(
                onClick = onCancel,
                modifier = Modifier.weight(1f),
            ) { Text(stringResource(R.string.cancel)) }
            // Save is enabled only when date, start and end each hold a non-whitespace character.
            // A start of "  " keeps it disabled, while the title, code, places and remarks may
            // stay empty.
            Button(
                onClick = onSave,
                modifier = Modifier.weight(1f),
                enabled =
                    draft.date.isNotBlank() &&
                        draft.start.isNotBlank() &&
                        draft.end.isNotBlank(),
            ) { Text(stringResource(R.string.calendar_edit_save)) }
        }
        // Only an activity that is already stored can be deleted.
        if (onDelete != null && !draft.isNew) {
            TextButton(onClick = onDelete, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.calendar_clear_confirm), color = MaterialTheme.colorScheme.error)
            }
        }
    }
}

/**
 * The label id is used both as the text shown and as the key that chooses the line mode, so a
 * caller reusing the remarks id gets a multi-line field.
 */
@Composable
private fun EditField(
    value: String,
    onValueChange: (String) -> Unit,
    label: Int,
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(label)) },
        // Remarks may span several lines; every other field is single-line.
        singleLine = label != R.string.calendar_edit_remarks,
    )
}
