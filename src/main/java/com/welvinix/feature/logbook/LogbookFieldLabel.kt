/*
 * Shows the string resource that the given LogbookField holds as its label.
 */
package com.welvinix.feature.logbook

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

// The field's own label text.
@Composable
internal fun LogbookFieldLabel(field: LogbookField) {
    Text(stringResource(field.label))
}
