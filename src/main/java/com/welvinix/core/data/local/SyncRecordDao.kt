/*
 * Declares the queries and writes over the read-model tables, which SyncRecordDao_Impl carries out
 * against Room. The suspend functions are one-shot reads or writes, and the Flow-returning ones
 * query again when their table changes. Every write replaces a row that clashes on its key, and
 * each clear function empties a whole table.
 */
package com.welvinix.core.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

/**
 * The read model of synchronized records. Profile and settings hold a single row each; calendar
 * and logbook rows stay as tombstones after a deletion.
 */
@Dao
interface SyncRecordDao {
    /**
     * Returns null until upsertProfile has stored a row, and again after clearProfile has run.
     */
    @Query("SELECT * FROM profile_records LIMIT 1")
    suspend fun profile(): ProfileEntity?

    @Query("SELECT * FROM profile_records LIMIT 1")
    fun observeProfile(): Flow<ProfileEntity?>

    /**
     * Works like profile(): null until upsertSettings has written a row, and null again after
     * clearSettings.
     */
    @Query("SELECT * FROM settings_records LIMIT 1")
    suspend fun settings(): SettingsEntity?

    @Query("SELECT * FROM settings_records LIMIT 1")
    fun observeSettings(): Flow<SettingsEntity?>

    /**
     * Tombstones included.
     */
    @Query("SELECT * FROM calendar_records ORDER BY operationalDate, recordID")
    suspend fun calendarRecords(): List<CalendarRecordEntity>

    /**
     * Finds the row by id whether or not it is a tombstone, so a caller sees a deletion marker
     * together with its revision.
     */
    @Query("SELECT * FROM calendar_records WHERE recordID = :recordID")
    suspend fun calendarRecord(recordID: String): CalendarRecordEntity?

    @Query("SELECT * FROM calendar_records WHERE tombstone = 0 ORDER BY operationalDate, recordID")
    fun observeActiveCalendar(): Flow<List<CalendarRecordEntity>>

    /**
     * Live rows tied to one provenance. A row whose provenanceID is NULL never matches, because
     * SQL equality with NULL is never true.
     */
    @Query("SELECT recordID FROM calendar_records WHERE provenanceID = :provenanceID AND tombstone = 0")
    suspend fun activeCalendarRecordIDsForProvenance(provenanceID: String): List<String>

    /**
     * Tombstones included.
     */
    @Query("SELECT * FROM logbook_records ORDER BY operationalDate, recordID")
    suspend fun logbookRecords(): List<LogbookRecordEntity>

    /**
     * Like calendarRecord, it also returns tombstoned rows.
     */
    @Query("SELECT * FROM logbook_records WHERE recordID = :recordID")
    suspend fun logbookRecord(recordID: String): LogbookRecordEntity?

    @Query("SELECT * FROM logbook_records WHERE tombstone = 0 ORDER BY operationalDate, recordID")
    fun observeActiveLogbook(): Flow<List<LogbookRecordEntity>>

    /**
     * REPLACE deletes any row with the same key and inserts the new one, so every column takes the
     * new value.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProfile(value: ProfileEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSettings(value: SettingsEntity)

    /**
     * Marking a record deleted goes through this same call with tombstone set. No function here
     * removes a single calendar row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertCalendar(value: CalendarRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLogbook(value: LogbookRecordEntity)

    @Query("DELETE FROM profile_records")
    suspend fun clearProfile()

    @Query("DELETE FROM settings_records")
    suspend fun clearSettings()

    /**
     * Removes every calendar row, tombstones included, so observeActiveCalendar next emits an
     * empty list.
     */
    @Query("DELETE FROM calendar_records")
    suspend fun clearCalendar()

    @Query("DELETE FROM logbook_records")
    suspend fun clearLogbook()

    /**
     * Newest first; createdAt is text, so this is string order.
     */
    @Query("SELECT * FROM calendar_history ORDER BY createdAt DESC")
    fun observeCalendarHistory(): Flow<List<CalendarHistoryEntity>>

    /**
     * With REPLACE, an entry that clashes with an existing history row on its key overwrites that
     * row rather than adding a second one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun addHistory(value: CalendarHistoryEntity)

    /**
     * Stores the import record whose provenanceID the calendar and logbook rows carry.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertProvenance(value: RosterProvenanceEntity)
}
