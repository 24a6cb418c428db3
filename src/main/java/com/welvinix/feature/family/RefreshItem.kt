/*
 * Builds the content of one lazy-list item: a Refresh button that calls onRefresh when tapped.
 */
package com.welvinix.feature.family

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/**
 * The button is disabled while state.isBusy is true, so onRefresh cannot fire again until it
 * clears.
 */
internal fun refreshItem(
    onRefresh: () -> Unit,
    state: FamilyAccessState,
): @Composable LazyItemScope.() -> Unit = {
    TextButton(
        onClick = onRefresh,
        enabled = !state.isBusy,
        content = { Text("Refresh") },
    )
}
