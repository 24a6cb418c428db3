/*
 * Stores this option's value as the shared pre-duty selection and overwrites any earlier choice.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class PreDutyValueSelect(
    private val value: String,
    private val preDutyDelegate: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        preDutyDelegate.value = value
    }
}
