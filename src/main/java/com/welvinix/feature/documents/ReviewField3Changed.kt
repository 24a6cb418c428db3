package com.welvinix.feature.documents

import kotlin.Unit

/**
 * Each call replaces only field3 on the draft captured at construction.
 */
internal class ReviewField3Changed(
    private val review: DocumentReviewDraft,
    private val onReviewChanged: (DocumentReviewDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = onReviewChanged(review.copy(issuedAt = value))
}
