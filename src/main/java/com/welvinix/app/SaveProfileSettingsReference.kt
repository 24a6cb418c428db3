/*
 * Suspends while MainState saves two profile strings, the second of which may be null.
 */
package com.welvinix.app

internal class SaveProfileSettingsReference(
    private val receiver: MainState,
) {
    suspend operator fun invoke(first: String, second: String?) = receiver.saveProfileSettings(first, second)
}
