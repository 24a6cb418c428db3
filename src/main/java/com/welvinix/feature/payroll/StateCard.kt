/*
 * Draws a full-width card with a title above a body inside 16 dp padding, taking its container and
 * content colours from the StateKind.
 */
package com.welvinix.feature.payroll

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A card with a title and a body, coloured by kind.
@Composable
internal fun StateCard(kind: StateKind, title: String, body: String) {
    // The when has no else and StateKind has only ERROR, so adding a kind without a branch here
    // fails to compile. ERROR pairs errorContainer with onErrorContainer, so the card's text uses
    // the matching content colour.
    val colors = when (kind) {
        StateKind.ERROR -> CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        )
    }
    Card(modifier = Modifier.fillMaxWidth(), colors = colors) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
