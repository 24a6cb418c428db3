/*
 * A no-argument function object that forwards each call to MainState.cancelCalendarEdit.
 */
package com.welvinix.app

class CancelCalendarEditReference(private val receiver: MainState) : () -> Unit {

    override fun invoke() = receiver.cancelCalendarEdit()
}
