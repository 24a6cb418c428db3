package com.welvinix.feature.logbook

internal class SignatureClearAction(
    private val onSignature: (List<SignaturePoint>) -> Unit,
) : () -> Unit {
    /**
     * An empty list removes every stroke.
     */
    override fun invoke() {
        onSignature(emptyList())
    }
}
