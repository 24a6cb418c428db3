package com.welvinix.feature.logbook

internal class FieldChangeHandler(
    private val onField: (LogbookField, String) -> Unit,
    private val field: LogbookField,
) : (String) -> Unit {
    /**
     * Passes the typed text on for this field, unchanged.
     */
    override fun invoke(value: String) {
        onField(field, value)
    }
}
