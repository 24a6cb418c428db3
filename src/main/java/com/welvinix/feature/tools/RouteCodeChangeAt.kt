/*
 * Replaces the entry at a fixed index with the uppercased input. It writes a fresh copy back to
 * the state, because changing the held list in place would not write the state at all.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState
import java.util.Locale

internal class RouteCodeChangeAt(
    private val routeCodesDelegate: MutableState<ArrayList<String>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(value: String) {
        routeCodesDelegate.value =
            ArrayList(routeCodesDelegate.value).apply {
                set(index, value.uppercase(Locale.ROOT))
            }
    }
}
