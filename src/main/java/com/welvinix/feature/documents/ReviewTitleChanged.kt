/*
 * Each input reports the draft held at construction with its title swapped for the new value.
 */
package com.welvinix.feature.documents

import kotlin.Unit

internal class ReviewTitleChanged(
    private val review: DocumentReviewDraft,
    private val onReviewChanged: (DocumentReviewDraft) -> Unit,
) : (String) -> Unit {
    override fun invoke(value: String) = onReviewChanged(review.copy(title = value))
}
