/*
 * Builds an index-based lazy-list item renderer that wraps each FamilyPerson in a full-width card
 * with revoke content.
 */
package com.welvinix.feature.family

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Every row shares the same onRevoke and state; the index must be within items, since the lookup
 * happens during composition and throws otherwise.
 */
internal fun familyRevokeItem(
    onRevoke: (FamilyPerson) -> Unit,
    state: FamilyAccessState,
    items: List<FamilyPerson>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = { FamilyRevokeContent(onRevoke, item, state) },
    )
}
