/*
 * Supplies the dropdown menu body for picking a document type, with one item per
 * FlightDocumentType entry in declaration order.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal fun DocumentTypeMenuContent(
    onType: (String, FlightDocumentType) -> Unit,
    file: FlightDocumentFile,
    expanded: MutableState<Boolean>,
): @Composable ColumnScope.() -> Unit = {
        FlightDocumentType.entries.forEach { type ->
            DropdownMenuItem(
                text = DocumentTypeLabel(type),
                onClick = remember(onType, file, type) { DocumentTypeClick(onType, file, type, expanded) },
            )
        }
}
