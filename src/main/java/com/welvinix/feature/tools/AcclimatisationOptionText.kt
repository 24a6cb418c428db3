/*
 * Renders one acclimatisation option as row text and reads the shared selection state, so the text
 * recomposes whenever that selection changes.
 */
package com.welvinix.feature.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class AcclimatisationOptionText(
    private val value: String,
    private val acclimatisationDelegate: MutableState<String>,
) : @Composable() (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // The option counts as selected only when the stored string equals this value exactly, and
        // it then renders as a check mark, a space and the raw value.
        Text(if (acclimatisationDelegate.value == value) "✓ $value" else value)
    }
}
