/*
 * Reads calendar events from the local database: professional events from synced records and
 * family events from locally stored grants, both mapped through CalendarEventMapper as live flows
 * or one-shot snapshots. It also reads a base airport code from the synced profile JSON and a
 * family visibility flag from the settings JSON.
 */
package com.welvinix.core.data.calendar

import android.content.Context
import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LocalOnlyDao
import com.welvinix.core.data.local.MiPrograDatabase
import com.welvinix.core.data.local.SyncRecordDao
import com.welvinix.core.domain.calendar.CalendarEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale

class CalendarRepository internal constructor(
    private val records: SyncRecordDao,
    private val localOnly: LocalOnlyDao,
) {
    fun observeProfessionalCalendar(): Flow<List<CalendarEvent>> =
        records.observeActiveCalendar().map(CalendarEventMapper::professional)

    fun observeFamilyCalendar(): Flow<List<CalendarEvent>> {
        return localOnly.observeFamilyGrants().map(CalendarEventMapper::shared)
    }

    /**
     * Unlike the flow, this snapshot removes tombstoned records itself before mapping them.
     */
    suspend fun professionalSnapshot(): List<CalendarEvent> = CalendarEventMapper.professional(
        records.calendarRecords().filterNot(CalendarRecordEntity::tombstone),
    )

    suspend fun professionalBaseIATA(): String? =
        runCatching {
            // Any parse failure, including a non-primitive baseIATA, becomes null. Otherwise " lhr
            // " yields "LHR", while "LH1" or "LHRX" fails the three-letter check.
            records.profile()?.payloadJson?.let { Json.parseToJsonElement(it) }
                ?.let { it as? JsonObject }
                ?.get("baseIATA")
                ?.jsonPrimitive
                ?.content
                ?.trim()
                ?.uppercase(Locale.ROOT)
                ?.takeIf { Regex("""[A-Z]{3}""").matches(it) }
        }.getOrNull()

    /**
     * Whether training and simulator details are hidden from family members. Settings may keep
     * the flag under "attributes" or at the top level; unparsable or missing values leave it false.
     */
    suspend fun familyHidesCourseType(): Boolean = records.settings()
        ?.payloadJson
        ?.let { payload ->
            runCatching {
                // When an "attributes" key exists, only that object is searched and never the top
                // level. A non-object value there throws, and the method then returns false.
                val attributes = Json.parseToJsonElement(payload).jsonObject["attributes"]?.jsonObject
                    ?: Json.parseToJsonElement(payload).jsonObject
                // hidesCourseType takes precedence. A missing or non-boolean value, such as the
                // string "yes", falls back to hideCourseTypeInFamily.
                attributes["hidesCourseType"]?.jsonPrimitive?.booleanOrNull
                    ?: attributes["hideCourseTypeInFamily"]?.jsonPrimitive?.booleanOrNull
            }.getOrNull()
        } == true

    /**
     * Takes the current mapped family list from the flow and then stops collecting.
     */
    suspend fun familySnapshot(): List<CalendarEvent> = observeFamilyCalendar().first()

    companion object {
        fun create(context: Context): CalendarRepository {
            val database = MiPrograDatabase.create(context)
            return CalendarRepository(database.syncRecordDao(), database.localOnlyDao())
        }
    }
}
