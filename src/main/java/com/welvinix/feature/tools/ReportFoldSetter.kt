/*
 * A callback that stores the string it receives into the shared report fold state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class ReportFoldSetter(private val reportFold: MutableState<String>): (String) -> Unit {
    override fun invoke(it: String) {
        reportFold.value = it
    }
}
