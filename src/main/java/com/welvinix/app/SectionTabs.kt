/*
 * Draws two tabs over one shared integer state, with index 0 labelled by the upload_roster_tab
 * string and index 1 by the upload_flight_docs_tab string. Clicking a tab writes its index through
 * setSection, and each tab reads the state through currentSection to decide whether it shows as
 * selected.
 */
package com.welvinix.app

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

internal class SectionTabs(
    private val section: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Any state value other than 0 or 1 leaves both tabs unselected.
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

internal fun currentSection(section: MutableState<Int>): Int = section.value

internal fun setSection(section: MutableState<Int>, index: Int) {
    section.value = index
}

@Composable
private fun FirstSectionTabLabel() {
    Text(stringResource(R.string.upload_roster_tab))
}

@Composable
private fun SecondSectionTabLabel() {
    Text(stringResource(R.string.upload_flight_docs_tab))
}
