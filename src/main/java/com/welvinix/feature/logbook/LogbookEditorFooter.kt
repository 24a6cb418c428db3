package com.welvinix.feature.logbook

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Room under the last editor item, so it can scroll clear of the screen edge.
@Composable
internal fun LogbookEditorFooter() {
    Spacer(Modifier.height(24.dp))
}
