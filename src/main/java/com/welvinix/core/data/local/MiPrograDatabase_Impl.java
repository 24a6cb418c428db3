/*
 * Defines and manages a local SQLite schema of twenty-three tables through Room. The open helper
 * built in createOpenHelper creates every table and index in a new file, drops them all on a
 * destructive migration, and checks after opening or migrating that each table's columns and
 * indexes match what this code expects. The invalidation tracker watches the same twenty-three
 * table names so that observers learn about writes, and clearAllTables empties all of them in one
 * transaction. Five DAO accessors each build one implementation lazily and then share it. The
 * table list appears in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, and all five must stay in step when a table is
 * added, renamed or removed.
 */
package com.welvinix.core.data.local;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The suppression changes only compiler warnings for this class, not runtime behaviour, so
 * removing it would not alter how the database opens, validates or runs queries.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MiPrograDatabase_Impl extends MiPrograDatabase {
  // Each DAO field starts null and its accessor below fills it once. Volatile makes a value
  // written inside the synchronized block visible to threads that read it on the unsynchronized
  // fast path, which the double-checked pattern in the accessors depends on.
  private volatile SyncRecordDao _syncRecordDao;

  private volatile SyncQueueDao _syncQueueDao;

  private volatile ImportStagingDao _importStagingDao;

  private volatile LocalOnlyDao _localOnlyDao;

  private volatile FullAccountDao _fullAccountDao;

  // Builds the SQLite open helper whose callback drives table creation, destructive rebuilds and
  // schema validation. Room calls this while initialising the database, and the helper returned
  // here is the one getOpenHelper hands out later, for example to clearAllTables.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 4 passed to the delegate is the schema version. RoomOpenHelper compares it with the
    // version stored in the file to choose between creating the schema, running migrations or
    // rebuilding destructively. The two strings after the delegate are the current and legacy
    // identity hashes, which are checked against room_master_table on every open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Called for a new database file, and after dropAllTables when a migration falls back to a
        // destructive rebuild. IF NOT EXISTS keeps each statement harmless when the table is
        // already there, but an older shape would then stay in place and only onValidateSchema
        // would catch it. Every statement here must agree with the TableInfo built for the same
        // table in onValidateSchema, including each NOT NULL and each index.
        db.execSQL("CREATE TABLE IF NOT EXISTS `profile_records` (`recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `payloadJson` TEXT, PRIMARY KEY(`recordID`))");
        // calendar_records extends the profile shape with nullable provenanceID and
        // operationalDate. The four single-column indexes that follow let lookups by entity type,
        // operational date, provenance or update time avoid a full table scan.
        db.execSQL("CREATE TABLE IF NOT EXISTS `calendar_records` (`recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `provenanceID` TEXT, `operationalDate` TEXT, `payloadJson` TEXT, PRIMARY KEY(`recordID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calendar_records_entityType` ON `calendar_records` (`entityType`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calendar_records_operationalDate` ON `calendar_records` (`operationalDate`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calendar_records_provenanceID` ON `calendar_records` (`provenanceID`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calendar_records_updatedAt` ON `calendar_records` (`updatedAt`)");
        // logbook_records has the same columns as calendar_records but only three indexes, with
        // none on provenanceID, so filtering logbook rows by provenance scans the table.
        // onValidateSchema expects exactly these three indexes.
        db.execSQL("CREATE TABLE IF NOT EXISTS `logbook_records` (`recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `provenanceID` TEXT, `operationalDate` TEXT, `payloadJson` TEXT, PRIMARY KEY(`recordID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_logbook_records_entityType` ON `logbook_records` (`entityType`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_logbook_records_operationalDate` ON `logbook_records` (`operationalDate`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_logbook_records_updatedAt` ON `logbook_records` (`updatedAt`)");
        // settings_records repeats the profile_records columns one for one and has no secondary
        // index, so the recordID primary key is its only fast lookup path.
        db.execSQL("CREATE TABLE IF NOT EXISTS `settings_records` (`recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `payloadJson` TEXT, PRIMARY KEY(`recordID`))");
        // roster_provenance keys each import source by provenanceID. Every column except
        // documentIssuedAt is NOT NULL, so an insert that lacks a value such as coverageStart or
        // authoritativeDatesJson fails with a constraint error.
        db.execSQL("CREATE TABLE IF NOT EXISTS `roster_provenance` (`provenanceID` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `sourceDocumentID` TEXT NOT NULL, `sourceFileName` TEXT NOT NULL, `fileSHA256` TEXT NOT NULL, `idempotencyKey` TEXT NOT NULL, `parserVersion` TEXT NOT NULL, `sourceOrder` INTEGER NOT NULL, `importedAt` TEXT NOT NULL, `documentIssuedAt` TEXT, `coverageStart` TEXT NOT NULL, `coverageEnd` TEXT NOT NULL, `authorityKind` TEXT NOT NULL, `authoritativeDatesJson` TEXT NOT NULL, `allowsImplicitDeletion` INTEGER NOT NULL, PRIMARY KEY(`provenanceID`))");
        // UNIQUE on fileSHA256 means two provenance rows cannot carry the same file hash, even
        // with different provenanceIDs. A second insert with an existing hash raises a uniqueness
        // conflict, which the inserting statement's conflict policy must handle.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_roster_provenance_fileSHA256` ON `roster_provenance` (`fileSHA256`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_roster_provenance_sourceOrder` ON `roster_provenance` (`sourceOrder`)");
        // SQLite can use this composite index for conditions on coverageStart alone or on both
        // columns. It cannot use it for conditions on coverageEnd alone, because only a leftmost
        // prefix of an index is searchable.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_roster_provenance_coverageStart_coverageEnd` ON `roster_provenance` (`coverageStart`, `coverageEnd`)");
        // calendar_history allows a null provenanceID, so a history entry can exist with no source
        // row. The createdAt index supports listing entries in time order, and the provenanceID
        // index supports finding every entry tied to one source.
        db.execSQL("CREATE TABLE IF NOT EXISTS `calendar_history` (`historyID` TEXT NOT NULL, `provenanceID` TEXT, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `summaryJson` TEXT NOT NULL, PRIMARY KEY(`historyID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calendar_history_createdAt` ON `calendar_history` (`createdAt`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_calendar_history_provenanceID` ON `calendar_history` (`provenanceID`)");
        // sync_outbox keys each queued change by idempotencyKey, so enqueueing the same key twice
        // hits the primary key. baseRevision and attemptCount are NOT NULL integers, while
        // nextAttemptAt and lastErrorCode may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_outbox` (`idempotencyKey` TEXT NOT NULL, `operation` TEXT NOT NULL, `recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `baseRevision` INTEGER NOT NULL, `recordJson` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `nextAttemptAt` TEXT, `lastErrorCode` TEXT, PRIMARY KEY(`idempotencyKey`))");
        // Because state comes first, this index serves queries such as state = X ordered by
        // nextAttemptAt, or state = X AND nextAttemptAt <= Y. A query on nextAttemptAt alone
        // cannot use it.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_state_nextAttemptAt` ON `sync_outbox` (`state`, `nextAttemptAt`)");
        // The (recordID, entityType) index lets the outbox find every queued entry for one record
        // and type without a scan. It is not unique, so several entries for the same record may
        // coexist.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_sync_outbox_recordID_entityType` ON `sync_outbox` (`recordID`, `entityType`)");
        // sync_receipts uses an idempotencyKey primary key like sync_outbox, but no foreign key
        // links the two tables. Deleting an outbox row therefore leaves any matching receipt in
        // place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_receipts` (`idempotencyKey` TEXT NOT NULL, `serverRevision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `acknowledgedAt` TEXT NOT NULL, PRIMARY KEY(`idempotencyKey`))");
        // sync_state holds at most one row per ownerUID because that column alone is the key.
        // activeSnapshotID, lastPulledAt and lastPushedAt may be null, so a row can exist before
        // any pull or push has been recorded.
        db.execSQL("CREATE TABLE IF NOT EXISTS `sync_state` (`ownerUID` TEXT NOT NULL, `remoteRevision` INTEGER NOT NULL, `localGeneration` INTEGER NOT NULL, `activeSnapshotID` TEXT, `lastPulledAt` TEXT, `lastPushedAt` TEXT, PRIMARY KEY(`ownerUID`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `pending_conflicts` (`conflictID` TEXT NOT NULL, `recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `localRecordJson` TEXT NOT NULL, `remoteRecordJson` TEXT NOT NULL, `detectedAt` TEXT NOT NULL, `reason` TEXT NOT NULL, PRIMARY KEY(`conflictID`))");
        // Unique over (recordID, entityType), so at most one pending conflict can exist for a
        // given record and type. The same recordID under a different entityType is a separate row;
        // for example, R as type A and R as type B may both be pending.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_conflicts_recordID_entityType` ON `pending_conflicts` (`recordID`, `entityType`)");
        // import_batches has no index other than its batchID primary key, so lookups by owner or
        // status scan the whole table.
        db.execSQL("CREATE TABLE IF NOT EXISTS `import_batches` (`batchID` TEXT NOT NULL, `kind` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `sourceRevision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`batchID`))");
        // staged_records uses a three-column primary key, so a recordID may appear once for each
        // (batchID, entityType) pair. For example, batch B can hold record R once as type T1 and
        // once as type T2, but not twice as T1.
        db.execSQL("CREATE TABLE IF NOT EXISTS `staged_records` (`batchID` TEXT NOT NULL, `recordID` TEXT NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `provenanceID` TEXT, `payloadJson` TEXT, PRIMARY KEY(`batchID`, `recordID`, `entityType`))");
        // onValidateSchema also lists this batchID index, so creating or dropping it in one place
        // without the other makes validation fail.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_staged_records_batchID` ON `staged_records` (`batchID`)");
        // import_receipts is keyed by receiptID. The unique index that follows also rejects a
        // second receipt with the same contentHash, whatever its receiptID.
        db.execSQL("CREATE TABLE IF NOT EXISTS `import_receipts` (`receiptID` TEXT NOT NULL, `sourceID` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `importedAt` TEXT NOT NULL, `resultingGeneration` INTEGER NOT NULL, `changedRecordCount` INTEGER NOT NULL, PRIMARY KEY(`receiptID`))");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_import_receipts_contentHash` ON `import_receipts` (`contentHash`)");
        // Unlike the record tables, local_only_metadata requires payloadJson to be non-null.
        // encryptedFileRelativePath is its only nullable column, and the category and updatedAt
        // indexes support filtered and time-ordered listing.
        db.execSQL("CREATE TABLE IF NOT EXISTS `local_only_metadata` (`localID` TEXT NOT NULL, `category` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `encryptedFileRelativePath` TEXT, PRIMARY KEY(`localID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_only_metadata_category` ON `local_only_metadata` (`category`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_local_only_metadata_updatedAt` ON `local_only_metadata` (`updatedAt`)");
        // family_grant_cache is indexed on both ownerUID and recipientUID, so grants can be found
        // from either side. sharedCalendarJson is the only nullable column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `family_grant_cache` (`grantID` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `recipientUID` TEXT NOT NULL, `recipientDisplayName` TEXT NOT NULL, `status` TEXT NOT NULL, `updatedAt` TEXT NOT NULL, `sharedCalendarJson` TEXT, PRIMARY KEY(`grantID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_family_grant_cache_ownerUID` ON `family_grant_cache` (`ownerUID`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_family_grant_cache_recipientUID` ON `family_grant_cache` (`recipientUID`)");
        // full_account_records keys rows by (ownerUID, recordID), so the same recordID may exist
        // under different owners. Both secondary indexes start with ownerUID, which matches
        // per-owner filters by collectionKind or entityType.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_records` (`ownerUID` TEXT NOT NULL, `recordID` TEXT NOT NULL, `collectionKind` TEXT NOT NULL, `sourceOrder` INTEGER NOT NULL, `entityType` TEXT NOT NULL, `revision` INTEGER NOT NULL, `updatedAt` TEXT NOT NULL, `tombstone` INTEGER NOT NULL, `deletedAt` TEXT, `contentHash` TEXT NOT NULL, `provenanceID` TEXT, `payloadJson` TEXT, PRIMARY KEY(`ownerUID`, `recordID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_full_account_records_ownerUID_collectionKind` ON `full_account_records` (`ownerUID`, `collectionKind`)");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_full_account_records_ownerUID_entityType` ON `full_account_records` (`ownerUID`, `entityType`)");
        // full_account_heads holds at most one row per ownerUID, since that column alone is the
        // primary key. All sixteen columns are NOT NULL, so an insert must supply every per-area
        // revision and the manifest JSON.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_heads` (`ownerUID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `syncEpoch` TEXT NOT NULL, `revision` INTEGER NOT NULL, `baseRevision` INTEGER NOT NULL, `idempotencyKey` TEXT NOT NULL, `sourceInstallationID` TEXT NOT NULL, `generatedAt` TEXT NOT NULL, `profileRevision` INTEGER NOT NULL, `calendarRevision` INTEGER NOT NULL, `logbookRevision` INTEGER NOT NULL, `documentsRevision` INTEGER NOT NULL, `payrollRevision` INTEGER NOT NULL, `preferencesRevision` INTEGER NOT NULL, `privateFileManifestJson` TEXT NOT NULL, `snapshotContentHash` TEXT NOT NULL, PRIMARY KEY(`ownerUID`))");
        // full_account_import_stages keys stages by batchID. Of the two indexes that follow, the
        // unique (ownerUID, contentHash) one stops a single owner from staging the same content
        // hash in two different batches.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_import_stages` (`batchID` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `sourceRevision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `baselineFingerprint` TEXT NOT NULL, `snapshotJson` TEXT NOT NULL, `createdAt` TEXT NOT NULL, `status` TEXT NOT NULL, PRIMARY KEY(`batchID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_full_account_import_stages_ownerUID` ON `full_account_import_stages` (`ownerUID`)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_full_account_import_stages_ownerUID_contentHash` ON `full_account_import_stages` (`ownerUID`, `contentHash`)");
        // full_account_import_receipts keys rows by (ownerUID, contentHash), and the unique index
        // that follows also makes batchID unique. So a batch can produce only one receipt, and an
        // owner can record a given content hash only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_import_receipts` (`ownerUID` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `batchID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `resultingRevision` INTEGER NOT NULL, `changedRecordCount` INTEGER NOT NULL, `importedAt` TEXT NOT NULL, PRIMARY KEY(`ownerUID`, `contentHash`))");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_full_account_import_receipts_batchID` ON `full_account_import_receipts` (`batchID`)");
        // full_account_private_files keys rows by (ownerUID, fileID). The (ownerUID, snapshotID)
        // index supports listing the files of one snapshot for one owner.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_private_files` (`ownerUID` TEXT NOT NULL, `fileID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `relativePath` TEXT NOT NULL, `plaintextSHA256` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, `mediaType` TEXT NOT NULL, PRIMARY KEY(`ownerUID`, `fileID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_full_account_private_files_ownerUID_snapshotID` ON `full_account_private_files` (`ownerUID`, `snapshotID`)");
        // full_account_checkpoints keeps one row per (ownerUID, kind). A second checkpoint of the
        // same kind for the same owner collides with the existing row unless the write replaces
        // it.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_checkpoints` (`ownerUID` TEXT NOT NULL, `kind` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `revision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `envelopeJson` TEXT NOT NULL, PRIMARY KEY(`ownerUID`, `kind`))");
        // full_account_upload_queue keys uploads by requestID. The (ownerUID, state, createdAt)
        // index serves per-owner queries filtered by state and ordered by creation time;
        // lastAttemptAt and lastErrorCode may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_upload_queue` (`requestID` TEXT NOT NULL, `ownerUID` TEXT NOT NULL, `snapshotID` TEXT NOT NULL, `syncEpoch` TEXT NOT NULL, `expectedRevision` INTEGER NOT NULL, `contentHash` TEXT NOT NULL, `chunkManifestHash` TEXT NOT NULL, `chunkCount` INTEGER NOT NULL, `ciphertextByteCount` INTEGER NOT NULL, `sourceInstallationID` TEXT NOT NULL, `cipherFormat` TEXT NOT NULL, `state` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `createdAt` TEXT NOT NULL, `lastAttemptAt` TEXT, `lastErrorCode` TEXT, PRIMARY KEY(`requestID`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_full_account_upload_queue_ownerUID_state_createdAt` ON `full_account_upload_queue` (`ownerUID`, `state`, `createdAt`)");
        // full_account_upload_chunks stores ciphertext as a NOT NULL BLOB keyed by (requestID,
        // chunkIndex), so each request holds at most one row per chunk index. No foreign key links
        // it to the upload queue, so removing a queue row does not remove its chunks.
        db.execSQL("CREATE TABLE IF NOT EXISTS `full_account_upload_chunks` (`requestID` TEXT NOT NULL, `chunkIndex` INTEGER NOT NULL, `ciphertext` BLOB NOT NULL, `ciphertextSHA256` TEXT NOT NULL, `byteCount` INTEGER NOT NULL, PRIMARY KEY(`requestID`, `chunkIndex`))");
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_full_account_upload_chunks_requestID` ON `full_account_upload_chunks` (`requestID`)");
        // room_master_table holds the identity hash that RoomOpenHelper reads on each open. If the
        // stored hash matches neither hash passed to the helper, opening fails with an exception.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id, so running createAllTables
        // again rewrites the hash instead of adding a second row. The literal must equal the first
        // hash passed to RoomOpenHelper after this delegate.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '554b7a35702a1c306b0962fbac52e629')");
      }

      // Drops all twenty-three tables for a destructive migration. IF EXISTS lets it run on a file
      // where some tables were never created. Dropping a table in SQLite also drops its indexes,
      // so no separate DROP INDEX is needed.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `profile_records`");
        db.execSQL("DROP TABLE IF EXISTS `calendar_records`");
        db.execSQL("DROP TABLE IF EXISTS `logbook_records`");
        db.execSQL("DROP TABLE IF EXISTS `settings_records`");
        db.execSQL("DROP TABLE IF EXISTS `roster_provenance`");
        db.execSQL("DROP TABLE IF EXISTS `calendar_history`");
        db.execSQL("DROP TABLE IF EXISTS `sync_outbox`");
        db.execSQL("DROP TABLE IF EXISTS `sync_receipts`");
        db.execSQL("DROP TABLE IF EXISTS `sync_state`");
        db.execSQL("DROP TABLE IF EXISTS `pending_conflicts`");
        db.execSQL("DROP TABLE IF EXISTS `import_batches`");
        db.execSQL("DROP TABLE IF EXISTS `staged_records`");
        db.execSQL("DROP TABLE IF EXISTS `import_receipts`");
        db.execSQL("DROP TABLE IF EXISTS `local_only_metadata`");
        db.execSQL("DROP TABLE IF EXISTS `family_grant_cache`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_records`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_heads`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_import_stages`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_import_receipts`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_private_files`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_checkpoints`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_upload_queue`");
        db.execSQL("DROP TABLE IF EXISTS `full_account_upload_chunks`");
        // mCallbacks is read into a local once, so the null check and the loop see the same list.
        // Each registered callback gets onDestructiveMigration after every table is gone and
        // before RoomOpenHelper calls createAllTables to rebuild them.
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // RoomOpenHelper calls this after createAllTables on a new file, so each registered callback
      // runs against a complete schema. The null check covers a builder with no callbacks
      // registered.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Stores the opened handle in mDatabase first, so RoomDatabase state used by the tracker and
      // by callbacks refers to this connection.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        mDatabase = db;
        // Sets up change tracking on this connection before user callbacks run, so tracking is in
        // place by the time callback code can touch the database.
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Before migrations run, removes any FTS content-sync triggers on the file so that migration
      // statements do not fire them. createAllTables here creates no FTS tables or triggers.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Nothing runs after migration here. Schema checking happens in onValidateSchema, which
      // RoomOpenHelper calls as a separate step.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Rebuilds the expected shape of each table and compares it with what SQLite reports, in the
      // same order the tables are created, and returns at the first mismatch, so later tables go
      // unchecked in that pass. RoomOpenHelper turns a false result into an exception carrying the
      // message built here, for example when a Migration leaves out a column or an index.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Each initial capacity matches the column count, 8 here. It is only a sizing hint, so a
        // wrong number affects resizing and not correctness.
        final HashMap<String, TableInfo.Column> _columnsProfileRecords = new HashMap<String, TableInfo.Column>(8);
        // The Column arguments are name, declared type, notNull, primary-key position and default
        // value. Position 1 marks the first (here the only) key column, and 0 means the column is
        // not part of the key.
        _columnsProfileRecords.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileRecords.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileRecords.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileRecords.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileRecords.put("tombstone", new TableInfo.Column("tombstone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // false for notNull matches the nullable deletedAt in CREATE TABLE. Changing either side
        // without the other makes validation fail on the next migration.
        _columnsProfileRecords.put("deletedAt", new TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileRecords.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProfileRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No table declares foreign keys, so every foreign-key set built in this method stays
        // empty and no delete cascades from one table to another.
        final HashSet<TableInfo.ForeignKey> _foreignKeysProfileRecords = new HashSet<TableInfo.ForeignKey>(0);
        // An empty index set means only the primary key exists. An index present in the file but
        // not listed here makes the comparison below fail.
        final HashSet<TableInfo.Index> _indicesProfileRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProfileRecords = new TableInfo("profile_records", _columnsProfileRecords, _foreignKeysProfileRecords, _indicesProfileRecords);
        // TableInfo.read asks SQLite for the live table's columns, foreign keys and indexes. For a
        // table that does not exist it yields no columns, so the equality check reports it as a
        // mismatch.
        final TableInfo _existingProfileRecords = TableInfo.read(db, "profile_records");
        // equals compares the table name, each column's type, nullability and key position, the
        // foreign keys and the indexes. One difference anywhere fails the whole table.
        if (!_infoProfileRecords.equals(_existingProfileRecords)) {
          // The message names the table and its entity class, then prints the expected and found
          // structures, so a failed migration shows which column or index differs.
          return new RoomOpenHelper.ValidationResult(false, "profile_records(com.welvinix.core.data.local.ProfileEntity).\n"
                  + " Expected:\n" + _infoProfileRecords + "\n"
                  + " Found:\n" + _existingProfileRecords);
        }
        // calendar_records is checked with ten columns and four non-unique single-column indexes,
        // matching its CREATE TABLE and four CREATE INDEX statements.
        final HashMap<String, TableInfo.Column> _columnsCalendarRecords = new HashMap<String, TableInfo.Column>(10);
        _columnsCalendarRecords.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("tombstone", new TableInfo.Column("tombstone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("deletedAt", new TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("provenanceID", new TableInfo.Column("provenanceID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("operationalDate", new TableInfo.Column("operationalDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalendarRecords = new HashSet<TableInfo.Index>(4);
        // Each Index takes its name, unique flag, column list and sort orders. The columns, their
        // order and the unique flag must match the CREATE INDEX statement, or validation fails.
        _indicesCalendarRecords.add(new TableInfo.Index("index_calendar_records_entityType", false, Arrays.asList("entityType"), Arrays.asList("ASC")));
        _indicesCalendarRecords.add(new TableInfo.Index("index_calendar_records_operationalDate", false, Arrays.asList("operationalDate"), Arrays.asList("ASC")));
        _indicesCalendarRecords.add(new TableInfo.Index("index_calendar_records_provenanceID", false, Arrays.asList("provenanceID"), Arrays.asList("ASC")));
        _indicesCalendarRecords.add(new TableInfo.Index("index_calendar_records_updatedAt", false, Arrays.asList("updatedAt"), Arrays.asList("ASC")));
        final TableInfo _infoCalendarRecords = new TableInfo("calendar_records", _columnsCalendarRecords, _foreignKeysCalendarRecords, _indicesCalendarRecords);
        final TableInfo _existingCalendarRecords = TableInfo.read(db, "calendar_records");
        if (!_infoCalendarRecords.equals(_existingCalendarRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "calendar_records(com.welvinix.core.data.local.CalendarRecordEntity).\n"
                  + " Expected:\n" + _infoCalendarRecords + "\n"
                  + " Found:\n" + _existingCalendarRecords);
        }
        // logbook_records is checked with the same ten columns as calendar_records but only three
        // indexes. Adding a provenanceID index to the file without listing it here would fail this
        // check.
        final HashMap<String, TableInfo.Column> _columnsLogbookRecords = new HashMap<String, TableInfo.Column>(10);
        _columnsLogbookRecords.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("tombstone", new TableInfo.Column("tombstone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("deletedAt", new TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("provenanceID", new TableInfo.Column("provenanceID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("operationalDate", new TableInfo.Column("operationalDate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLogbookRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLogbookRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLogbookRecords = new HashSet<TableInfo.Index>(3);
        _indicesLogbookRecords.add(new TableInfo.Index("index_logbook_records_entityType", false, Arrays.asList("entityType"), Arrays.asList("ASC")));
        _indicesLogbookRecords.add(new TableInfo.Index("index_logbook_records_operationalDate", false, Arrays.asList("operationalDate"), Arrays.asList("ASC")));
        _indicesLogbookRecords.add(new TableInfo.Index("index_logbook_records_updatedAt", false, Arrays.asList("updatedAt"), Arrays.asList("ASC")));
        final TableInfo _infoLogbookRecords = new TableInfo("logbook_records", _columnsLogbookRecords, _foreignKeysLogbookRecords, _indicesLogbookRecords);
        final TableInfo _existingLogbookRecords = TableInfo.read(db, "logbook_records");
        if (!_infoLogbookRecords.equals(_existingLogbookRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "logbook_records(com.welvinix.core.data.local.LogbookRecordEntity).\n"
                  + " Expected:\n" + _infoLogbookRecords + "\n"
                  + " Found:\n" + _existingLogbookRecords);
        }
        // settings_records is checked with eight columns and an empty index set, the same shape as
        // profile_records under another table name.
        final HashMap<String, TableInfo.Column> _columnsSettingsRecords = new HashMap<String, TableInfo.Column>(8);
        _columnsSettingsRecords.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("tombstone", new TableInfo.Column("tombstone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("deletedAt", new TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSettingsRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettingsRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettingsRecords = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettingsRecords = new TableInfo("settings_records", _columnsSettingsRecords, _foreignKeysSettingsRecords, _indicesSettingsRecords);
        final TableInfo _existingSettingsRecords = TableInfo.read(db, "settings_records");
        if (!_infoSettingsRecords.equals(_existingSettingsRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "settings_records(com.welvinix.core.data.local.SettingsEntity).\n"
                  + " Expected:\n" + _infoSettingsRecords + "\n"
                  + " Found:\n" + _existingSettingsRecords);
        }
        // roster_provenance is checked with fifteen columns. documentIssuedAt is the only one
        // marked nullable, matching its CREATE TABLE statement.
        final HashMap<String, TableInfo.Column> _columnsRosterProvenance = new HashMap<String, TableInfo.Column>(15);
        _columnsRosterProvenance.put("provenanceID", new TableInfo.Column("provenanceID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("sourceDocumentID", new TableInfo.Column("sourceDocumentID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("sourceFileName", new TableInfo.Column("sourceFileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("fileSHA256", new TableInfo.Column("fileSHA256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("idempotencyKey", new TableInfo.Column("idempotencyKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("parserVersion", new TableInfo.Column("parserVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("sourceOrder", new TableInfo.Column("sourceOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("importedAt", new TableInfo.Column("importedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("documentIssuedAt", new TableInfo.Column("documentIssuedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("coverageStart", new TableInfo.Column("coverageStart", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("coverageEnd", new TableInfo.Column("coverageEnd", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("authorityKind", new TableInfo.Column("authorityKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("authoritativeDatesJson", new TableInfo.Column("authoritativeDatesJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRosterProvenance.put("allowsImplicitDeletion", new TableInfo.Column("allowsImplicitDeletion", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRosterProvenance = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRosterProvenance = new HashSet<TableInfo.Index>(3);
        // true as the unique flag matches CREATE UNIQUE INDEX on fileSHA256. Recreating that index
        // as non-unique in a migration would fail this check.
        _indicesRosterProvenance.add(new TableInfo.Index("index_roster_provenance_fileSHA256", true, Arrays.asList("fileSHA256"), Arrays.asList("ASC")));
        _indicesRosterProvenance.add(new TableInfo.Index("index_roster_provenance_sourceOrder", false, Arrays.asList("sourceOrder"), Arrays.asList("ASC")));
        // A two-column index lists one sort order per column, in the same order as the columns, so
        // ("coverageStart", "coverageEnd") pairs with ("ASC", "ASC").
        _indicesRosterProvenance.add(new TableInfo.Index("index_roster_provenance_coverageStart_coverageEnd", false, Arrays.asList("coverageStart", "coverageEnd"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoRosterProvenance = new TableInfo("roster_provenance", _columnsRosterProvenance, _foreignKeysRosterProvenance, _indicesRosterProvenance);
        final TableInfo _existingRosterProvenance = TableInfo.read(db, "roster_provenance");
        if (!_infoRosterProvenance.equals(_existingRosterProvenance)) {
          return new RoomOpenHelper.ValidationResult(false, "roster_provenance(com.welvinix.core.data.local.RosterProvenanceEntity).\n"
                  + " Expected:\n" + _infoRosterProvenance + "\n"
                  + " Found:\n" + _existingRosterProvenance);
        }
        // calendar_history is checked with six columns. provenanceID is nullable and historyID is
        // the single key column.
        final HashMap<String, TableInfo.Column> _columnsCalendarHistory = new HashMap<String, TableInfo.Column>(6);
        _columnsCalendarHistory.put("historyID", new TableInfo.Column("historyID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarHistory.put("provenanceID", new TableInfo.Column("provenanceID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarHistory.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarHistory.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarHistory.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCalendarHistory.put("summaryJson", new TableInfo.Column("summaryJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCalendarHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCalendarHistory = new HashSet<TableInfo.Index>(2);
        _indicesCalendarHistory.add(new TableInfo.Index("index_calendar_history_createdAt", false, Arrays.asList("createdAt"), Arrays.asList("ASC")));
        _indicesCalendarHistory.add(new TableInfo.Index("index_calendar_history_provenanceID", false, Arrays.asList("provenanceID"), Arrays.asList("ASC")));
        final TableInfo _infoCalendarHistory = new TableInfo("calendar_history", _columnsCalendarHistory, _foreignKeysCalendarHistory, _indicesCalendarHistory);
        final TableInfo _existingCalendarHistory = TableInfo.read(db, "calendar_history");
        if (!_infoCalendarHistory.equals(_existingCalendarHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "calendar_history(com.welvinix.core.data.local.CalendarHistoryEntity).\n"
                  + " Expected:\n" + _infoCalendarHistory + "\n"
                  + " Found:\n" + _existingCalendarHistory);
        }
        // sync_outbox is checked with twelve columns. nextAttemptAt and lastErrorCode are the two
        // nullable ones, matching its CREATE TABLE.
        final HashMap<String, TableInfo.Column> _columnsSyncOutbox = new HashMap<String, TableInfo.Column>(12);
        _columnsSyncOutbox.put("idempotencyKey", new TableInfo.Column("idempotencyKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("operation", new TableInfo.Column("operation", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("baseRevision", new TableInfo.Column("baseRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("recordJson", new TableInfo.Column("recordJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("nextAttemptAt", new TableInfo.Column("nextAttemptAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncOutbox.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncOutbox = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncOutbox = new HashSet<TableInfo.Index>(2);
        // Column order inside the composite index matters: ("state", "nextAttemptAt") is not equal
        // to ("nextAttemptAt", "state"), so swapping them in a migration fails validation.
        _indicesSyncOutbox.add(new TableInfo.Index("index_sync_outbox_state_nextAttemptAt", false, Arrays.asList("state", "nextAttemptAt"), Arrays.asList("ASC", "ASC")));
        _indicesSyncOutbox.add(new TableInfo.Index("index_sync_outbox_recordID_entityType", false, Arrays.asList("recordID", "entityType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoSyncOutbox = new TableInfo("sync_outbox", _columnsSyncOutbox, _foreignKeysSyncOutbox, _indicesSyncOutbox);
        final TableInfo _existingSyncOutbox = TableInfo.read(db, "sync_outbox");
        if (!_infoSyncOutbox.equals(_existingSyncOutbox)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_outbox(com.welvinix.core.data.local.SyncOutboxEntity).\n"
                  + " Expected:\n" + _infoSyncOutbox + "\n"
                  + " Found:\n" + _existingSyncOutbox);
        }
        // sync_receipts is checked with four NOT NULL columns and no secondary index.
        final HashMap<String, TableInfo.Column> _columnsSyncReceipts = new HashMap<String, TableInfo.Column>(4);
        _columnsSyncReceipts.put("idempotencyKey", new TableInfo.Column("idempotencyKey", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncReceipts.put("serverRevision", new TableInfo.Column("serverRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncReceipts.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncReceipts.put("acknowledgedAt", new TableInfo.Column("acknowledgedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncReceipts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncReceipts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncReceipts = new TableInfo("sync_receipts", _columnsSyncReceipts, _foreignKeysSyncReceipts, _indicesSyncReceipts);
        final TableInfo _existingSyncReceipts = TableInfo.read(db, "sync_receipts");
        if (!_infoSyncReceipts.equals(_existingSyncReceipts)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_receipts(com.welvinix.core.data.local.SyncReceiptEntity).\n"
                  + " Expected:\n" + _infoSyncReceipts + "\n"
                  + " Found:\n" + _existingSyncReceipts);
        }
        // sync_state is checked with six columns keyed by ownerUID. activeSnapshotID, lastPulledAt
        // and lastPushedAt are nullable.
        final HashMap<String, TableInfo.Column> _columnsSyncState = new HashMap<String, TableInfo.Column>(6);
        _columnsSyncState.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("remoteRevision", new TableInfo.Column("remoteRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("localGeneration", new TableInfo.Column("localGeneration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("activeSnapshotID", new TableInfo.Column("activeSnapshotID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastPulledAt", new TableInfo.Column("lastPulledAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSyncState.put("lastPushedAt", new TableInfo.Column("lastPushedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSyncState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSyncState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSyncState = new TableInfo("sync_state", _columnsSyncState, _foreignKeysSyncState, _indicesSyncState);
        final TableInfo _existingSyncState = TableInfo.read(db, "sync_state");
        if (!_infoSyncState.equals(_existingSyncState)) {
          return new RoomOpenHelper.ValidationResult(false, "sync_state(com.welvinix.core.data.local.SyncStateEntity).\n"
                  + " Expected:\n" + _infoSyncState + "\n"
                  + " Found:\n" + _existingSyncState);
        }
        // pending_conflicts is checked with seven NOT NULL columns, keyed by conflictID.
        final HashMap<String, TableInfo.Column> _columnsPendingConflicts = new HashMap<String, TableInfo.Column>(7);
        _columnsPendingConflicts.put("conflictID", new TableInfo.Column("conflictID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingConflicts.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingConflicts.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingConflicts.put("localRecordJson", new TableInfo.Column("localRecordJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingConflicts.put("remoteRecordJson", new TableInfo.Column("remoteRecordJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingConflicts.put("detectedAt", new TableInfo.Column("detectedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsPendingConflicts.put("reason", new TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPendingConflicts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPendingConflicts = new HashSet<TableInfo.Index>(1);
        // The unique (recordID, entityType) index is what limits pending conflicts to one per
        // record and type. A migration that recreates it as non-unique fails here.
        _indicesPendingConflicts.add(new TableInfo.Index("index_pending_conflicts_recordID_entityType", true, Arrays.asList("recordID", "entityType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoPendingConflicts = new TableInfo("pending_conflicts", _columnsPendingConflicts, _foreignKeysPendingConflicts, _indicesPendingConflicts);
        final TableInfo _existingPendingConflicts = TableInfo.read(db, "pending_conflicts");
        if (!_infoPendingConflicts.equals(_existingPendingConflicts)) {
          return new RoomOpenHelper.ValidationResult(false, "pending_conflicts(com.welvinix.core.data.local.PendingConflictEntity).\n"
                  + " Expected:\n" + _infoPendingConflicts + "\n"
                  + " Found:\n" + _existingPendingConflicts);
        }
        // import_batches is checked with seven NOT NULL columns and no secondary index.
        final HashMap<String, TableInfo.Column> _columnsImportBatches = new HashMap<String, TableInfo.Column>(7);
        _columnsImportBatches.put("batchID", new TableInfo.Column("batchID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportBatches.put("kind", new TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportBatches.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportBatches.put("sourceRevision", new TableInfo.Column("sourceRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportBatches.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportBatches.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportBatches.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImportBatches = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImportBatches = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoImportBatches = new TableInfo("import_batches", _columnsImportBatches, _foreignKeysImportBatches, _indicesImportBatches);
        final TableInfo _existingImportBatches = TableInfo.read(db, "import_batches");
        if (!_infoImportBatches.equals(_existingImportBatches)) {
          return new RoomOpenHelper.ValidationResult(false, "import_batches(com.welvinix.core.data.local.ImportBatchEntity).\n"
                  + " Expected:\n" + _infoImportBatches + "\n"
                  + " Found:\n" + _existingImportBatches);
        }
        // staged_records is checked with ten columns and a three-part primary key.
        final HashMap<String, TableInfo.Column> _columnsStagedRecords = new HashMap<String, TableInfo.Column>(10);
        // Key positions 1, 2 and 3 on batchID, recordID and entityType give the primary-key order
        // (batchID, recordID, entityType). A different order in the file would not match.
        _columnsStagedRecords.put("batchID", new TableInfo.Column("batchID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("tombstone", new TableInfo.Column("tombstone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("deletedAt", new TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("provenanceID", new TableInfo.Column("provenanceID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsStagedRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStagedRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStagedRecords = new HashSet<TableInfo.Index>(1);
        _indicesStagedRecords.add(new TableInfo.Index("index_staged_records_batchID", false, Arrays.asList("batchID"), Arrays.asList("ASC")));
        final TableInfo _infoStagedRecords = new TableInfo("staged_records", _columnsStagedRecords, _foreignKeysStagedRecords, _indicesStagedRecords);
        final TableInfo _existingStagedRecords = TableInfo.read(db, "staged_records");
        if (!_infoStagedRecords.equals(_existingStagedRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "staged_records(com.welvinix.core.data.local.StagedRecordEntity).\n"
                  + " Expected:\n" + _infoStagedRecords + "\n"
                  + " Found:\n" + _existingStagedRecords);
        }
        // import_receipts is checked with six NOT NULL columns, keyed by receiptID.
        final HashMap<String, TableInfo.Column> _columnsImportReceipts = new HashMap<String, TableInfo.Column>(6);
        _columnsImportReceipts.put("receiptID", new TableInfo.Column("receiptID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportReceipts.put("sourceID", new TableInfo.Column("sourceID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportReceipts.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportReceipts.put("importedAt", new TableInfo.Column("importedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportReceipts.put("resultingGeneration", new TableInfo.Column("resultingGeneration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsImportReceipts.put("changedRecordCount", new TableInfo.Column("changedRecordCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysImportReceipts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesImportReceipts = new HashSet<TableInfo.Index>(1);
        // This unique single-column index on contentHash is what rejects a second receipt for the
        // same content.
        _indicesImportReceipts.add(new TableInfo.Index("index_import_receipts_contentHash", true, Arrays.asList("contentHash"), Arrays.asList("ASC")));
        final TableInfo _infoImportReceipts = new TableInfo("import_receipts", _columnsImportReceipts, _foreignKeysImportReceipts, _indicesImportReceipts);
        final TableInfo _existingImportReceipts = TableInfo.read(db, "import_receipts");
        if (!_infoImportReceipts.equals(_existingImportReceipts)) {
          return new RoomOpenHelper.ValidationResult(false, "import_receipts(com.welvinix.core.data.local.ImportReceiptEntity).\n"
                  + " Expected:\n" + _infoImportReceipts + "\n"
                  + " Found:\n" + _existingImportReceipts);
        }
        // local_only_metadata is checked with five columns. Only encryptedFileRelativePath is
        // nullable, and there are two non-unique indexes, on category and on updatedAt.
        final HashMap<String, TableInfo.Column> _columnsLocalOnlyMetadata = new HashMap<String, TableInfo.Column>(5);
        _columnsLocalOnlyMetadata.put("localID", new TableInfo.Column("localID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOnlyMetadata.put("category", new TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOnlyMetadata.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOnlyMetadata.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLocalOnlyMetadata.put("encryptedFileRelativePath", new TableInfo.Column("encryptedFileRelativePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLocalOnlyMetadata = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLocalOnlyMetadata = new HashSet<TableInfo.Index>(2);
        _indicesLocalOnlyMetadata.add(new TableInfo.Index("index_local_only_metadata_category", false, Arrays.asList("category"), Arrays.asList("ASC")));
        _indicesLocalOnlyMetadata.add(new TableInfo.Index("index_local_only_metadata_updatedAt", false, Arrays.asList("updatedAt"), Arrays.asList("ASC")));
        final TableInfo _infoLocalOnlyMetadata = new TableInfo("local_only_metadata", _columnsLocalOnlyMetadata, _foreignKeysLocalOnlyMetadata, _indicesLocalOnlyMetadata);
        final TableInfo _existingLocalOnlyMetadata = TableInfo.read(db, "local_only_metadata");
        if (!_infoLocalOnlyMetadata.equals(_existingLocalOnlyMetadata)) {
          return new RoomOpenHelper.ValidationResult(false, "local_only_metadata(com.welvinix.core.data.local.LocalOnlyMetadataEntity).\n"
                  + " Expected:\n" + _infoLocalOnlyMetadata + "\n"
                  + " Found:\n" + _existingLocalOnlyMetadata);
        }
        // family_grant_cache is checked with seven columns and separate non-unique indexes on
        // ownerUID and recipientUID.
        final HashMap<String, TableInfo.Column> _columnsFamilyGrantCache = new HashMap<String, TableInfo.Column>(7);
        _columnsFamilyGrantCache.put("grantID", new TableInfo.Column("grantID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyGrantCache.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyGrantCache.put("recipientUID", new TableInfo.Column("recipientUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyGrantCache.put("recipientDisplayName", new TableInfo.Column("recipientDisplayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyGrantCache.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyGrantCache.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFamilyGrantCache.put("sharedCalendarJson", new TableInfo.Column("sharedCalendarJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFamilyGrantCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFamilyGrantCache = new HashSet<TableInfo.Index>(2);
        _indicesFamilyGrantCache.add(new TableInfo.Index("index_family_grant_cache_ownerUID", false, Arrays.asList("ownerUID"), Arrays.asList("ASC")));
        _indicesFamilyGrantCache.add(new TableInfo.Index("index_family_grant_cache_recipientUID", false, Arrays.asList("recipientUID"), Arrays.asList("ASC")));
        final TableInfo _infoFamilyGrantCache = new TableInfo("family_grant_cache", _columnsFamilyGrantCache, _foreignKeysFamilyGrantCache, _indicesFamilyGrantCache);
        final TableInfo _existingFamilyGrantCache = TableInfo.read(db, "family_grant_cache");
        if (!_infoFamilyGrantCache.equals(_existingFamilyGrantCache)) {
          return new RoomOpenHelper.ValidationResult(false, "family_grant_cache(com.welvinix.core.data.local.FamilyGrantCacheEntity).\n"
                  + " Expected:\n" + _infoFamilyGrantCache + "\n"
                  + " Found:\n" + _existingFamilyGrantCache);
        }
        // full_account_records is checked with twelve columns and two composite indexes, both led
        // by ownerUID.
        final HashMap<String, TableInfo.Column> _columnsFullAccountRecords = new HashMap<String, TableInfo.Column>(12);
        // ownerUID at key position 1 and recordID at position 2 form the composite primary key.
        // The same recordID is therefore distinct under each owner.
        _columnsFullAccountRecords.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("recordID", new TableInfo.Column("recordID", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("collectionKind", new TableInfo.Column("collectionKind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("sourceOrder", new TableInfo.Column("sourceOrder", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("entityType", new TableInfo.Column("entityType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("updatedAt", new TableInfo.Column("updatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("tombstone", new TableInfo.Column("tombstone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("deletedAt", new TableInfo.Column("deletedAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("provenanceID", new TableInfo.Column("provenanceID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountRecords.put("payloadJson", new TableInfo.Column("payloadJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountRecords = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountRecords = new HashSet<TableInfo.Index>(2);
        _indicesFullAccountRecords.add(new TableInfo.Index("index_full_account_records_ownerUID_collectionKind", false, Arrays.asList("ownerUID", "collectionKind"), Arrays.asList("ASC", "ASC")));
        _indicesFullAccountRecords.add(new TableInfo.Index("index_full_account_records_ownerUID_entityType", false, Arrays.asList("ownerUID", "entityType"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoFullAccountRecords = new TableInfo("full_account_records", _columnsFullAccountRecords, _foreignKeysFullAccountRecords, _indicesFullAccountRecords);
        final TableInfo _existingFullAccountRecords = TableInfo.read(db, "full_account_records");
        if (!_infoFullAccountRecords.equals(_existingFullAccountRecords)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_records(com.welvinix.core.data.local.FullAccountRecordEntity).\n"
                  + " Expected:\n" + _infoFullAccountRecords + "\n"
                  + " Found:\n" + _existingFullAccountRecords);
        }
        // full_account_heads is checked with sixteen NOT NULL columns, a single-column ownerUID
        // key and no secondary index.
        final HashMap<String, TableInfo.Column> _columnsFullAccountHeads = new HashMap<String, TableInfo.Column>(16);
        _columnsFullAccountHeads.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("snapshotID", new TableInfo.Column("snapshotID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("syncEpoch", new TableInfo.Column("syncEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("baseRevision", new TableInfo.Column("baseRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("idempotencyKey", new TableInfo.Column("idempotencyKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("sourceInstallationID", new TableInfo.Column("sourceInstallationID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("generatedAt", new TableInfo.Column("generatedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("profileRevision", new TableInfo.Column("profileRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("calendarRevision", new TableInfo.Column("calendarRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("logbookRevision", new TableInfo.Column("logbookRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("documentsRevision", new TableInfo.Column("documentsRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("payrollRevision", new TableInfo.Column("payrollRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("preferencesRevision", new TableInfo.Column("preferencesRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("privateFileManifestJson", new TableInfo.Column("privateFileManifestJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountHeads.put("snapshotContentHash", new TableInfo.Column("snapshotContentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountHeads = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountHeads = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFullAccountHeads = new TableInfo("full_account_heads", _columnsFullAccountHeads, _foreignKeysFullAccountHeads, _indicesFullAccountHeads);
        final TableInfo _existingFullAccountHeads = TableInfo.read(db, "full_account_heads");
        if (!_infoFullAccountHeads.equals(_existingFullAccountHeads)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_heads(com.welvinix.core.data.local.FullAccountHeadEntity).\n"
                  + " Expected:\n" + _infoFullAccountHeads + "\n"
                  + " Found:\n" + _existingFullAccountHeads);
        }
        // full_account_import_stages is checked with eight NOT NULL columns keyed by batchID.
        final HashMap<String, TableInfo.Column> _columnsFullAccountImportStages = new HashMap<String, TableInfo.Column>(8);
        _columnsFullAccountImportStages.put("batchID", new TableInfo.Column("batchID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("sourceRevision", new TableInfo.Column("sourceRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("baselineFingerprint", new TableInfo.Column("baselineFingerprint", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("snapshotJson", new TableInfo.Column("snapshotJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportStages.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountImportStages = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountImportStages = new HashSet<TableInfo.Index>(2);
        _indicesFullAccountImportStages.add(new TableInfo.Index("index_full_account_import_stages_ownerUID", false, Arrays.asList("ownerUID"), Arrays.asList("ASC")));
        // One index is plain on ownerUID and the other is unique on (ownerUID, contentHash). Both
        // must be present with these flags for the check to pass.
        _indicesFullAccountImportStages.add(new TableInfo.Index("index_full_account_import_stages_ownerUID_contentHash", true, Arrays.asList("ownerUID", "contentHash"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoFullAccountImportStages = new TableInfo("full_account_import_stages", _columnsFullAccountImportStages, _foreignKeysFullAccountImportStages, _indicesFullAccountImportStages);
        final TableInfo _existingFullAccountImportStages = TableInfo.read(db, "full_account_import_stages");
        if (!_infoFullAccountImportStages.equals(_existingFullAccountImportStages)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_import_stages(com.welvinix.core.data.local.FullAccountImportStageEntity).\n"
                  + " Expected:\n" + _infoFullAccountImportStages + "\n"
                  + " Found:\n" + _existingFullAccountImportStages);
        }
        // full_account_import_receipts is checked with seven NOT NULL columns.
        final HashMap<String, TableInfo.Column> _columnsFullAccountImportReceipts = new HashMap<String, TableInfo.Column>(7);
        // ownerUID at position 1 and contentHash at position 2 form the primary key, so uniqueness
        // of the content hash is enforced per owner.
        _columnsFullAccountImportReceipts.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportReceipts.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportReceipts.put("batchID", new TableInfo.Column("batchID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportReceipts.put("snapshotID", new TableInfo.Column("snapshotID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportReceipts.put("resultingRevision", new TableInfo.Column("resultingRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportReceipts.put("changedRecordCount", new TableInfo.Column("changedRecordCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountImportReceipts.put("importedAt", new TableInfo.Column("importedAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountImportReceipts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountImportReceipts = new HashSet<TableInfo.Index>(1);
        // The unique index on batchID is a second uniqueness rule alongside the primary key,
        // limiting each batch to one receipt.
        _indicesFullAccountImportReceipts.add(new TableInfo.Index("index_full_account_import_receipts_batchID", true, Arrays.asList("batchID"), Arrays.asList("ASC")));
        final TableInfo _infoFullAccountImportReceipts = new TableInfo("full_account_import_receipts", _columnsFullAccountImportReceipts, _foreignKeysFullAccountImportReceipts, _indicesFullAccountImportReceipts);
        final TableInfo _existingFullAccountImportReceipts = TableInfo.read(db, "full_account_import_receipts");
        if (!_infoFullAccountImportReceipts.equals(_existingFullAccountImportReceipts)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_import_receipts(com.welvinix.core.data.local.FullAccountImportReceiptEntity).\n"
                  + " Expected:\n" + _infoFullAccountImportReceipts + "\n"
                  + " Found:\n" + _existingFullAccountImportReceipts);
        }
        // full_account_private_files is checked with seven NOT NULL columns, keyed by (ownerUID,
        // fileID), with one (ownerUID, snapshotID) index.
        final HashMap<String, TableInfo.Column> _columnsFullAccountPrivateFiles = new HashMap<String, TableInfo.Column>(7);
        _columnsFullAccountPrivateFiles.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountPrivateFiles.put("fileID", new TableInfo.Column("fileID", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountPrivateFiles.put("snapshotID", new TableInfo.Column("snapshotID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountPrivateFiles.put("relativePath", new TableInfo.Column("relativePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountPrivateFiles.put("plaintextSHA256", new TableInfo.Column("plaintextSHA256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountPrivateFiles.put("byteCount", new TableInfo.Column("byteCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountPrivateFiles.put("mediaType", new TableInfo.Column("mediaType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountPrivateFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountPrivateFiles = new HashSet<TableInfo.Index>(1);
        _indicesFullAccountPrivateFiles.add(new TableInfo.Index("index_full_account_private_files_ownerUID_snapshotID", false, Arrays.asList("ownerUID", "snapshotID"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoFullAccountPrivateFiles = new TableInfo("full_account_private_files", _columnsFullAccountPrivateFiles, _foreignKeysFullAccountPrivateFiles, _indicesFullAccountPrivateFiles);
        final TableInfo _existingFullAccountPrivateFiles = TableInfo.read(db, "full_account_private_files");
        if (!_infoFullAccountPrivateFiles.equals(_existingFullAccountPrivateFiles)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_private_files(com.welvinix.core.data.local.FullAccountPrivateFileEntity).\n"
                  + " Expected:\n" + _infoFullAccountPrivateFiles + "\n"
                  + " Found:\n" + _existingFullAccountPrivateFiles);
        }
        // full_account_checkpoints is checked with six NOT NULL columns and no secondary index.
        final HashMap<String, TableInfo.Column> _columnsFullAccountCheckpoints = new HashMap<String, TableInfo.Column>(6);
        _columnsFullAccountCheckpoints.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        // kind at key position 2 makes the key (ownerUID, kind), so each owner has at most one
        // checkpoint per kind.
        _columnsFullAccountCheckpoints.put("kind", new TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountCheckpoints.put("snapshotID", new TableInfo.Column("snapshotID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountCheckpoints.put("revision", new TableInfo.Column("revision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountCheckpoints.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountCheckpoints.put("envelopeJson", new TableInfo.Column("envelopeJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountCheckpoints = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountCheckpoints = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFullAccountCheckpoints = new TableInfo("full_account_checkpoints", _columnsFullAccountCheckpoints, _foreignKeysFullAccountCheckpoints, _indicesFullAccountCheckpoints);
        final TableInfo _existingFullAccountCheckpoints = TableInfo.read(db, "full_account_checkpoints");
        if (!_infoFullAccountCheckpoints.equals(_existingFullAccountCheckpoints)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_checkpoints(com.welvinix.core.data.local.FullAccountCheckpointEntity).\n"
                  + " Expected:\n" + _infoFullAccountCheckpoints + "\n"
                  + " Found:\n" + _existingFullAccountCheckpoints);
        }
        // full_account_upload_queue is checked with sixteen columns. lastAttemptAt and
        // lastErrorCode are the only nullable ones.
        final HashMap<String, TableInfo.Column> _columnsFullAccountUploadQueue = new HashMap<String, TableInfo.Column>(16);
        _columnsFullAccountUploadQueue.put("requestID", new TableInfo.Column("requestID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("ownerUID", new TableInfo.Column("ownerUID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("snapshotID", new TableInfo.Column("snapshotID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("syncEpoch", new TableInfo.Column("syncEpoch", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("expectedRevision", new TableInfo.Column("expectedRevision", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("contentHash", new TableInfo.Column("contentHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("chunkManifestHash", new TableInfo.Column("chunkManifestHash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("chunkCount", new TableInfo.Column("chunkCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("ciphertextByteCount", new TableInfo.Column("ciphertextByteCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("sourceInstallationID", new TableInfo.Column("sourceInstallationID", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("cipherFormat", new TableInfo.Column("cipherFormat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("state", new TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("attemptCount", new TableInfo.Column("attemptCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("createdAt", new TableInfo.Column("createdAt", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("lastAttemptAt", new TableInfo.Column("lastAttemptAt", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadQueue.put("lastErrorCode", new TableInfo.Column("lastErrorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountUploadQueue = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountUploadQueue = new HashSet<TableInfo.Index>(1);
        // A three-column index with three sort orders. ownerUID, state and createdAt must keep
        // this order to match the file.
        _indicesFullAccountUploadQueue.add(new TableInfo.Index("index_full_account_upload_queue_ownerUID_state_createdAt", false, Arrays.asList("ownerUID", "state", "createdAt"), Arrays.asList("ASC", "ASC", "ASC")));
        final TableInfo _infoFullAccountUploadQueue = new TableInfo("full_account_upload_queue", _columnsFullAccountUploadQueue, _foreignKeysFullAccountUploadQueue, _indicesFullAccountUploadQueue);
        final TableInfo _existingFullAccountUploadQueue = TableInfo.read(db, "full_account_upload_queue");
        if (!_infoFullAccountUploadQueue.equals(_existingFullAccountUploadQueue)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_upload_queue(com.welvinix.core.data.local.FullAccountUploadEntity).\n"
                  + " Expected:\n" + _infoFullAccountUploadQueue + "\n"
                  + " Found:\n" + _existingFullAccountUploadQueue);
        }
        // full_account_upload_chunks is checked with five NOT NULL columns and a (requestID,
        // chunkIndex) primary key.
        final HashMap<String, TableInfo.Column> _columnsFullAccountUploadChunks = new HashMap<String, TableInfo.Column>(5);
        _columnsFullAccountUploadChunks.put("requestID", new TableInfo.Column("requestID", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadChunks.put("chunkIndex", new TableInfo.Column("chunkIndex", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        // BLOB is the only non-TEXT, non-INTEGER column type in the schema, and the check requires
        // the file to declare it the same way.
        _columnsFullAccountUploadChunks.put("ciphertext", new TableInfo.Column("ciphertext", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadChunks.put("ciphertextSHA256", new TableInfo.Column("ciphertextSHA256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFullAccountUploadChunks.put("byteCount", new TableInfo.Column("byteCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFullAccountUploadChunks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFullAccountUploadChunks = new HashSet<TableInfo.Index>(1);
        _indicesFullAccountUploadChunks.add(new TableInfo.Index("index_full_account_upload_chunks_requestID", false, Arrays.asList("requestID"), Arrays.asList("ASC")));
        final TableInfo _infoFullAccountUploadChunks = new TableInfo("full_account_upload_chunks", _columnsFullAccountUploadChunks, _foreignKeysFullAccountUploadChunks, _indicesFullAccountUploadChunks);
        final TableInfo _existingFullAccountUploadChunks = TableInfo.read(db, "full_account_upload_chunks");
        if (!_infoFullAccountUploadChunks.equals(_existingFullAccountUploadChunks)) {
          return new RoomOpenHelper.ValidationResult(false, "full_account_upload_chunks(com.welvinix.core.data.local.FullAccountUploadChunkEntity).\n"
                  + " Expected:\n" + _infoFullAccountUploadChunks + "\n"
                  + " Found:\n" + _existingFullAccountUploadChunks);
        }
        // Reached only when all twenty-three tables match. A null message accompanies success.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "554b7a35702a1c306b0962fbac52e629", "65cad17c74e0bce11c60ebdff72c8106");
    // Wraps the callback in a configuration that names the file from config.name. A null name
    // gives an in-memory database with the standard framework helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory supplied through the builder chooses the concrete helper, so replacing the
    // factory changes only this step while the callback above still drives creation and
    // validation.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Tells the change tracker which tables exist so that queries and observers can subscribe to
  // them by name.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No FTS shadow tables and no views exist in this schema, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // These names must match the created tables exactly. Registering an observer for a table name
    // not in this list fails with an exception.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "profile_records","calendar_records","logbook_records","settings_records","roster_provenance","calendar_history","sync_outbox","sync_receipts","sync_state","pending_conflicts","import_batches","staged_records","import_receipts","local_only_metadata","family_grant_cache","full_account_records","full_account_heads","full_account_import_stages","full_account_import_receipts","full_account_private_files","full_account_checkpoints","full_account_upload_queue","full_account_upload_chunks");
  }

  // Deletes every row from every table while keeping the schema, then reclaims space in the file.
  // All twenty-three deletes commit or roll back together.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries.
    super.assertNotMainThread();
    // Uses the writable connection because every statement below changes data.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Goes through RoomDatabase rather than the raw connection, so the change tracker syncs its
      // triggers first and observers are notified once the transaction ends.
      super.beginTransaction();
      // DELETE keeps tables and indexes in place, unlike dropAllTables. With no foreign keys, the
      // order of these deletes does not matter.
      _db.execSQL("DELETE FROM `profile_records`");
      _db.execSQL("DELETE FROM `calendar_records`");
      _db.execSQL("DELETE FROM `logbook_records`");
      _db.execSQL("DELETE FROM `settings_records`");
      _db.execSQL("DELETE FROM `roster_provenance`");
      _db.execSQL("DELETE FROM `calendar_history`");
      _db.execSQL("DELETE FROM `sync_outbox`");
      _db.execSQL("DELETE FROM `sync_receipts`");
      _db.execSQL("DELETE FROM `sync_state`");
      _db.execSQL("DELETE FROM `pending_conflicts`");
      _db.execSQL("DELETE FROM `import_batches`");
      _db.execSQL("DELETE FROM `staged_records`");
      _db.execSQL("DELETE FROM `import_receipts`");
      _db.execSQL("DELETE FROM `local_only_metadata`");
      _db.execSQL("DELETE FROM `family_grant_cache`");
      _db.execSQL("DELETE FROM `full_account_records`");
      _db.execSQL("DELETE FROM `full_account_heads`");
      _db.execSQL("DELETE FROM `full_account_import_stages`");
      _db.execSQL("DELETE FROM `full_account_import_receipts`");
      _db.execSQL("DELETE FROM `full_account_private_files`");
      _db.execSQL("DELETE FROM `full_account_checkpoints`");
      _db.execSQL("DELETE FROM `full_account_upload_queue`");
      _db.execSQL("DELETE FROM `full_account_upload_chunks`");
      // Success is marked only after all twenty-three deletes. If any of them throws,
      // endTransaction in the finally block rolls back every delete.
      super.setTransactionSuccessful();
    } finally {
      // Ends the transaction whether or not it succeeded. The checkpoint and vacuum below then run
      // even after a rollback, and an exception from them would replace the original one.
      super.endTransaction();
      // A full WAL checkpoint copies committed pages from the write-ahead log into the main file.
      // The cursor is closed at once because only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller had an outer
      // transaction open. In that case the space freed by the deletes stays in the file until a
      // later vacuum.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation requires. When the
  // database is initialised, Room checks that every listed converter was supplied to the builder
  // and throws if one is missing.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(SyncRecordDao.class, SyncRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SyncQueueDao.class, SyncQueueDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ImportStagingDao.class, ImportStagingDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocalOnlyDao.class, LocalOnlyDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FullAccountDao.class, FullAccountDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set because no automatic migration needs a spec class.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // No automatic migrations are added here. Upgrading a file from an older version needs
  // migrations supplied through the builder or a destructive fallback; without either, Room throws
  // on open.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Returns the one shared SyncRecordDao for this database, created on first use. For example, two
  // threads calling at once both see null, one enters the lock and creates the instance, and the
  // other enters afterwards, finds it set and returns the same object.
  @Override
  public SyncRecordDao syncRecordDao() {
    // Fast path: once the field is set, callers return without taking the lock, which relies on
    // the field being volatile.
    if (_syncRecordDao != null) {
      return _syncRecordDao;
    } else {
      // All five accessors lock on the database instance, so first-time creation of different DAOs
      // on different threads briefly serialises.
      synchronized(this) {
        // The second null check inside the lock stops a thread that waited for the lock from
        // creating a second instance.
        if(_syncRecordDao == null) {
          _syncRecordDao = new SyncRecordDao_Impl(this);
        }
        return _syncRecordDao;
      }
    }
  }

  // Same lazy, single-instance pattern as syncRecordDao, for the SyncQueueDao used with this
  // database.
  @Override
  public SyncQueueDao syncQueueDao() {
    if (_syncQueueDao != null) {
      return _syncQueueDao;
    } else {
      synchronized(this) {
        if(_syncQueueDao == null) {
          _syncQueueDao = new SyncQueueDao_Impl(this);
        }
        return _syncQueueDao;
      }
    }
  }

  // Same lazy, single-instance pattern, producing one ImportStagingDao bound to this database.
  @Override
  public ImportStagingDao importStagingDao() {
    if (_importStagingDao != null) {
      return _importStagingDao;
    } else {
      synchronized(this) {
        if(_importStagingDao == null) {
          _importStagingDao = new ImportStagingDao_Impl(this);
        }
        return _importStagingDao;
      }
    }
  }

  // Same lazy, single-instance pattern, producing one LocalOnlyDao bound to this database.
  @Override
  public LocalOnlyDao localOnlyDao() {
    if (_localOnlyDao != null) {
      return _localOnlyDao;
    } else {
      synchronized(this) {
        if(_localOnlyDao == null) {
          _localOnlyDao = new LocalOnlyDao_Impl(this);
        }
        return _localOnlyDao;
      }
    }
  }

  // Same lazy, single-instance pattern, producing one FullAccountDao bound to this database. Every
  // caller receives the same object for the life of this instance.
  @Override
  public FullAccountDao fullAccountDao() {
    if (_fullAccountDao != null) {
      return _fullAccountDao;
    } else {
      synchronized(this) {
        if(_fullAccountDao == null) {
          _fullAccountDao = new FullAccountDao_Impl(this);
        }
        return _fullAccountDao;
      }
    }
  }
}
