package com.welvinix.feature.logbook

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton

/**
 * Returns the content of a LazyRow: one button per earlier value of this field, which fills the
 * field when tapped.
 */
internal fun SuggestionRow(
    suggestions: List<String>,
    onField: (LogbookField, String) -> Unit,
    field: LogbookField,
    state: LogbookState,
): LazyListScope.() -> Unit = {
    items(suggestions) { suggestion ->
        TextButton(onClick = { onField(field, suggestion) }, enabled = !state.busy) {
            Text(suggestion)
        }
    }
}
