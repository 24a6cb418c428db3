/*
 * A no-argument function that asks NextActivityWidget to refresh, passing it the held activity.
 */
package com.welvinix.app

class RequestNextActivityWidgetRefresh(private val activity: MainActivity) : () -> Unit {

    override fun invoke() = NextActivityWidget.requestRefresh(activity)
}
