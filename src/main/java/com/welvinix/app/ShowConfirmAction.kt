/*
 * Click handler that raises the shared confirmation flag by setting it to true.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
class ShowConfirmAction(
    private val confirmState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { confirmState.value = true }
}
