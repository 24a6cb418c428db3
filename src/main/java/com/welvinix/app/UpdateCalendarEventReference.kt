/*
 * A one-argument function object that passes a CalendarEditDraft to MainState.updateCalendarEvent.
 */
package com.welvinix.app

class UpdateCalendarEventReference(private val receiver: MainState) : (CalendarEditDraft) -> Unit {

    override fun invoke(draft: CalendarEditDraft) = receiver.updateCalendarEvent(draft)
}
