package com.welvinix.core.data.calendar

import com.welvinix.core.data.local.FamilyGrantCacheEntity
import java.util.Locale

/**
 * Entries must stay lowercase, because statuses are lowercased with Locale.ROOT before lookup.
 */
private val ACTIVE_GRANT_STATUSES = setOf("active", "accepted", "approved", "granted")

// Status is matched case-insensitively against the set above.
internal val SharedStatusFilter: (FamilyGrantCacheEntity) -> Boolean = { it ->
    ACTIVE_GRANT_STATUSES.contains(it.status.lowercase(Locale.ROOT))
}
