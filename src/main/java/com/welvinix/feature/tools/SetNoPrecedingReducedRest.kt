/*
 * Boolean callback that writes each received value into the shared no-preceding-reduced-rest
 * state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetNoPrecedingReducedRest(private val noPrecedingReducedRest: MutableState<Boolean>):
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) { noPrecedingReducedRest.value = it }
}
