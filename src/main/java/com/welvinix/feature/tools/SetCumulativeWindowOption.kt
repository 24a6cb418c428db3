/*
 * Click callback paired with CumulativeWindowOption: invoking it stores this window's name as the
 * shared selection, which that option then compares against.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import com.welvinix.core.domain.tools.FTLCumulativeWindow

internal class SetCumulativeWindowOption(
    private val window: FTLCumulativeWindow,
    private val cumulativeWindowName: MutableState<String>
): () -> Unit {
    override fun invoke() { cumulativeWindowName.value = window.name }
}
