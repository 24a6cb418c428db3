/*
 * Lays out the card body for one uploaded document file as a padded column: the file name, a
 * button that opens a document type menu, and a remove button in the theme's error color. The
 * menu's open flag is created in this composition and shared as one state object by the open
 * click, the dismiss handler and the menu items.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal fun FlightDocumentCardContent(
    file: FlightDocumentFile,
    onRemove: (String) -> Unit,
    onType: (String, FlightDocumentType) -> Unit,
): @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                text = file.name,
                style = MaterialTheme.typography.titleMedium,
            )
            // Whether the document type menu is open; shared with the button, the menu and its items.
            val expandedState = remember { mutableStateOf(false) }
            // Reading through the delegate subscribes this body to the flag, so changing it shows
            // or hides the menu.
            val expanded by expandedState
            // The Box lets the menu position itself against the button.
            Box {
                OutlinedButton(
                    onClick = remember { ExpandMenuClick(expandedState) },
                    content = FileButtonLabel(file),
                )
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = remember { DismissMenuClick(expandedState) },
                    content = DocumentTypeMenuContent(
                        onType = onType,
                        file = file,
                        expanded = expandedState,
                    ),
                )
            }
            TextButton(
                onClick = remember(onRemove, file) { DocumentRemoveClick(onRemove, file) },
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                content = DeleteDocumentButtonLabel,
            )
        }
}
