/*
 * Boolean callback that writes each received value into the shared ground-rest
 * operator-coordinated state.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetGroundRestOperatorCoordinated(private val groundRestOperatorCoordinated: MutableState<Boolean>):
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) { groundRestOperatorCoordinated.value = it }
}
