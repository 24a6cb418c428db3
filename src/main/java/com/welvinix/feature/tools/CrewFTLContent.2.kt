package com.welvinix.feature.tools

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Small "?" button that opens the explanation for an FTL section.
@Composable
private fun FTLWhyButton(onClick: () -> Unit) {
    // TextButton keeps a full-size touch area while the "?" label stays 10sp.
    androidx.compose.material3.TextButton(onClick = onClick) { Text("?", fontSize = 10.sp, color = Text4) }
}
