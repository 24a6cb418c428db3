package com.welvinix.feature.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Fixed pieces of the documents screen and of its delete dialog.

@Composable
internal fun documentsHeader() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(stringResource(com.welvinix.app.R.string.documents_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            stringResource(R.string.docs_explanation),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun documentsError() {
    Text(stringResource(R.string.docs_read_error), color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun documentsBusy() {
    LinearProgressIndicator(Modifier.fillMaxWidth())
}

@Composable
internal fun documentsEmpty() {
    Text(stringResource(R.string.docs_empty), color = MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
internal fun documentsDeleteTitle() {
    Text(stringResource(R.string.docs_delete))
}

@Composable
internal fun documentsDeleteLabel() {
    Text(stringResource(R.string.docs_delete), color = MaterialTheme.colorScheme.error)
}

@Composable
internal fun documentsCancelLabel() {
    Text(stringResource(R.string.docs_cancel))
}
