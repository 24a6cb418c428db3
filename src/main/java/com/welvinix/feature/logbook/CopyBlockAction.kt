package com.welvinix.feature.logbook

internal class CopyBlockAction(
    private val onCopyBlock: (LogbookField) -> Unit,
    private val field: LogbookField,
) : () -> Unit {
    /**
     * Asks for the block time to be copied into this field.
     */
    override fun invoke() {
        onCopyBlock(field)
    }
}
