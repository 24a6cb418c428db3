/*
 * Flattens a crew tools draft into a list of strings for Compose state saving, and rebuilds it by
 * position on restore.
 */
package com.welvinix.feature.tools

import androidx.compose.runtime.saveable.listSaver
import com.welvinix.core.model.CrewToolsDraft

/**
 * Restore reads entries by index, so the save order must not change. Entries 6 and 7 are optional,
 * so a six-entry list restores with mode pilot and groups [2, 2]. For example, "3,x,4" gives [3,
 * 4], while "1,5" fails the 2..20 check and becomes [2, 2].
 */
internal val crewToolsDraftSaver = listSaver<CrewToolsDraft, String>(
    save = { draft ->
        listOf(
            draft.intervalStart,
            draft.intervalEnd,
            draft.people,
            draft.available,
            draft.gap,
            draft.restStart,
            draft.restCrewMode,
            draft.cabinGroups.joinToString(",")
        )
    },
    restore = { saved ->
        CrewToolsDraft(
            intervalStart = saved[0],
            intervalEnd = saved[1],
            people = saved[2],
            available = saved[3],
            gap = saved[4],
            restStart = saved[5],
            restCrewMode = saved.getOrNull(6) ?: "pilot",
            // Missing or invalid cabin groups fall back to two groups of two
            cabinGroups = saved.getOrNull(7)
                ?.split(",")
                ?.mapNotNull(String::toIntOrNull)
                ?.takeIf { groups ->
                    groups.isNotEmpty() && groups.all { it in 2..20 } && groups.sum() <= 20
                }
                ?: listOf(2, 2)
        )
    }
)
