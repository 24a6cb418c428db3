/*
 * Starts a coroutine in the given scope to save the appearance value, so invoke returns at once.
 */
package com.welvinix.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class UpdateAppearanceAction(
    private val scope: CoroutineScope,
    private val activity: MainActivity,
) {
    operator fun invoke(value: String) {
        scope.launch { activity.preferences.updateAppearance(value) }
    }
}
