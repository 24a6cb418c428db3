/*
 * Lays out the package title and intro text above a row of two buttons, filled for picking files
 * and outlined for taking a photo. It holds no state and only forwards each tap to onAddFiles or
 * onTakePhoto.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Title of the package with its two ways of adding documents: files, or a photo taken now.
@Composable
internal fun FlightDocumentActions(onAddFiles: () -> Unit, onTakePhoto: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.flight_docs_title), style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.flight_docs_intro), style = MaterialTheme.typography.bodyMedium)
        // No enabled flag is passed to either button, so both accept taps whenever this is shown.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = onAddFiles) { Text(stringResource(R.string.flight_docs_add)) }
            OutlinedButton(onClick = onTakePhoto) { Text(stringResource(R.string.flight_docs_photo)) }
        }
    }
}
