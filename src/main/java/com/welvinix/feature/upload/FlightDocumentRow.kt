package com.welvinix.feature.upload

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// One file of the package in a card: its name, its type menu and a remove button.
@Composable
internal fun FlightDocumentRow(
    file: FlightDocumentFile,
    onRemove: (String) -> Unit,
    onType: (String, FlightDocumentType) -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth(), content = FlightDocumentCardContent(file, onRemove, onType))
}
