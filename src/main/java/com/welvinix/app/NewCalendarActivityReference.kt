/*
 * A no-argument function object that forwards each call to MainState.newCalendarActivity.
 */
package com.welvinix.app

class NewCalendarActivityReference(private val receiver: MainState) : () -> Unit {

    override fun invoke() = receiver.newCalendarActivity()
}
