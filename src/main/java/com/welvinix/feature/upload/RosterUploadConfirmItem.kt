package com.welvinix.feature.upload

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Lazy-list item with the apply and cancel buttons for a roster upload, run as a compiled
 * composable.
 */
internal class RosterUploadConfirmItem(
    private val state: RosterUploadState,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Apply needs canConfirm and no busy state. Cancel needs only no busy state, so it stays
     * usable when nothing can be applied.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        Button(
            onClick = onConfirm,
            enabled = state.canConfirm && !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.roster_apply))
        }
        TextButton(onCancel, enabled = !state.busy) {
            Text(stringResource(R.string.cancel))
        }
    }

    override fun invoke(
        p1: LazyItemScope,
        p2: Composer,
        p3: Int,
    ) {
        // A compiled composable lambda takes the composer and its change flags as trailing arguments.
        @Suppress("UNCHECKED_CAST")
        val compiled = content as (LazyItemScope, Composer, Int) -> Unit
        // The change flags in p3 pass through unchanged.
        compiled(p1, p2, p3)
    }
}
