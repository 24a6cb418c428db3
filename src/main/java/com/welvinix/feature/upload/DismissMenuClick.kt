package com.welvinix.feature.upload

import androidx.compose.runtime.MutableState

internal class DismissMenuClick(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    // Closes the document type menu without changing the type.
    override fun invoke() {
        expanded.value = false
    }
}
