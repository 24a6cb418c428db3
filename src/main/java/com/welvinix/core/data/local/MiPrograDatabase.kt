/*
 * Declares the app's Room database at schema version 4, tying the listed entity classes to tables
 * and exposing five DAO accessors. The companion holds one migration for each step from version 1
 * to 4, and create registers all three so Room can chain them when it opens an older file. Each
 * migration only adds tables and indexes, so existing rows in earlier tables are left unchanged.
 */
package com.welvinix.core.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room checks the schema against these entity definitions after migrating. The SQL in each
 * migration must match the entity fields exactly in column types, nullability, primary keys and
 * indexes, or opening the database throws. With exportSchema false, no schema JSON is written at
 * build time.
 */
@Database(
    entities = [
        LocalOnlyMetadataEntity::class,
        LogbookRecordEntity::class,
        FullAccountRecordEntity::class,
        FullAccountHeadEntity::class,
        FullAccountImportStageEntity::class,
        FullAccountImportReceiptEntity::class,
        FullAccountUploadEntity::class,
        FullAccountUploadChunkEntity::class,
        FullAccountPrivateFileEntity::class,
        FullAccountCheckpointEntity::class,
        ProfileEntity::class,
        SettingsEntity::class,
        CalendarRecordEntity::class,
        CalendarHistoryEntity::class,
        RosterProvenanceEntity::class,
        SyncOutboxEntity::class,
        SyncReceiptEntity::class,
        SyncStateEntity::class,
        PendingConflictEntity::class,
        ImportBatchEntity::class,
        StagedRecordEntity::class,
        ImportReceiptEntity::class,
        FamilyGrantCacheEntity::class,
    ],
    version = 4,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass. Callers get DAOs only through these accessors.
 */
abstract class MiPrograDatabase : RoomDatabase() {
    abstract fun localOnlyDao(): LocalOnlyDao
    abstract fun fullAccountDao(): FullAccountDao
    abstract fun importStagingDao(): ImportStagingDao
    abstract fun syncRecordDao(): SyncRecordDao
    abstract fun syncQueueDao(): SyncQueueDao

    companion object {
        /**
         * Creates the six full-account tables with their indexes. IF NOT EXISTS lets the
         * statements run without error if a table is already present.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The composite key (ownerUID, recordID) lets the same recordID exist once per
                // owner. The tombstone column is INTEGER because Room stores Kotlin Boolean values
                // as 0 or 1.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_records` (`ownerUID` TEXT NOT NULL, `recordID` TEXT NOT NULL, `collectionKind` TEXT NOT NULL, `sourceOrder` INTEGER NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `provenanceID` TEXT, `payloadJson` TEXT, PRIMARY KEY(`ownerUID`, `recordID`))"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_full_account_records_ownerUID_collectionKind` ON `full_account_records` (`ownerUID`, `collectionKind`)"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_full_account_records_ownerUID_entityType` ON `full_account_records` (`ownerUID`, `entityType`)"
                )
                // The primary key is ownerUID alone, so this table holds at most one head row per
                // owner.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_heads` (`ownerUID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `syncEpoch` TEXT NOT NULL, `revision` INTEGER NOT NULL, `baseRevision` INTEGER NOT NULL, `idempotencyKey` TEXT NOT NULL, `sourceInstallationID` TEXT NOT NULL, `generatedAt` TEXT NOT NULL, `profileRevision` INTEGER NOT NULL, `calendarRevision` INTEGER NOT NULL, `logbookRevision` INTEGER NOT NULL, `documentsRevision` INTEGER NOT NULL, `payrollRevision` INTEGER NOT NULL, `preferencesRevision` INTEGER NOT NULL, `privateFileManifestJson` TEXT NOT NULL, `snapshotContentHash` TEXT NOT NULL, PRIMARY KEY(`ownerUID`))"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_import_stages` (`batchID` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `sourceRevision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `baselineFingerprint` TEXT NOT NULL, `snapshotJson` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`batchID`))"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_full_account_import_stages_ownerUID` ON `full_account_import_stages` (`ownerUID`)"
                )
                // The unique index rejects a second staged batch with the same owner and content
                // hash, even though batchID differs.
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_full_account_import_stages_ownerUID_contentHash` ON `full_account_import_stages` (`ownerUID`, `contentHash`)"
                )
                // Receipts are keyed by owner and content hash. The unique batchID index below
                // also allows only one receipt per batch.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_import_receipts` (`ownerUID` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `batchID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `resultingRevision` INTEGER NOT NULL, `changedRecordCount` INTEGER NOT NULL, `importedAt` TEXT NOT NULL, PRIMARY KEY(`ownerUID`, `contentHash`))"
                )
                database.execSQL(
                    "CREATE UNIQUE INDEX IF NOT EXISTS `index_full_account_import_receipts_batchID` ON `full_account_import_receipts` (`batchID`)"
                )
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_upload_queue` (`requestID` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `syncEpoch` TEXT NOT NULL, `expectedRevision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `chunkManifestHash` TEXT NOT NULL, `chunkCount` INTEGER NOT NULL, `ciphertextByteCount` INTEGER NOT NULL, `sourceInstallationID` TEXT NOT NULL, `cipherFormat` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAttemptAt` TEXT, `lastErrorCode` TEXT, PRIMARY KEY(`requestID`))"
                )
                // The column order lets queries that filter on owner and state read matching rows
                // in createdAt order straight from the index.
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_full_account_upload_queue_ownerUID_state_createdAt` ON `full_account_upload_queue` (`ownerUID`, `state`, `createdAt`)"
                )
                // Each upload request owns its chunks through requestID. The (requestID,
                // chunkIndex) key allows only one row per chunk position, for example indexes 0, 1
                // and 2 for a chunkCount of 3.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_upload_chunks` (`requestID` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `ciphertext` BLOB NOT NULL, `ciphertextSHA256` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, PRIMARY KEY(`requestID`, `chunkIndex`))"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_full_account_upload_chunks_requestID` ON `full_account_upload_chunks` (`requestID`)"
                )
            }
        }

        /**
         * Adds only the private-file table. Rows are keyed per owner and fileID and indexed by
         * snapshot.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_private_files` (`ownerUID` TEXT NOT NULL, `fileID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `plaintextSHA256` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, `mediaType` TEXT NOT NULL, PRIMARY KEY(`ownerUID`, `fileID`))"
                )
                database.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_full_account_private_files_ownerUID_snapshotID` ON `full_account_private_files` (`ownerUID`, `snapshotID`)"
                )
            }
        }

        /**
         * The key (ownerUID, kind) keeps a single checkpoint of each kind per owner.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `full_account_checkpoints` (`ownerUID` TEXT NOT NULL, `kind` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `revision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `envelopeJson` TEXT NOT NULL, PRIMARY KEY(`ownerUID`, `kind`))"
                )
            }
        }

        /**
         * Each call builds a new database object over the named file, which defaults to
         * mi-progra.db. Callers that share one file should reuse a single instance.
         */
        fun create(context: Context, name: String = "mi-progra.db"): MiPrograDatabase {
            // Using the application context stops the database from holding on to a shorter-lived
            // context such as an Activity.
            val applicationContext = context.applicationContext
            // Room chains the registered steps from the file's stored version. For example, a
            // version-2 file runs MIGRATION_2_3 then MIGRATION_3_4, while a new install creates
            // every table from the entities without running any migration.
            return Room.databaseBuilder(applicationContext, MiPrograDatabase::class.java, name)
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4)
                .build()
        }
    }
}
