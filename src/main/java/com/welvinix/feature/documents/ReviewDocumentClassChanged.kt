/*
 * Adapts a text field callback: each call reports the captured draft with only documentClass
 * replaced.
 */
package com.welvinix.feature.documents

import kotlin.Unit

internal class ReviewDocumentClassChanged(
    private val review: DocumentReviewDraft,
    private val onReviewChanged: (DocumentReviewDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = onReviewChanged(review.copy(documentClass = value))
}
