/*
 * Shows the privacy note above a full-width send button, in a column spaced by 8 dp. The button
 * calls onSend and stays disabled while state.files is empty.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Sending needs at least one file: the mail is built around the first one.
@Composable
internal fun SendSection(state: FlightDocumentPackageState, onSend: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.flight_docs_privacy), style = MaterialTheme.typography.bodySmall)
        // This check is the only guard in this function; onSend is called with no argument and
        // gets no file list from here.
        Button(onClick = onSend, enabled = state.files.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.flight_docs_send))
        }
    }
}
