/*
 * Renders the full-width add-document button as a lazy list item, passing clicks straight to
 * onChoose.
 */
package com.welvinix.feature.documents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

// Enabled only while idle and no document is under review.
@Composable
internal fun LazyItemScope.ChooseButtonItem(state: DocumentsState, onChoose: () -> Unit) {
    // A disabled Button ignores clicks, so onChoose cannot fire while busy is set or a review
    // draft is open.
    Button(
        onClick = onChoose,
        enabled = !state.busy && state.review == null,
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(stringResource(R.string.docs_add))
    }
}
