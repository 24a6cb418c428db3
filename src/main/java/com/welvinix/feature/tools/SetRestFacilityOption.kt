/*
 * Callback bound to one option value; invoking it makes that value the selected restFacility,
 * which RestFacilityOption then marks.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class SetRestFacilityOption(
    private val value: String,
    private val restFacility: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        restFacility.value = value
    }
}
