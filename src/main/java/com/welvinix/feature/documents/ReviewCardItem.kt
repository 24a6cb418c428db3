/*
 * Places the review form inside a card as one lazy list item; it keeps no state and passes the
 * draft and all three callbacks unchanged to ReviewFormContent.
 */
package com.welvinix.feature.documents

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// List item wrapping the review form in a full-width card.
@Composable
internal fun LazyItemScope.ReviewCardItem(
    review: DocumentReviewDraft,
    onReviewChanged: (DocumentReviewDraft) -> Unit,
    onCancelReview: () -> Unit,
    onSaveReview: () -> Unit
) {
    Card(Modifier.fillMaxWidth()) {
        // The card adds no inner padding; ReviewFormContent supplies its own 16 dp inset.
        ReviewFormContent(
            review = review,
            onReviewChanged = onReviewChanged,
            onCancelReview = onCancelReview,
            onSaveReview = onSaveReview
        )
    }
}
