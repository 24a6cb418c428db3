/*
 * Starts a blank new flight entry. It clears the previous edit state, builds a default payload
 * from the user's role and rank, and opens the editor with suggested route values.
 */
package com.welvinix.app

import com.welvinix.core.model.PilotProfessionalRank
import com.welvinix.core.model.UserRole
import com.welvinix.feature.logbook.LogbookEditor
import com.welvinix.feature.logbook.LogbookField
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.UUID
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun LogbookController.resetNewEntry(role: UserRole, rank: PilotProfessionalRank?, pilotName: String?) {
    // Family users cannot create entries, and require throws IllegalArgumentException for them.
    require(role != UserRole.FAMILY)
    draftOwner = account.withLocalAccount { accountKey -> accountKey }
    ticket = null
    // The ID prefix matches the flight entity type that the observer keeps.
    newID = "logbook.flight:${UUID.randomUUID()}"
    manuallyChanged.clear()
    nightCalculated = false
    recalculatedDurations.clear()
    original = buildJsonObject {
        // The default date is today in UTC, not in the device's zone.
        put("operationalDate", LocalDate.now(ZoneOffset.UTC).toString())
        put("operatorName", "PRIVILEGE")
        put("flightRules", "IFR")
        val isPilot = role == UserRole.PILOT || role == UserRole.EXTERNAL_PILOT
        if (isPilot && rank == PilotProfessionalRank.CAPTAIN) {
            put("role", "PIC")
            pilotName?.trim()?.takeIf { it.isNotEmpty() }?.let { put("pilotInCommandName", it) }
        }
        if (isPilot && rank == PilotProfessionalRank.FIRST_OFFICER) put("role", "F/O")
        put("state", "pendingActualTimes")
        put("isSimulator", false)
        put("totals", buildJsonObject {
            // Every totals field starts at zero, stored under its key without the prefix, so a key
            // like totals.x is stored as x.
            LogbookField.entries
                .filter { it.key.startsWith("totals.") }
                .forEach { put(it.key.substringAfter('.'), 0) }
        })
    }
    val values = suggestions()
    val fields = fields(original).toMutableMap()
    // FROM and TO take the first suggestion when one exists, replacing the default value.
    listOf(LogbookField.FROM, LogbookField.TO).forEach { field -> values[field]?.firstOrNull()?.let { fields[field] = it } }
    mutableState.value = mutableState.value.copy(editor = LogbookEditor(fields, false, values))
}
