/*
 * Draws one logbook field as a column: a text box showing the editor's value for the field, then,
 * as the field calls for, a night help line, a scrolling row of suggestions and a copy button.
 * Edits leave through onField and copies through onCopyBlock. While state.busy is set, the text
 * box and the copy button are disabled.
 */
package com.welvinix.feature.logbook

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
internal fun LogbookFieldRow(
    field: LogbookField,
    editor: LogbookEditor,
    state: LogbookState,
    onField: (LogbookField, String) -> Unit,
    onCopyBlock: (LogbookField) -> Unit
) {
        Column {
            // A field with no entry in editor.fields shows as an empty box.
            val value: String = editor.fields[field] ?: ""
            // remember keeps one change handler per onField and field pair across recompositions;
            // REMARKS and ENDORSEMENTS wrap over several lines, and every other field stays on one
            // line.
            OutlinedTextField(
                value = value,
                onValueChange = remember(onField, field) { FieldChangeHandler(onField, field) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !state.busy,
                label = { LogbookFieldLabel(field) },
                singleLine = !listOf(LogbookField.REMARKS, LogbookField.ENDORSEMENTS).contains(field),
            )
            if (field == LogbookField.NIGHT) {
                Text(
                    text = stringResource(R.string.lb_night_help),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            val suggestions: List<String> = editor.suggestions[field] ?: emptyList()
            // The suggestion row is left out entirely when the editor has no suggestions for this
            // field.
            if (suggestions.isNotEmpty()) {
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(space = 6.dp),
                    content = SuggestionRow(suggestions, onField, field, state)
                )
            }
            // Other duration fields can take over the block time.
            if (field.duration && !listOf(LogbookField.BLOCK, LogbookField.FLIGHT, LogbookField.NIGHT, LogbookField.FSTD).contains(field)) {
                // The click handler is remembered per onCopyBlock and field pair.
                TextButton(
                    onClick = remember(onCopyBlock, field) { CopyBlockAction(onCopyBlock, field) },
                    enabled = !state.busy,
                ) { Text(stringResource(R.string.lb_copy)) }
            }
        }
}
