/*
 * Renders the closing controls of a roster upload list: a full-width confirm button and a cancel
 * text button, both reading the shared RosterUploadState when composed.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

/**
 * Lazy-list item with the apply and cancel buttons for a roster upload.
 */
internal class RosterUploadConfirmItem(
    private val state: RosterUploadState,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit,
) {
    /**
     * Confirm needs canConfirm and not busy, while cancel needs only not busy, so the user can
     * leave an upload that cannot be confirmed yet.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        Button(
            onClick = onConfirm,
            enabled = state.canConfirm && !state.busy,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(stringResource(R.string.roster_confirm))
        }
        TextButton(onCancel, enabled = !state.busy) {
            Text(stringResource(R.string.roster_cancel))
        }
    }

    /**
     * Runs the stored content in the caller's item scope.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        scope.content()
    }
}
