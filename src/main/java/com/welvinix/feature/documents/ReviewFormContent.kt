/*
 * Shows a document draft as four text fields plus cancel and save buttons, and keeps no state of
 * its own. Each edit builds a new draft with copy, replacing one field, and hands it to
 * onReviewChanged. The fields show only the draft the caller passes back, so the caller must store
 * that draft and recompose for typing to appear. Cancel and save just forward clicks, and the
 * caller decides what they do.
 */
package com.welvinix.feature.documents

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

// Editable fields of a document under review, with cancel and save actions.
@Composable
internal fun ReviewFormContent(
    review: DocumentReviewDraft,
    onReviewChanged: (DocumentReviewDraft) -> Unit,
    onCancelReview: () -> Unit,
    onSaveReview: () -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.docs_review), style = MaterialTheme.typography.titleLarge)
        // Typing "A" after "Pass" gives review.copy(title = "PassA"), and documentClass, issuedAt
        // and expiresAt keep their values.
        OutlinedTextField(
            value = review.title,
            onValueChange = { onReviewChanged(review.copy(title = it)) },
            label = { Text(stringResource(R.string.docs_name)) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = review.documentClass,
            onValueChange = { onReviewChanged(review.copy(documentClass = it)) },
            label = { Text(stringResource(R.string.docs_class)) },
            modifier = Modifier.fillMaxWidth()
        )
        // Both dates are plain strings here, and the form does not check their format.
        OutlinedTextField(
            value = review.issuedAt,
            onValueChange = { onReviewChanged(review.copy(issuedAt = it)) },
            label = { Text(stringResource(R.string.docs_issue_date)) },
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = review.expiresAt,
            onValueChange = { onReviewChanged(review.copy(expiresAt = it)) },
            label = { Text(stringResource(R.string.docs_expiry_date)) },
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            stringResource(R.string.docs_review_notice),
            style = MaterialTheme.typography.bodySmall
        )
        // The two buttons sit side by side at their natural width with an 8 dp gap, cancel first.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(onClick = onCancelReview) {
                Text(stringResource(R.string.docs_cancel))
            }
            Button(onClick = onSaveReview) { Text(stringResource(R.string.docs_save)) }
        }
    }
}
