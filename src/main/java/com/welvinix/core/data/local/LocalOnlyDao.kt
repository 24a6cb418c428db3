/*
 * Room access to local-only metadata grouped by category and to a family grant cache. The suspend
 * queries return a one-off result. The Flow queries emit a fresh list whenever Room sees their
 * table change.
 */
package com.welvinix.core.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface LocalOnlyDao {
    /**
     * REPLACE overwrites the whole row when localID already exists.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(value: LocalOnlyMetadataEntity)
    @Query("SELECT * FROM local_only_metadata WHERE localID = :localID")
    suspend fun metadata(localID: String): LocalOnlyMetadataEntity?
    @Query("SELECT * FROM local_only_metadata WHERE category = :category ORDER BY localID")
    suspend fun categorySnapshot(category: String): List<LocalOnlyMetadataEntity>
    /**
     * Same query as categorySnapshot, but delivered as a Flow.
     */
    @Query("SELECT * FROM local_only_metadata WHERE category = :category ORDER BY localID")
    fun observeCategory(category: String): Flow<List<LocalOnlyMetadataEntity>>
    /**
     * Deleting a localID with no row is a no-op.
     */
    @Query("DELETE FROM local_only_metadata WHERE localID = :localID")
    suspend fun delete(localID: String)
    @Query("DELETE FROM local_only_metadata WHERE category = :category")
    suspend fun deleteCategory(category: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertFamilyGrant(value: FamilyGrantCacheEntity)
    /**
     * No ORDER BY, so the order of grants in each emitted list is not fixed.
     */
    @Query("SELECT * FROM family_grant_cache")
    fun observeFamilyGrants(): Flow<List<FamilyGrantCacheEntity>>
    /**
     * Removes every cached grant, with no filter.
     */
    @Query("DELETE FROM family_grant_cache")
    suspend fun clearFamilyGrants()
}
