package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class AddRouteCodes(
    private val routeCodesDelegate: MutableState<ArrayList<String>>,
) : () -> Unit {
    override fun invoke() {
        // Appends a pair of empty codes while fewer than 20 codes are present
        if (routeCodesDelegate.value.size < 20) {
            // Both blanks go into one copy for a single state update, so a size of 19 still grows
            // to 21.
            routeCodesDelegate.value =
                ArrayList(routeCodesDelegate.value).apply {
                    add(
                        "",
                    )
                }.apply {
                    add(
                        "",
                    )
                }
        }
    }
}
