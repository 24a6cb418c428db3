/*
 * Click handler that writes its fixed period into the shared period state, which selects that
 * period.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
class SelectClearPeriodAction(
    private val period: ClearPeriod,
    private val periodState: MutableState<ClearPeriod>,
) : () -> Unit {
    override fun invoke() { periodState.value = period }
}
