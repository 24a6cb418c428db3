package com.welvinix.feature.documents

import androidx.compose.runtime.MutableState

// Marks the given document as the one awaiting delete confirmation.
internal class DeleteCandidateSetter(
    private val document: PersonalDocumentItem,
    private val deleteCandidate: MutableState<PersonalDocumentItem?>
) : () -> Unit {
    override fun invoke() {
        // Nothing is deleted here, and a later call replaces any earlier candidate.
        deleteCandidate.value = document
    }
}
