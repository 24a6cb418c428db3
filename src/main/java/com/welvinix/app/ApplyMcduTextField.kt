package com.welvinix.app

import com.welvinix.feature.logbook.LogbookField

/** Routes MCDU text for a logbook field into the controller's [LogbookController.field]. */
internal class ApplyMcduTextField(private val controller: LogbookController) :
  (LogbookField, String) -> Unit {
  /**
   * Passes the draft text through as-is; no trimming or checks happen here.
   */
  override fun invoke(fieldKey: LogbookField, draftValue: String) =
    controller.field(fieldKey, draftValue)
}
