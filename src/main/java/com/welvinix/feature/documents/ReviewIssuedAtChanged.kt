package com.welvinix.feature.documents

import kotlin.Unit

/**
 * Each call replaces only issuedAt on the draft captured at construction.
 */
internal class ReviewIssuedAtChanged(
    private val review: DocumentReviewDraft,
    private val onReviewChanged: (DocumentReviewDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = onReviewChanged(review.copy(issuedAt = value))
}
