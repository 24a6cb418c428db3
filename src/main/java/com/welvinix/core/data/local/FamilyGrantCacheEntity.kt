/*
 * Room entity caching family grants by grantID, with owner and recipient UIDs indexed so rows can
 * be found from either side; sharedCalendarJson may be null.
 */
package com.welvinix.core.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "family_grant_cache",
    indices = [Index("grantID", unique = true), Index("recipientUID"), Index("ownerUID")],
)
data class FamilyGrantCacheEntity(
    @PrimaryKey
    val grantID: String,
    val ownerUID: String,
    val recipientUID: String,
    val recipientDisplayName: String,
    val status: String,
    val updatedAt: String,
    val sharedCalendarJson: String?,
)
