/*
 * Writes the uppercased input into slot index + 1 of a fresh copy of the route code list, so one
 * index can drive two adjacent fields.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class RouteCodeChangeNext(
    private val routeCodesDelegate: MutableState<ArrayList<String>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(value: String) {
        routeCodesDelegate.value =
            ArrayList(routeCodesDelegate.value).apply {
                set(index + 1, value.uppercase(Locale.ROOT))
            }
    }
}
