/*
 * A one-string function object that passes an event id to MainState.openCalendarEvent.
 */
package com.welvinix.app

class OpenCalendarEventReference(private val receiver: MainState) : (String) -> Unit {

    override fun invoke(eventId: String) = receiver.openCalendarEvent(eventId)
}
