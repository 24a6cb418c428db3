package com.welvinix.app

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The two tabs share one state; clicking writes index 0 or 1, and selection compares against that
 * index.
 */
internal class SectionTabs(
    private val section: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        Tab(
            selected = currentSection(section) == 0,
            onClick = { setSection(section, 0) },
            text = { FirstSectionTabLabel() },
        )
        Tab(
            selected = currentSection(section) == 1,
            onClick = { setSection(section, 1) },
            text = { SecondSectionTabLabel() },
        )
    }
}
