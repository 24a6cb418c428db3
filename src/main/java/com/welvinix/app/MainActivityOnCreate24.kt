package com.welvinix.app

internal class MainActivityOnCreate24(
    private val activity: MainActivity,
) {
    // Reports whether the recipients were saved.
    suspend operator fun invoke(recipients: List<String>): Boolean =
        try {
            activity.preferences.updateFlightDocumentRecipients(recipients)
            true
        } catch (e: Exception) {
            // Any Exception from the save becomes false; none reaches the caller.
            false
        }
}
