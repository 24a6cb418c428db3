/*
 * Builds an index-based lazy-list item renderer that shows each FamilyPerson of a list in a
 * full-width card.
 */
package com.welvinix.feature.family

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The lambda captures items, so each index must be within its bounds, or the lookup throws when
 * the row composes.
 */
internal fun familyPersonItem(
    items: List<FamilyPerson>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = { FamilyPersonContent(item) },
    )
}
