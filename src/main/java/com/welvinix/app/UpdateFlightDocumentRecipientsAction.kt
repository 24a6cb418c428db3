package com.welvinix.app

import kotlin.coroutines.cancellation.CancellationException

internal class UpdateFlightDocumentRecipientsAction(
    private val activity: MainActivity,
) {
    // Reports whether the recipients were saved.
    suspend operator fun invoke(recipients: List<String>): Boolean =
        try {
            activity.preferences.updateFlightDocumentRecipients(recipients)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other Exception from the save becomes false; cancellation reaches the caller.
            false
        }
}
