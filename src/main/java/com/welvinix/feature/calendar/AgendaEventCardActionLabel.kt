/*
 * Shows an agenda event card's action label as Material Text, resolving the stored string resource
 * id during composition.
 */
package com.welvinix.feature.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal class AgendaEventCardActionLabel(
    private val actionLabel: Int,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text(stringResource(actionLabel))
    }
}
