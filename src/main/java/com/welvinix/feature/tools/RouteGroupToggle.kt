/*
 * Inverts the shared route open flag on every call, so two calls restore the original value.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.MutableState

internal class RouteGroupToggle(
    private val routeOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        routeOpenDelegate.value = routeOpenDelegate.value.not()
    }
}
