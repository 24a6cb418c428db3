/*
 * Room entity for the calendar_history table, one row per history entry keyed by historyID,
 * holding its summary as JSON text.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "calendar_history",
    indices = [Index("historyID", unique = true), Index("createdAt")],
)
data class CalendarHistoryEntity(
    @PrimaryKey
    val historyID: String,
    val provenanceID: String?,
    val kind: String,
    val title: String,
    val createdAt: String,
    val summaryJson: String,
)
