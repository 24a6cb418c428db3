/*
 * Draws the logbook table's column headings as one row. Each heading is cut to one line, so every
 * column keeps the fixed width that the row cells also use.
 */
package com.welvinix.feature.logbook

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// One 140 dp label cell per LogbookField, in the same order as the row cells.
@Composable
internal fun LogbookListHeader() {
    Row {
        // Going through entries in declaration order lines each heading up with LogbookRowItem's
        // cell for the same field.
        LogbookField.entries.forEach { field ->
            Text(
                text = stringResource(field.label),
                modifier = Modifier.width(140.dp).padding(6.dp),
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
        }
    }
}
