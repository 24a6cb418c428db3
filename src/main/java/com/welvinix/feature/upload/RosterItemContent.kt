/*
 * Renders one roster upload row as a card in a lazy list, showing its title, period and a label
 * for its decision. While the row is reviewable and state.changed is null, it also shows skip and,
 * if allowed, replace buttons that report the row id and the choice through onResolve. The caller
 * composes a row by invoking the instance with a LazyItemScope and an index into items.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

internal class RosterItemContent(
    private val items: List<UploadRow>,
    private val state: RosterUploadState,
    private val onResolve: (String, Boolean) -> Unit,
) {
    /**
     * The index must be valid for items, because an index past the end throws, so it should come
     * from a list sized by items.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val row = items[index]
        Card(
            modifier =
                Modifier
                    .fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(space = 4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(row.title, style = MaterialTheme.typography.titleMedium)
                Text(row.period)
                // The when needs no else branch because each UploadDecision has its own label, and
                // a new value will not compile until it gets one.
                Text(stringResource(when (row.decision) {
                        UploadDecision.ADD -> R.string.roster_add
                        UploadDecision.KEEP -> R.string.roster_keep
                        UploadDecision.SAME -> R.string.roster_same
                        UploadDecision.REVIEW -> R.string.roster_review
                    }))
                if ((row.reviewable && state.changed == null) != false) {
                    // A blank current description is not shown at all.
                    if (!row.currentDescription.isBlank())
                        Text(
                            stringResource(R.string.roster_current, row.currentDescription),
                        )
                    // remember, keyed on onResolve and row, keeps one click lambda across
                    // recompositions until either key changes; false means skip.
                    TextButton(remember(onResolve, row) { { onResolve(row.id, false) } }, enabled = !state.busy) {
                        Text(stringResource(R.string.roster_skip_row))
                    }
                    // The replace button passes true and appears only when the row allows
                    // replacing.
                    if (row.canReplace)
                        TextButton(remember(onResolve, row) { { onResolve(row.id, true) } }, enabled = !state.busy) {
                            Text(stringResource(R.string.roster_use_row))
                        }
                }
            }
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        scope.content(index)
    }
}
