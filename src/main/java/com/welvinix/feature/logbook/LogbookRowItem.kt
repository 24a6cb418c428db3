/*
 * Renders one logbook row as a clickable row of fixed-width text cells, matching
 * LogbookListHeader's columns. A tap runs an OpenRowAction built from onOpen and the row.
 */
package com.welvinix.feature.logbook

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// One listed entry: a 140 dp cell per LogbookField. Tapping it opens the entry unless busy.
@Composable
internal fun LogbookRowItem(row: LogbookRow, state: LogbookState, onOpen: (String) -> Unit) {
    // remember keeps the same action object while onOpen and row stay the same, so recomposition
    // does not hand clickable a new lambda each time.
    Row(
        Modifier.clickable(
            enabled = !state.busy,
            onClick = remember(onOpen, row) { OpenRowAction(onOpen, row) },
        ),
    ) {
        // A field missing from row.fields shows as an empty cell, so later columns do not shift
        // left.
        LogbookField.entries.forEach { field ->
            Text(
                text = row.fields[field].orEmpty(),
                modifier = Modifier.width(140.dp).padding(6.dp),
                maxLines = 1,
            )
        }
    }
}
