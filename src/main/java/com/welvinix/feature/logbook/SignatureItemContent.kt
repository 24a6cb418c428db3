/*
 * Fills the signature item of a lazy list: a title, a help line, the pad bound to
 * editor.signature, and a clear button.
 */
package com.welvinix.feature.logbook

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

internal class SignatureItemContent(
    private val editor: LogbookEditor,
    private val onSignature: (List<SignaturePoint>) -> Unit,
    private val state: LogbookState
) {
    /**
     * Pad changes go straight to onSignature; nothing here keeps its own copy of the points.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Text(
            text = stringResource(R.string.lb_signature),
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            text = stringResource(R.string.lb_signature_help),
            style = MaterialTheme.typography.bodySmall,
        )
        SignaturePad(
            points = editor.signature,
            onChange = onSignature,
            enabled = !state.busy,
        )
        // Clear is enabled only when not busy and at least one point exists; its action is
        // remembered per onSignature.
        TextButton(
            onClick = remember(onSignature) { SignatureClearAction(onSignature) },
            enabled = !state.busy && !editor.signature.isEmpty(),
        ) { Text(stringResource(R.string.lb_signature_clear)) }
    }
}
