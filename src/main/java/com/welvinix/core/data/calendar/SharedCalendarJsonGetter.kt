/*
 * Exposes the cached grant's shared calendar JSON as a getter function.
 */
package com.welvinix.core.data.calendar

import com.welvinix.core.data.local.FamilyGrantCacheEntity

internal val SharedCalendarJsonGetter = FamilyGrantCacheEntity::sharedCalendarJson
