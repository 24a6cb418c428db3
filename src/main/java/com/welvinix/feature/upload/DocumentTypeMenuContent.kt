package com.welvinix.feature.upload

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Builds one menu item per FlightDocumentType entry. Each click handler is remembered per file and
 * type, so it is rebuilt only when onType, file or type changes.
 */
private class DocumentTypeMenuContent(
    private val onType: (String, FlightDocumentType) -> Unit,
    private val file: FlightDocumentFile,
    private val expanded: MutableState<Boolean>,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        FlightDocumentType.entries.forEach { type ->
            DropdownMenuItem(
                text = DocumentTypeLabel(type),
                onClick = remember(onType, file, type) { DocumentTypeClick(onType, file, type, expanded) },
            )
        }
    }
}
