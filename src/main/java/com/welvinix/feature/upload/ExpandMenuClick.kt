/*
 * Sets expanded to true. DismissMenuClick and DocumentTypeClick, given the same state, set it back
 * to false.
 */
package com.welvinix.feature.upload

import androidx.compose.runtime.MutableState

internal class ExpandMenuClick(
    private val expanded: MutableState<Boolean>,
) : () -> Unit {
    // Opens the document type menu.
    override fun invoke() {
        expanded.value = true
    }
}
