/*
 * Checks that crewToolsDraftSaver saves a draft as a list ending in the cabin groups as comma
 * text, and restores it unchanged. Restoring groups that are partly non-numeric keeps the numbers.
 * Groups of 1 and 5, of 10 and 12, or none fall back to two groups of two. A list with no mode
 * restores the "pilot" mode.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.saveable.SaverScope
import com.welvinix.core.model.CrewToolsDraft
import org.junit.Assert.assertEquals
import org.junit.Test

// The saver that keeps the TIME/REST draft across activity recreation.
class CrewToolsDraftSaverTest {
    /**
     * Seven saved fields, plus the groups text only when it is given.
     */
    private fun restore(groups: String?) = crewToolsDraftSaver.restore(
        listOf("22:00", "06:00", "3", "05:00", "10", "23:30", "cabin") + listOfNotNull(groups)
    )!!

    @Test
    fun draftRoundTripsWithGroupsAsText() {
        val draft = CrewToolsDraft(intervalStart = "22:00", restCrewMode = "cabin", cabinGroups = listOf(3, 2, 4))
        // A SaverScope that accepts every value, so nothing is dropped for being unsaveable.
        val saved = with(crewToolsDraftSaver) { SaverScope { true }.save(draft) }
        assertEquals("3,2,4", (saved as List<*>).last())
        assertEquals(draft, crewToolsDraftSaver.restore(saved!!))
    }

    @Test
    fun invalidGroupsFallBackToTwoGroupsOfTwo() {
        // The "x" is skipped and the remaining numbers are kept in order.
        assertEquals(listOf(3, 4), restore("3,x,4").cabinGroups)
        assertEquals(listOf(2, 2), restore("1,5").cabinGroups)
        assertEquals(listOf(2, 2), restore("10,12").cabinGroups)
        assertEquals(listOf(2, 2), restore(null).cabinGroups)
        // A six-element list carries no mode, and restore fills in "pilot".
        assertEquals("pilot", crewToolsDraftSaver.restore(listOf("", "", "2", "04:00", "0", "00:00"))!!.restCrewMode)
    }
}
