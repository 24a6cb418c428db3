/*
 * A callback bound to one fixed value that writes it into the shared acclimatisation state when
 * run.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetAcclimatisationAction(
    private val value: String,
    private val acclimatisation: MutableState<String>
): () -> Unit {
    override fun invoke() {
        acclimatisation.value = value
    }
}
