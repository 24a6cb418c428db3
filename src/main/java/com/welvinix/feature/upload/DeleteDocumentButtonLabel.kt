/*
 * Keeps the remove-document text as a RowScope lambda, so a button can take it directly as its
 * content.
 */
package com.welvinix.feature.upload

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

internal val DeleteDocumentButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.flight_docs_remove))
}
