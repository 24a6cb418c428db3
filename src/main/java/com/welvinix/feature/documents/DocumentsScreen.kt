/*
 * Shows the documents screen as a single lazy column: a header, error and busy rows when flagged,
 * a review card while state.review is set, the choose button, an empty-state row, then one row per
 * document. Deletion takes two steps: tapping delete on a row only records that document locally,
 * and onDelete receives its id once the dialog is confirmed.
 */
package com.welvinix.feature.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

@Composable
fun DocumentsScreen(
    state: DocumentsState,
    onChoose: () -> Unit,
    onReviewChanged: (DocumentReviewDraft) -> Unit,
    onSaveReview: () -> Unit,
    onCancelReview: () -> Unit,
    onDelete: (String) -> Unit,
) {
    // Document awaiting delete confirmation; null hides the dialog. It is remembered locally, so
    // DocumentsState never holds it.
    var deleteCandidate by remember { mutableStateOf<PersonalDocumentItem?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
        contentPadding = PaddingValues(vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { documentsHeader() }
        if (state.error) item { documentsError() }
        if (state.busy) item { documentsBusy() }
        state.review?.let { review ->
            item { ReviewCardItem(review, onReviewChanged, onCancelReview, onSaveReview) }
        }
        item { ChooseButtonItem(state, onChoose) }
        // Checked independently of busy and error, so the empty row can show alongside them.
        if (state.items.isEmpty()) item { documentsEmpty() }
        // Rows are keyed by id so Compose keeps item state with its document across updates; ids
        // must be distinct.
        items(state.items, key = { it.id }) { document ->
            DocumentRow(
                document = document,
                onDelete = { deleteCandidate = document },
            )
        }
    }

    // Outside clicks and Cancel both just clear the candidate without calling onDelete.
    deleteCandidate?.let { doc ->
        AlertDialog(
            onDismissRequest = { deleteCandidate = null },
            title = { documentsDeleteTitle() },
            text = { Text(stringResource(R.string.docs_delete_confirm, doc.title)) },
            dismissButton = {
                TextButton(onClick = { deleteCandidate = null }) { documentsCancelLabel() }
            },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(doc.id)
                    deleteCandidate = null
                }) { documentsDeleteLabel() }
            },
        )
    }
}
