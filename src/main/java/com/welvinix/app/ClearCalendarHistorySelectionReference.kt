/*
 * A no-argument function object that forwards each call to
 * MainState.clearCalendarHistorySelection.
 */
package com.welvinix.app

class ClearCalendarHistorySelectionReference(private val receiver: MainState) : () -> Unit {

    override fun invoke() = receiver.clearCalendarHistorySelection()
}
