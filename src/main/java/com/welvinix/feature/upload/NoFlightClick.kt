/*
 * Click callback that reports no flight by passing null to the handler.
 */
package com.welvinix.feature.upload

internal class NoFlightClick(
    private val onFlight: (String?) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onFlight(null)
    }
}
