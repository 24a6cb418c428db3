/*
 * Stores edited sectors text exactly as typed, without the uppercasing the airport and route code
 * handlers apply.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SectorsTextChange(
    private val sectorsTextDelegate: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        sectorsTextDelegate.value = it
    }
}
