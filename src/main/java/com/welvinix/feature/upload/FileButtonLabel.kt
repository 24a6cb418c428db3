package com.welvinix.feature.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

// The type button of a file card shows the file's current type.
internal fun FileButtonLabel(file: FlightDocumentFile): @Composable RowScope.() -> Unit = {
    DocumentTypeLabel(file.type)()
}
