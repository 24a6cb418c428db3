/*
 * A no-argument function object that forwards each call to MainState.saveCalendarEdit.
 */
package com.welvinix.app

class SaveCalendarEditReference(private val receiver: MainState) : () -> Unit {

    override fun invoke() = receiver.saveCalendarEdit()
}
