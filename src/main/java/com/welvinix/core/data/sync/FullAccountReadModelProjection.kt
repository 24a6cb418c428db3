/*
 * Groups one account's locally stored profile, calendar, logbook, settings and metadata entities
 * into a single immutable value.
 */
package com.welvinix.core.data.sync

import com.welvinix.core.data.local.CalendarRecordEntity
import com.welvinix.core.data.local.LocalOnlyMetadataEntity
import com.welvinix.core.data.local.LogbookRecordEntity
import com.welvinix.core.data.local.ProfileEntity
import com.welvinix.core.data.local.SettingsEntity

/**
 * Only settings may be absent, and documents and payroll share the same metadata entity type.
 */
data class FullAccountReadModelProjection(
    val profile: ProfileEntity,
    val calendar: List<CalendarRecordEntity>,
    val logbook: List<LogbookRecordEntity>,
    val settings: SettingsEntity?,
    val documents: List<LocalOnlyMetadataEntity>,
    val payroll: List<LocalOnlyMetadataEntity>,
)
