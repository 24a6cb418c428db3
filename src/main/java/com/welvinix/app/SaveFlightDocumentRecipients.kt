/*
 * Saves the recipient list and puts a saved or failed message into feedback; exceptions from the
 * save propagate without a message.
 */
package com.welvinix.app

import androidx.compose.runtime.MutableState

internal suspend fun saveFlightDocumentRecipients(
    actions: AndroidSettingsExternalActions,
    recipients: List<String>,
    feedback: MutableState<Int?>,
) {
    val saved = actions.saveFlightDocumentRecipients(recipients)
    feedback.value = if (saved) R.string.settings_recipients_saved else R.string.settings_save_failed
}
