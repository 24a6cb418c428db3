/*
 * Loads a stored logbook entry for editing and works out which duration fields count as manually
 * entered. After fetching the ticket and resetting per-edit state, it marks fields manual from the
 * stored manualTotalFields keys, from block or flight values that disagree with the derived
 * timing, from protected, verified or signed flags and from the night records, then publishes a
 * new editor.
 */
package com.welvinix.app

import com.welvinix.core.data.logbook.LogbookEditTicket
import com.welvinix.core.model.UserRole
import com.welvinix.feature.logbook.LogbookEditor
import com.welvinix.feature.logbook.LogbookField
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun LogbookController.openLogbook(role: UserRole, id: String) {
    // FAMILY callers fail here with IllegalArgumentException before any account access.
    require(role != UserRole.FAMILY)
    val opened: LogbookEditTicket = account.withLocalAccount { openedTicket(it, id) }
    ticket = opened
    // Clearing leftovers from a previous edit keeps earlier manual marks and night or duration
    // recalculations from carrying over.
    newID = null
    original = opened.original
    manuallyChanged.clear()
    nightCalculated = false
    recalculatedDurations.clear()
    val values = fields(original)
    (original["manualTotalFields"] as? JsonArray)?.let { keys ->
        manuallyChanged.addAll(keys.mapNotNull { item ->
            item.jsonPrimitive.contentOrNull?.let { key -> LogbookField.entries.firstOrNull { it.key == key } }
        })
    }
    // Block and flight count as manual where the entered value differs from the derived timing.
    val timing = runCatching { timing(values) }.getOrNull()
    listOf(
        LogbookField.BLOCK to timing?.blockMinutes,
        LogbookField.FLIGHT to timing?.flightMinutes,
    ).forEach { (field, derivedMinutes) ->
        val enteredValue = values[field].orEmpty()
        // Blank entries never count, nor does a timing whose computation threw.
        if (derivedMinutes != null && enteredValue.isNotBlank() && enteredValue != duration(derivedMinutes)) {
            manuallyChanged += field
        }
    }
    // Any one of these flags being true marks every duration field manual.
    if (listOf("areTotalsProtected", "isVerified", "isSigned").any { original[it]?.jsonPrimitive?.booleanOrNull == true }) {
        manuallyChanged += LogbookField.entries.filter(LogbookField::duration)
    }
    // Night counts as manual when confirmed, or when a positive total isn't backed by the latest calculated record.
    val lastNight = (original["nightRecords"] as? JsonArray)?.lastOrNull() as? JsonObject
    val actualNight = (original["totals"] as? JsonObject)?.get("nightMinutes")?.jsonPrimitive?.intOrNull
    // Example: a night total of 45 minutes with a latest calculated record of 40 fails the minutes
    // match, so the positive total is unbacked and NIGHT becomes manual.
    val calculatedCurrentNight = lastNight?.get("state")?.jsonPrimitive?.contentOrNull == "calculated" &&
        lastNight["method"]?.jsonPrimitive?.contentOrNull == "civil-twilight-route-sampling" &&
        lastNight["minutes"]?.jsonPrimitive?.intOrNull == actualNight
    if (lastNight?.get("state")?.jsonPrimitive?.contentOrNull == "confirmed" || (actualNight != null && actualNight > 0 && !calculatedCurrentNight)) {
        manuallyChanged += LogbookField.NIGHT
    }
    mutableState.value = mutableState.value.copy(
        editor = LogbookEditor(fields(original), original["isSimulator"]?.jsonPrimitive?.booleanOrNull == true, suggestions(), signature(original)),
    )
}
