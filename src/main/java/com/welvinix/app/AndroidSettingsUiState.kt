/*
 * Immutable snapshot of what the settings screen shows; the privacy save helpers copy its privacy
 * part with one flag changed.
 */
package com.welvinix.app

data class AndroidSettingsUiState(
    val accountEmail: String?,
    val profile: AndroidProfileSettings,
    val privacy: AndroidPrivacySettings,
    val appearance: String,
    val deviceLockEnabled: Boolean,
    val flightDocumentRecipients: List<String>,
    val flightDocumentFolderUri: String?,
)
