/*
 * Stores and reads the state for full-account sync in SQLite: per-owner records, a single head row
 * per owner, import stages and receipts, private-file rows, checkpoints, and an upload queue with
 * its ciphertext chunks. The constructor builds one insertion adapter per entity and one reusable
 * compiled statement per update or delete. Write methods borrow these inside a transaction, and
 * each read builds a pooled query, runs it on Room's executor and maps the cursor to entity
 * objects. No method calls another, so a multi-step sequence such as clearing and then refilling
 * an owner's records is ordered and made atomic by the caller.
 */
package com.welvinix.core.data.local;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Every field is final and built in the constructor from one RoomDatabase, so an instance stays
 * bound to that database for its whole life. Each interface method returns through a Kotlin
 * Continuation, so callers see it as a suspend function. The Object return type follows the Kotlin
 * suspend convention: it is either the finished result or a marker meaning the call has suspended
 * and will resume later.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FullAccountDao_Impl implements FullAccountDao {
  // Shared database handle. It runs every query, and it begins and ends every transaction. All
  // adapters and shared statements below are created against it, so they must not be used with a
  // different database.
  private final RoomDatabase __db;

  // Each insertion adapter compiles its INSERT text once and rebinds it for every entity it
  // writes. The conflict clause inside that text decides whether a clashing row makes the call
  // throw (OR ABORT) or replaces the stored row (OR REPLACE).
  private final EntityInsertionAdapter<FullAccountRecordEntity> __insertionAdapterOfFullAccountRecordEntity;

  // Head writes go through this adapter. It is the replacing kind, which gives upsertHead its
  // overwrite behaviour.
  private final EntityInsertionAdapter<FullAccountHeadEntity> __insertionAdapterOfFullAccountHeadEntity;

  private final EntityInsertionAdapter<FullAccountImportStageEntity> __insertionAdapterOfFullAccountImportStageEntity;

  private final EntityInsertionAdapter<FullAccountImportReceiptEntity> __insertionAdapterOfFullAccountImportReceiptEntity;

  private final EntityInsertionAdapter<FullAccountPrivateFileEntity> __insertionAdapterOfFullAccountPrivateFileEntity;

  // Checkpoint writes go through this adapter, the second of the two that replace on conflict.
  // Every other adapter in this class aborts on a clash.
  private final EntityInsertionAdapter<FullAccountCheckpointEntity> __insertionAdapterOfFullAccountCheckpointEntity;

  private final EntityInsertionAdapter<FullAccountUploadEntity> __insertionAdapterOfFullAccountUploadEntity;

  private final EntityInsertionAdapter<FullAccountUploadChunkEntity> __insertionAdapterOfFullAccountUploadChunkEntity;

  // Each shared statement caches one compiled UPDATE or DELETE. acquire hands out the cached copy
  // when it is free and a newly compiled one when it is busy, so two concurrent callers never bind
  // into the same statement. release gives the copy back for reuse.
  private final SharedSQLiteStatement __preparedStmtOfDeleteRecords;

  private final SharedSQLiteStatement __preparedStmtOfSetStageStatus;

  private final SharedSQLiteStatement __preparedStmtOfDeleteStage;

  private final SharedSQLiteStatement __preparedStmtOfDeletePrivateFiles;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCheckpoint;

  // This statement is the only one here that changes an upload queue row in place. Every other
  // queue change is a whole-row insert or delete.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUploadState;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUploadChunks;

  private final SharedSQLiteStatement __preparedStmtOfDeleteUpload;

  public FullAccountDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Record adapter. The twelve placeholders follow the column list from left to right, and bind
    // must fill positions 1 to 12 in exactly that order, or values land in the wrong columns.
    this.__insertionAdapterOfFullAccountRecordEntity = new EntityInsertionAdapter<FullAccountRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // With OR ABORT, a constraint clash such as a duplicate key makes the insert throw instead
        // of overwriting. insertRecords writes the whole list in one transaction, so a single
        // clashing row rolls back every row written by that call. To replace an owner's records,
        // callers delete them first.
        return "INSERT OR ABORT INTO `full_account_records` (`ownerUID`,`recordID`,`collectionKind`,`sourceOrder`,`entityType`,`revision`,`updatedAt`,`tombstone`,`deletedAt`,`contentHash`,`provenanceID`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountRecordEntity entity) {
        // Columns bound with bindString or bindLong and no null check need a real value from the
        // entity. Only deletedAt, provenanceID and payloadJson are allowed to become SQL NULL.
        statement.bindString(1, entity.getOwnerUID());
        statement.bindString(2, entity.getRecordID());
        statement.bindString(3, entity.getCollectionKind());
        statement.bindLong(4, entity.getSourceOrder());
        statement.bindString(5, entity.getEntityType());
        statement.bindLong(6, entity.getRevision());
        statement.bindString(7, entity.getUpdatedAt());
        // SQLite has no boolean column type, so tombstone is stored as integer 1 for true and 0
        // for false. records() maps the value back to true for any nonzero integer.
        final int _tmp = entity.getTombstone() ? 1 : 0;
        statement.bindLong(8, _tmp);
        // An absent deletedAt is written as SQL NULL, and records() checks isNull before reading
        // it. A record that was never deleted therefore comes back with null rather than an empty
        // string.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getDeletedAt());
        }
        statement.bindString(10, entity.getContentHash());
        // provenanceID and payloadJson follow the same rule: null goes in as NULL and comes back
        // as null. A record can therefore be stored with no payload text at all, for example a
        // tombstone.
        if (entity.getProvenanceID() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getProvenanceID());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getPayloadJson());
        }
      }
    };
    // Head adapter. It differs from the others in that a clash replaces the stored row instead of
    // failing.
    this.__insertionAdapterOfFullAccountHeadEntity = new EntityInsertionAdapter<FullAccountHeadEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE deletes any row that clashes on a key or unique constraint and then inserts
        // the new one. The newest call wins outright: no column of the old head survives, even one
        // the new entity sets to a different value only by accident.
        return "INSERT OR REPLACE INTO `full_account_heads` (`ownerUID`,`snapshotID`,`syncEpoch`,`revision`,`baseRevision`,`idempotencyKey`,`sourceInstallationID`,`generatedAt`,`profileRevision`,`calendarRevision`,`logbookRevision`,`documentsRevision`,`payrollRevision`,`preferencesRevision`,`privateFileManifestJson`,`snapshotContentHash`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountHeadEntity entity) {
        // All sixteen head columns are bound as non-null. The six per-area revision counters
        // (profile, calendar, logbook, documents, payroll, preferences) go in as longs at
        // positions 9 to 14. head() reads them back with getLong, in the same order.
        statement.bindString(1, entity.getOwnerUID());
        statement.bindString(2, entity.getSnapshotID());
        statement.bindString(3, entity.getSyncEpoch());
        statement.bindLong(4, entity.getRevision());
        statement.bindLong(5, entity.getBaseRevision());
        statement.bindString(6, entity.getIdempotencyKey());
        statement.bindString(7, entity.getSourceInstallationID());
        statement.bindString(8, entity.getGeneratedAt());
        statement.bindLong(9, entity.getProfileRevision());
        statement.bindLong(10, entity.getCalendarRevision());
        statement.bindLong(11, entity.getLogbookRevision());
        statement.bindLong(12, entity.getDocumentsRevision());
        statement.bindLong(13, entity.getPayrollRevision());
        statement.bindLong(14, entity.getPreferencesRevision());
        // The private-file manifest is stored whole as JSON text in the head row. It is kept
        // separately from the rows in full_account_private_files, and nothing in this class keeps
        // the two in step.
        statement.bindString(15, entity.getPrivateFileManifestJson());
        statement.bindString(16, entity.getSnapshotContentHash());
      }
    };
    // Import-stage adapter. A stage row carries a full snapshot as JSON, together with its owner,
    // source revision, content hash, baseline fingerprint, creation time and status.
    this.__insertionAdapterOfFullAccountImportStageEntity = new EntityInsertionAdapter<FullAccountImportStageEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Stages abort on conflict, so a stage that clashes with a stored one throws rather than
        // overwriting it. stageByHash and stage() let a caller check what is already staged before
        // inserting.
        return "INSERT OR ABORT INTO `full_account_import_stages` (`batchID`,`ownerUID`,`sourceRevision`,`contentHash`,`baselineFingerprint`,`snapshotJson`,`createdAt`,`status`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountImportStageEntity entity) {
        // Every stage column is bound non-null, including the possibly large snapshotJson. The
        // status written here stays until setStageStatus rewrites it or deleteStage removes the
        // row.
        statement.bindString(1, entity.getBatchID());
        statement.bindString(2, entity.getOwnerUID());
        statement.bindLong(3, entity.getSourceRevision());
        statement.bindString(4, entity.getContentHash());
        statement.bindString(5, entity.getBaselineFingerprint());
        statement.bindString(6, entity.getSnapshotJson());
        statement.bindString(7, entity.getCreatedAt());
        statement.bindString(8, entity.getStatus());
      }
    };
    // Import-receipt adapter. It writes one row per completed import, with the resulting revision
    // and the number of records that changed.
    this.__insertionAdapterOfFullAccountImportReceiptEntity = new EntityInsertionAdapter<FullAccountImportReceiptEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Receipts also abort on conflict, so a second receipt that clashes with a stored one
        // throws and the first is kept. receipt() reads a receipt back by ownerUID and
        // contentHash, and receiptByBatch() by batchID.
        return "INSERT OR ABORT INTO `full_account_import_receipts` (`ownerUID`,`contentHash`,`batchID`,`snapshotID`,`resultingRevision`,`changedRecordCount`,`importedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountImportReceiptEntity entity) {
        statement.bindString(1, entity.getOwnerUID());
        statement.bindString(2, entity.getContentHash());
        statement.bindString(3, entity.getBatchID());
        statement.bindString(4, entity.getSnapshotID());
        // resultingRevision and changedRecordCount are both bound as longs. The receipt readers
        // return the count with getInt and the revision with getLong.
        statement.bindLong(5, entity.getResultingRevision());
        statement.bindLong(6, entity.getChangedRecordCount());
        statement.bindString(7, entity.getImportedAt());
      }
    };
    // Private-file adapter. Each row ties a fileID to a snapshot, a relative path, the plaintext
    // SHA-256 text, a byte size and a media type.
    this.__insertionAdapterOfFullAccountPrivateFileEntity = new EntityInsertionAdapter<FullAccountPrivateFileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // The DAO has no per-file update, and clashing inserts throw. Refreshing an owner's file
        // set therefore goes through deletePrivateFiles and then insertPrivateFiles, each of which
        // commits in its own transaction.
        return "INSERT OR ABORT INTO `full_account_private_files` (`ownerUID`,`fileID`,`snapshotID`,`relativePath`,`plaintextSHA256`,`byteCount`,`mediaType`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountPrivateFileEntity entity) {
        statement.bindString(1, entity.getOwnerUID());
        statement.bindString(2, entity.getFileID());
        statement.bindString(3, entity.getSnapshotID());
        statement.bindString(4, entity.getRelativePath());
        statement.bindString(5, entity.getPlaintextSHA256());
        // byteCount is bound and read as a long, so sizes beyond the int range keep their value.
        statement.bindLong(6, entity.getByteCount());
        statement.bindString(7, entity.getMediaType());
      }
    };
    // Checkpoint adapter. Like the head adapter, it replaces on conflict instead of throwing.
    this.__insertionAdapterOfFullAccountCheckpointEntity = new EntityInsertionAdapter<FullAccountCheckpointEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Replacing on conflict lets upsertCheckpoint overwrite a stored checkpoint wholesale.
        // checkpoint() and deleteCheckpoint both address rows by ownerUID and kind together, so
        // different kinds for one owner are read and removed independently.
        return "INSERT OR REPLACE INTO `full_account_checkpoints` (`ownerUID`,`kind`,`snapshotID`,`revision`,`contentHash`,`envelopeJson`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountCheckpointEntity entity) {
        statement.bindString(1, entity.getOwnerUID());
        statement.bindString(2, entity.getKind());
        statement.bindString(3, entity.getSnapshotID());
        statement.bindLong(4, entity.getRevision());
        statement.bindString(5, entity.getContentHash());
        statement.bindString(6, entity.getEnvelopeJson());
      }
    };
    // Upload-queue adapter. A queue row describes one pending or finished upload: its snapshot,
    // sync epoch, expected revision, content and chunk-manifest hashes, chunk and byte counts,
    // cipher format, state and attempt bookkeeping.
    this.__insertionAdapterOfFullAccountUploadEntity = new EntityInsertionAdapter<FullAccountUploadEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Queue rows abort on conflict, so reinserting a row that clashes with a stored one
        // throws. After the first insert, state, attempt count, attempt time and error code are
        // changed in place through updateUploadState.
        return "INSERT OR ABORT INTO `full_account_upload_queue` (`requestID`,`ownerUID`,`snapshotID`,`syncEpoch`,`expectedRevision`,`contentHash`,`chunkManifestHash`,`chunkCount`,`ciphertextByteCount`,`sourceInstallationID`,`cipherFormat`,`state`,`attemptCount`,`createdAt`,`lastAttemptAt`,`lastErrorCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountUploadEntity entity) {
        statement.bindString(1, entity.getRequestID());
        statement.bindString(2, entity.getOwnerUID());
        statement.bindString(3, entity.getSnapshotID());
        statement.bindString(4, entity.getSyncEpoch());
        statement.bindLong(5, entity.getExpectedRevision());
        statement.bindString(6, entity.getContentHash());
        statement.bindString(7, entity.getChunkManifestHash());
        // chunkCount and ciphertextByteCount describe the chunk set stored under the same
        // requestID. Nothing in this class checks them against the rows that insertUploadChunks
        // actually wrote.
        statement.bindLong(8, entity.getChunkCount());
        statement.bindLong(9, entity.getCiphertextByteCount());
        statement.bindString(10, entity.getSourceInstallationID());
        statement.bindString(11, entity.getCipherFormat());
        statement.bindString(12, entity.getState());
        statement.bindLong(13, entity.getAttemptCount());
        statement.bindString(14, entity.getCreatedAt());
        // lastAttemptAt and lastErrorCode are the only nullable queue columns. Null is written as
        // SQL NULL here, and updateUploadState does the same, so both read back as null through
        // isNull checks.
        if (entity.getLastAttemptAt() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.getLastAttemptAt());
        }
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.getLastErrorCode());
        }
      }
    };
    // Upload-chunk adapter. Each row holds one encrypted piece of an upload, keyed by requestID
    // and chunkIndex.
    this.__insertionAdapterOfFullAccountUploadChunkEntity = new EntityInsertionAdapter<FullAccountUploadChunkEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Chunks abort on conflict, and insertUploadChunks writes its list in one transaction. If
        // any chunk clashes with a stored one, every chunk from that call is rolled back and the
        // previously stored chunks are left unchanged.
        return "INSERT OR ABORT INTO `full_account_upload_chunks` (`requestID`,`chunkIndex`,`ciphertext`,`ciphertextSHA256`,`byteCount`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FullAccountUploadChunkEntity entity) {
        statement.bindString(1, entity.getRequestID());
        statement.bindLong(2, entity.getChunkIndex());
        // ciphertext is stored as a BLOB and returned by uploadChunks() with getBlob. Its SHA-256
        // text and byte count are stored in their own columns next to it.
        statement.bindBlob(3, entity.getCiphertext());
        statement.bindString(4, entity.getCiphertextSHA256());
        statement.bindLong(5, entity.getByteCount());
      }
    };
    // Deletes every record of one owner in a single statement. An owner with no rows simply
    // deletes nothing and raises no error.
    this.__preparedStmtOfDeleteRecords = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM full_account_records WHERE ownerUID = ?";
        return _query;
      }
    };
    // Placeholder 1 is the new status and placeholder 2 is the batchID, following the
    // SET-then-WHERE order of the SQL. This is the reverse of the parameter order of
    // setStageStatus.
    this.__preparedStmtOfSetStageStatus = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE full_account_import_stages SET status = ? WHERE batchID = ?";
        return _query;
      }
    };
    // Removes a stage by batchID only. Receipts that name the same batchID live in another table
    // and are not touched.
    this.__preparedStmtOfDeleteStage = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM full_account_import_stages WHERE batchID = ?";
        return _query;
      }
    };
    // Removes all private-file rows of one owner. The manifest JSON kept in the head row is not
    // changed by this statement.
    this.__preparedStmtOfDeletePrivateFiles = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM full_account_private_files WHERE ownerUID = ?";
        return _query;
      }
    };
    // Both ownerUID and kind must match, so checkpoints of other kinds for the same owner survive.
    this.__preparedStmtOfDeleteCheckpoint = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM full_account_checkpoints WHERE ownerUID = ? AND kind = ?";
        return _query;
      }
    };
    // Binds five values in the order state, increment, attempt time, error code, requestID, which
    // is the order of the SQL placeholders rather than of the method parameters.
    this.__preparedStmtOfUpdateUploadState = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // attemptCount is increased, not overwritten: a stored 2 with an increment of 1 becomes 3,
        // and an increment of 0 leaves it at 2. lastAttemptAt and lastErrorCode are overwritten,
        // so passing null clears an earlier value to NULL instead of keeping it.
        final String _query = "UPDATE full_account_upload_queue SET state = ?, attemptCount = attemptCount + ?, lastAttemptAt = ?, lastErrorCode = ? WHERE requestID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUploadChunks = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every chunk of one request. The queue row with the same requestID is removed
        // separately by deleteUpload.
        final String _query = "DELETE FROM full_account_upload_chunks WHERE requestID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteUpload = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The statement names only the queue table. Chunk rows for the same requestID are removed
        // by the separate deleteUploadChunks statement.
        final String _query = "DELETE FROM full_account_upload_queue WHERE requestID = ?";
        return _query;
      }
    };
  }

  // Suspends until the whole list is written. The callable runs on Room's executor with the
  // transaction flag set, and every entity goes through a single adapter call. When the caller is
  // already inside a Room transaction, execute runs the callable in place, so the begin/end pair
  // below nests in the outer transaction and commits with it. That is how a deleteRecords plus
  // insertRecords replace can be made atomic.
  @Override
  public Object insertRecords(final List<FullAccountRecordEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Beginning before the insert and ending in finally makes the batch all-or-nothing.
        // setTransactionSuccessful is reached only after every insert succeeded. Any exception
        // skips it, and endTransaction then rolls back. An empty list commits an empty
        // transaction.
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountRecordEntity.insert(values);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one head through the replacing adapter. Two calls with the same key leave only the
  // second row, with no merging of fields.
  @Override
  public Object upsertHead(final FullAccountHeadEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The single-entity insert still runs inside a transaction, so a failure rolls back the
          // delete half of a replace together with the insert.
          __insertionAdapterOfFullAccountHeadEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Adds a new import stage. A constraint clash throws out of the suspend call and rolls back, and
  // any stored stage stays as it was.
  @Override
  public Object insertStage(final FullAccountImportStageEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountImportStageEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Stores the receipt of a finished import. As with insertStage, a clash throws and nothing from
  // the call is written.
  @Override
  public Object insertReceipt(final FullAccountImportReceiptEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountImportReceiptEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes the list in one transaction. Either every file row from this call is stored or, after
  // the first failure, none are.
  @Override
  public Object insertPrivateFiles(final List<FullAccountPrivateFileEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountPrivateFileEntity.insert(values);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Writes one checkpoint through the replacing adapter, so an existing row that clashes is
  // swapped for the new one in full.
  @Override
  public Object upsertCheckpoint(final FullAccountCheckpointEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountCheckpointEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Queues one upload request. A clash with a stored row throws, and the existing row, with its
  // state and attempt count, is kept unchanged.
  @Override
  public Object insertUpload(final FullAccountUploadEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountUploadEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // All chunks from one call are committed together. If any index fails, the chunks already
  // written in this call are discarded too, so a failed call never leaves part of its own list
  // behind.
  @Override
  public Object insertUploadChunks(final List<FullAccountUploadChunkEntity> values,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFullAccountUploadChunkEntity.insert(values);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Binds ownerUID into the shared DELETE and runs it in its own transaction. The statement is
  // returned in the outer finally, which also runs when the delete or the transaction throws.
  @Override
  public Object deleteRecords(final String ownerUID, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire may hand out the cached compiled statement. The matching release at the end of
        // the method puts it back for the next caller.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecords.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, ownerUID);
        try {
          __db.beginTransaction();
          try {
            // The affected-row count from executeUpdateDelete is ignored. A delete that matches
            // nothing looks the same to the caller as one that removes many rows.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteRecords.release(_stmt);
        }
      }
    }, $completion);
  }

  // Rewrites the status of one stage, found by batchID. An unknown batchID updates no row and the
  // call still completes normally.
  @Override
  public Object setStageStatus(final String batchID, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The acquired statement must be released even on failure. The try/finally around the
        // transaction guarantees this.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetStageStatus.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, status);
        _argIndex = 2;
        _stmt.bindString(_argIndex, batchID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfSetStageStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes one stage by batchID in its own transaction. A missing stage is not an error.
  @Override
  public Object deleteStage(final String batchID, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteStage.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, batchID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteStage.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes an owner's private-file rows in one statement. Pair it with insertPrivateFiles to
  // refresh the set, inside an outer transaction if the two must commit together.
  @Override
  public Object deletePrivateFiles(final String ownerUID,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePrivateFiles.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, ownerUID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeletePrivateFiles.release(_stmt);
        }
      }
    }, $completion);
  }

  // Deletes the checkpoint row, or rows, matching both ownerUID and kind. Nothing happens when no
  // row matches.
  @Override
  public Object deleteCheckpoint(final String ownerUID, final String kind,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCheckpoint.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, ownerUID);
        _argIndex = 2;
        _stmt.bindString(_argIndex, kind);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteCheckpoint.release(_stmt);
        }
      }
    }, $completion);
  }

  // Applies the outcome of one upload attempt to a queue row: the new state, the attempts to add,
  // and the latest attempt time and error code. An unknown requestID updates nothing and still
  // returns normally.
  @Override
  public Object updateUploadState(final String requestID, final String state, final int attemptIncrement,
      final String attemptedAt, final String errorCode,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUploadState.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, state);
        _argIndex = 2;
        // The increment is bound as a long and added by SQLite, so the count is raised in one
        // statement without first reading the old value.
        _stmt.bindLong(_argIndex, attemptIncrement);
        _argIndex = 3;
        // A null attemptedAt is bound as NULL and erases any earlier attempt time. errorCode below
        // works the same way, which lets a later successful attempt clear a stored error by
        // passing null.
        if (attemptedAt == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, attemptedAt);
        }
        _argIndex = 4;
        if (errorCode == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, errorCode);
        }
        _argIndex = 5;
        // requestID is bound last because the WHERE clause comes after the SET list in the SQL.
        _stmt.bindString(_argIndex, requestID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateUploadState.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes all chunk rows for one request in one statement. The queue row stays until
  // deleteUpload is called.
  @Override
  public Object deleteUploadChunks(final String requestID,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUploadChunks.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, requestID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteUploadChunks.release(_stmt);
        }
      }
    }, $completion);
  }

  // Removes the queue row for one request. Chunk rows sharing the requestID are removed through
  // deleteUploadChunks.
  @Override
  public Object deleteUpload(final String requestID, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteUpload.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, requestID);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteUpload.release(_stmt);
        }
      }
    }, $completion);
  }

  // Reads the head row for one owner, or null when there is none. The query is built and bound on
  // the caller's thread, then executed on Room's query executor without opening a transaction.
  @Override
  public Object head(final String ownerUID, final Continuation<? super FullAccountHeadEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_heads WHERE ownerUID = ? LIMIT 1";
    // acquire takes a pooled query sized for one argument. The release in the finally block
    // returns it to the pool after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    // The cancellation signal is passed to execute, which cancels it when the calling coroutine is
    // cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountHeadEntity>() {
      @Override
      @Nullable
      public FullAccountHeadEntity call() throws Exception {
        // The false argument asks DBUtil for the live cursor instead of an in-memory copy. That is
        // why it has to be closed in the finally block.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per query, so the physical column order in
          // the table does not matter. A missing column throws IllegalArgumentException before any
          // row is read.
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfSyncEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "syncEpoch");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "baseRevision");
          final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
          final int _cursorIndexOfSourceInstallationID = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceInstallationID");
          final int _cursorIndexOfGeneratedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "generatedAt");
          final int _cursorIndexOfProfileRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "profileRevision");
          final int _cursorIndexOfCalendarRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "calendarRevision");
          final int _cursorIndexOfLogbookRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "logbookRevision");
          final int _cursorIndexOfDocumentsRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "documentsRevision");
          final int _cursorIndexOfPayrollRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "payrollRevision");
          final int _cursorIndexOfPreferencesRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "preferencesRevision");
          final int _cursorIndexOfPrivateFileManifestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "privateFileManifestJson");
          final int _cursorIndexOfSnapshotContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotContentHash");
          final FullAccountHeadEntity _result;
          // moveToFirst returns false on an empty result, and that is the only path that yields a
          // null head.
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final String _tmpSyncEpoch;
            _tmpSyncEpoch = _cursor.getString(_cursorIndexOfSyncEpoch);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final long _tmpBaseRevision;
            _tmpBaseRevision = _cursor.getLong(_cursorIndexOfBaseRevision);
            final String _tmpIdempotencyKey;
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
            final String _tmpSourceInstallationID;
            _tmpSourceInstallationID = _cursor.getString(_cursorIndexOfSourceInstallationID);
            final String _tmpGeneratedAt;
            _tmpGeneratedAt = _cursor.getString(_cursorIndexOfGeneratedAt);
            final long _tmpProfileRevision;
            _tmpProfileRevision = _cursor.getLong(_cursorIndexOfProfileRevision);
            final long _tmpCalendarRevision;
            _tmpCalendarRevision = _cursor.getLong(_cursorIndexOfCalendarRevision);
            final long _tmpLogbookRevision;
            _tmpLogbookRevision = _cursor.getLong(_cursorIndexOfLogbookRevision);
            final long _tmpDocumentsRevision;
            _tmpDocumentsRevision = _cursor.getLong(_cursorIndexOfDocumentsRevision);
            final long _tmpPayrollRevision;
            _tmpPayrollRevision = _cursor.getLong(_cursorIndexOfPayrollRevision);
            final long _tmpPreferencesRevision;
            _tmpPreferencesRevision = _cursor.getLong(_cursorIndexOfPreferencesRevision);
            final String _tmpPrivateFileManifestJson;
            _tmpPrivateFileManifestJson = _cursor.getString(_cursorIndexOfPrivateFileManifestJson);
            final String _tmpSnapshotContentHash;
            _tmpSnapshotContentHash = _cursor.getString(_cursorIndexOfSnapshotContentHash);
            // The constructor arguments follow the same sixteen-column order used by the insert
            // list, including the six per-area revisions in the middle.
            _result = new FullAccountHeadEntity(_tmpOwnerUID,_tmpSnapshotID,_tmpSyncEpoch,_tmpRevision,_tmpBaseRevision,_tmpIdempotencyKey,_tmpSourceInstallationID,_tmpGeneratedAt,_tmpProfileRevision,_tmpCalendarRevision,_tmpLogbookRevision,_tmpDocumentsRevision,_tmpPayrollRevision,_tmpPreferencesRevision,_tmpPrivateFileManifestJson,_tmpSnapshotContentHash);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the ownerUID of some head that belongs to an owner other than the one given, or null
  // when every stored head belongs to that owner or the table is empty. With no ORDER BY, SQL does
  // not define which of several other owners comes back.
  @Override
  public Object otherHeadOwner(final String ownerUID,
      final Continuation<? super String> $completion) {
    final String _sql = "SELECT ownerUID FROM full_account_heads WHERE ownerUID != ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<String>() {
      @Override
      @Nullable
      public String call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final String _result;
          if (_cursor.moveToFirst()) {
            // Column 0 is the only selected column. A NULL there also gives null, so the caller
            // cannot tell it apart from no matching row.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getString(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns every record of one owner and never returns null: an owner with no rows gets an empty
  // list. Rows are sorted by collectionKind as text, then by sourceOrder within each kind. For
  // example, kind "a" with order 2 comes before kind "b" with order 1.
  @Override
  public Object records(final String ownerUID,
      final Continuation<? super List<FullAccountRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM full_account_records WHERE ownerUID = ? ORDER BY collectionKind, sourceOrder";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FullAccountRecordEntity>>() {
      @Override
      @NonNull
      public List<FullAccountRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfCollectionKind = CursorUtil.getColumnIndexOrThrow(_cursor, "collectionKind");
          final int _cursorIndexOfSourceOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceOrder");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          // The list is sized up front from the cursor's row count, so it does not have to grow
          // while it is filled.
          final List<FullAccountRecordEntity> _result = new ArrayList<FullAccountRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FullAccountRecordEntity _item;
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpCollectionKind;
            _tmpCollectionKind = _cursor.getString(_cursorIndexOfCollectionKind);
            final int _tmpSourceOrder;
            // sourceOrder is read with getInt to match the entity's int field. revision on the
            // next lines uses getLong.
            _tmpSourceOrder = _cursor.getInt(_cursorIndexOfSourceOrder);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTombstone);
            // Example: a stored 1 becomes true and a stored 0 becomes false.
            _tmpTombstone = _tmp != 0;
            final String _tmpDeletedAt;
            // Each nullable column is checked with isNull before reading, so a NULL comes back as
            // null and the three optional fields round-trip exactly.
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpProvenanceID;
            if (_cursor.isNull(_cursorIndexOfProvenanceID)) {
              _tmpProvenanceID = null;
            } else {
              _tmpProvenanceID = _cursor.getString(_cursorIndexOfProvenanceID);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _item = new FullAccountRecordEntity(_tmpOwnerUID,_tmpRecordID,_tmpCollectionKind,_tmpSourceOrder,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpPayloadJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Looks up one stage by batchID and returns null when none exists. It uses the same key as
  // setStageStatus and deleteStage, so a caller can read the status those methods write.
  @Override
  public Object stage(final String batchID,
      final Continuation<? super FullAccountImportStageEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_import_stages WHERE batchID = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountImportStageEntity>() {
      @Override
      @Nullable
      public FullAccountImportStageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Stage columns are resolved by name, and all eight are read without null checks,
          // matching the non-null binds in the stage adapter.
          final int _cursorIndexOfBatchID = CursorUtil.getColumnIndexOrThrow(_cursor, "batchID");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfBaselineFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "baselineFingerprint");
          final int _cursorIndexOfSnapshotJson = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final FullAccountImportStageEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpBatchID;
            _tmpBatchID = _cursor.getString(_cursorIndexOfBatchID);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final long _tmpSourceRevision;
            _tmpSourceRevision = _cursor.getLong(_cursorIndexOfSourceRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpBaselineFingerprint;
            _tmpBaselineFingerprint = _cursor.getString(_cursorIndexOfBaselineFingerprint);
            final String _tmpSnapshotJson;
            _tmpSnapshotJson = _cursor.getString(_cursorIndexOfSnapshotJson);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _result = new FullAccountImportStageEntity(_tmpBatchID,_tmpOwnerUID,_tmpSourceRevision,_tmpContentHash,_tmpBaselineFingerprint,_tmpSnapshotJson,_tmpCreatedAt,_tmpStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a stage for the owner whose content hash matches, so a caller can see that this content
  // is already staged. If several rows match, LIMIT 1 without ORDER BY returns one of them with no
  // defined choice.
  @Override
  public Object stageByHash(final String ownerUID, final String contentHash,
      final Continuation<? super FullAccountImportStageEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_import_stages WHERE ownerUID = ? AND contentHash = ? LIMIT 1";
    // Two arguments are bound here, ownerUID at position 1 and contentHash at position 2, so the
    // pooled query is acquired with room for two.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    _argIndex = 2;
    _statement.bindString(_argIndex, contentHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountImportStageEntity>() {
      @Override
      @Nullable
      public FullAccountImportStageEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchID = CursorUtil.getColumnIndexOrThrow(_cursor, "batchID");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfBaselineFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "baselineFingerprint");
          final int _cursorIndexOfSnapshotJson = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotJson");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final FullAccountImportStageEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpBatchID;
            _tmpBatchID = _cursor.getString(_cursorIndexOfBatchID);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final long _tmpSourceRevision;
            _tmpSourceRevision = _cursor.getLong(_cursorIndexOfSourceRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpBaselineFingerprint;
            _tmpBaselineFingerprint = _cursor.getString(_cursorIndexOfBaselineFingerprint);
            final String _tmpSnapshotJson;
            _tmpSnapshotJson = _cursor.getString(_cursorIndexOfSnapshotJson);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _result = new FullAccountImportStageEntity(_tmpBatchID,_tmpOwnerUID,_tmpSourceRevision,_tmpContentHash,_tmpBaselineFingerprint,_tmpSnapshotJson,_tmpCreatedAt,_tmpStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a receipt for this owner and content hash, or null. It uses the same (ownerUID,
  // contentHash) filter as stageByHash, but on the receipts table.
  @Override
  public Object receipt(final String ownerUID, final String contentHash,
      final Continuation<? super FullAccountImportReceiptEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_import_receipts WHERE ownerUID = ? AND contentHash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    _argIndex = 2;
    _statement.bindString(_argIndex, contentHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountImportReceiptEntity>() {
      @Override
      @Nullable
      public FullAccountImportReceiptEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfBatchID = CursorUtil.getColumnIndexOrThrow(_cursor, "batchID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfResultingRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingRevision");
          final int _cursorIndexOfChangedRecordCount = CursorUtil.getColumnIndexOrThrow(_cursor, "changedRecordCount");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final FullAccountImportReceiptEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpBatchID;
            _tmpBatchID = _cursor.getString(_cursorIndexOfBatchID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final long _tmpResultingRevision;
            _tmpResultingRevision = _cursor.getLong(_cursorIndexOfResultingRevision);
            final int _tmpChangedRecordCount;
            // changedRecordCount is read with getInt to match the entity field, while
            // resultingRevision above is read with getLong.
            _tmpChangedRecordCount = _cursor.getInt(_cursorIndexOfChangedRecordCount);
            final String _tmpImportedAt;
            _tmpImportedAt = _cursor.getString(_cursorIndexOfImportedAt);
            _result = new FullAccountImportReceiptEntity(_tmpOwnerUID,_tmpContentHash,_tmpBatchID,_tmpSnapshotID,_tmpResultingRevision,_tmpChangedRecordCount,_tmpImportedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Finds a receipt by the batchID it names, or null. This is the way to go from a stage's batchID
  // to the outcome of its import.
  @Override
  public Object receiptByBatch(final String batchID,
      final Continuation<? super FullAccountImportReceiptEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_import_receipts WHERE batchID = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountImportReceiptEntity>() {
      @Override
      @Nullable
      public FullAccountImportReceiptEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfBatchID = CursorUtil.getColumnIndexOrThrow(_cursor, "batchID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfResultingRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingRevision");
          final int _cursorIndexOfChangedRecordCount = CursorUtil.getColumnIndexOrThrow(_cursor, "changedRecordCount");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final FullAccountImportReceiptEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpBatchID;
            _tmpBatchID = _cursor.getString(_cursorIndexOfBatchID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final long _tmpResultingRevision;
            _tmpResultingRevision = _cursor.getLong(_cursorIndexOfResultingRevision);
            final int _tmpChangedRecordCount;
            _tmpChangedRecordCount = _cursor.getInt(_cursorIndexOfChangedRecordCount);
            final String _tmpImportedAt;
            _tmpImportedAt = _cursor.getString(_cursorIndexOfImportedAt);
            _result = new FullAccountImportReceiptEntity(_tmpOwnerUID,_tmpContentHash,_tmpBatchID,_tmpSnapshotID,_tmpResultingRevision,_tmpChangedRecordCount,_tmpImportedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Lists an owner's private-file rows sorted by fileID text, and returns an empty list when there
  // are none. byteCount comes back as a long and the other columns as strings.
  @Override
  public Object privateFiles(final String ownerUID,
      final Continuation<? super List<FullAccountPrivateFileEntity>> $completion) {
    final String _sql = "SELECT * FROM full_account_private_files WHERE ownerUID = ? ORDER BY fileID";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FullAccountPrivateFileEntity>>() {
      @Override
      @NonNull
      public List<FullAccountPrivateFileEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfFileID = CursorUtil.getColumnIndexOrThrow(_cursor, "fileID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relativePath");
          final int _cursorIndexOfPlaintextSHA256 = CursorUtil.getColumnIndexOrThrow(_cursor, "plaintextSHA256");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final int _cursorIndexOfMediaType = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaType");
          final List<FullAccountPrivateFileEntity> _result = new ArrayList<FullAccountPrivateFileEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FullAccountPrivateFileEntity _item;
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpFileID;
            _tmpFileID = _cursor.getString(_cursorIndexOfFileID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final String _tmpRelativePath;
            _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
            final String _tmpPlaintextSHA256;
            _tmpPlaintextSHA256 = _cursor.getString(_cursorIndexOfPlaintextSHA256);
            final long _tmpByteCount;
            _tmpByteCount = _cursor.getLong(_cursorIndexOfByteCount);
            final String _tmpMediaType;
            _tmpMediaType = _cursor.getString(_cursorIndexOfMediaType);
            _item = new FullAccountPrivateFileEntity(_tmpOwnerUID,_tmpFileID,_tmpSnapshotID,_tmpRelativePath,_tmpPlaintextSHA256,_tmpByteCount,_tmpMediaType);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns the checkpoint for one owner and kind, or null. The filter matches the one used by
  // deleteCheckpoint.
  @Override
  public Object checkpoint(final String ownerUID, final String kind,
      final Continuation<? super FullAccountCheckpointEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_checkpoints WHERE ownerUID = ? AND kind = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    _argIndex = 2;
    _statement.bindString(_argIndex, kind);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountCheckpointEntity>() {
      @Override
      @Nullable
      public FullAccountCheckpointEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfEnvelopeJson = CursorUtil.getColumnIndexOrThrow(_cursor, "envelopeJson");
          final FullAccountCheckpointEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpEnvelopeJson;
            _tmpEnvelopeJson = _cursor.getString(_cursorIndexOfEnvelopeJson);
            _result = new FullAccountCheckpointEntity(_tmpOwnerUID,_tmpKind,_tmpSnapshotID,_tmpRevision,_tmpContentHash,_tmpEnvelopeJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reads one queue row by requestID, or null when it is gone, for example after deleteUpload.
  @Override
  public Object upload(final String requestID,
      final Continuation<? super FullAccountUploadEntity> $completion) {
    final String _sql = "SELECT * FROM full_account_upload_queue WHERE requestID = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, requestID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountUploadEntity>() {
      @Override
      @Nullable
      public FullAccountUploadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestID = CursorUtil.getColumnIndexOrThrow(_cursor, "requestID");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfSyncEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "syncEpoch");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfChunkManifestHash = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkManifestHash");
          final int _cursorIndexOfChunkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkCount");
          final int _cursorIndexOfCiphertextByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertextByteCount");
          final int _cursorIndexOfSourceInstallationID = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceInstallationID");
          final int _cursorIndexOfCipherFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "cipherFormat");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAt");
          final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
          final FullAccountUploadEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpRequestID;
            _tmpRequestID = _cursor.getString(_cursorIndexOfRequestID);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final String _tmpSyncEpoch;
            _tmpSyncEpoch = _cursor.getString(_cursorIndexOfSyncEpoch);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpChunkManifestHash;
            _tmpChunkManifestHash = _cursor.getString(_cursorIndexOfChunkManifestHash);
            final int _tmpChunkCount;
            _tmpChunkCount = _cursor.getInt(_cursorIndexOfChunkCount);
            final long _tmpCiphertextByteCount;
            _tmpCiphertextByteCount = _cursor.getLong(_cursorIndexOfCiphertextByteCount);
            final String _tmpSourceInstallationID;
            _tmpSourceInstallationID = _cursor.getString(_cursorIndexOfSourceInstallationID);
            final String _tmpCipherFormat;
            _tmpCipherFormat = _cursor.getString(_cursorIndexOfCipherFormat);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpLastAttemptAt;
            // The two nullable queue columns are read through isNull, so a value cleared by
            // updateUploadState comes back as null.
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getString(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpLastErrorCode;
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null;
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
            }
            _result = new FullAccountUploadEntity(_tmpRequestID,_tmpOwnerUID,_tmpSnapshotID,_tmpSyncEpoch,_tmpExpectedRevision,_tmpContentHash,_tmpChunkManifestHash,_tmpChunkCount,_tmpCiphertextByteCount,_tmpSourceInstallationID,_tmpCipherFormat,_tmpState,_tmpAttemptCount,_tmpCreatedAt,_tmpLastAttemptAt,_tmpLastErrorCode);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Picks the oldest queue row for an owner whose state is anything except 'committed', and
  // returns null when every row is committed or none exist. createdAt is text, so "oldest" means
  // first in text order. For example, "0005" sorts before "0010", but "5" would sort after "10".
  @Override
  public Object pendingUpload(final String ownerUID,
      final Continuation<? super FullAccountUploadEntity> $completion) {
    // The literal 'committed' is the only state this query excludes. Any other state string, such
    // as one written after a failed attempt, still counts as pending here.
    final String _sql = "SELECT * FROM full_account_upload_queue WHERE ownerUID = ? AND state != 'committed' ORDER BY createdAt LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountUploadEntity>() {
      @Override
      @Nullable
      public FullAccountUploadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestID = CursorUtil.getColumnIndexOrThrow(_cursor, "requestID");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfSyncEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "syncEpoch");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfChunkManifestHash = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkManifestHash");
          final int _cursorIndexOfChunkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkCount");
          final int _cursorIndexOfCiphertextByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertextByteCount");
          final int _cursorIndexOfSourceInstallationID = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceInstallationID");
          final int _cursorIndexOfCipherFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "cipherFormat");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAt");
          final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
          final FullAccountUploadEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpRequestID;
            _tmpRequestID = _cursor.getString(_cursorIndexOfRequestID);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final String _tmpSyncEpoch;
            _tmpSyncEpoch = _cursor.getString(_cursorIndexOfSyncEpoch);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpChunkManifestHash;
            _tmpChunkManifestHash = _cursor.getString(_cursorIndexOfChunkManifestHash);
            final int _tmpChunkCount;
            _tmpChunkCount = _cursor.getInt(_cursorIndexOfChunkCount);
            final long _tmpCiphertextByteCount;
            _tmpCiphertextByteCount = _cursor.getLong(_cursorIndexOfCiphertextByteCount);
            final String _tmpSourceInstallationID;
            _tmpSourceInstallationID = _cursor.getString(_cursorIndexOfSourceInstallationID);
            final String _tmpCipherFormat;
            _tmpCipherFormat = _cursor.getString(_cursorIndexOfCipherFormat);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getString(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpLastErrorCode;
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null;
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
            }
            _result = new FullAccountUploadEntity(_tmpRequestID,_tmpOwnerUID,_tmpSnapshotID,_tmpSyncEpoch,_tmpExpectedRevision,_tmpContentHash,_tmpChunkManifestHash,_tmpChunkCount,_tmpCiphertextByteCount,_tmpSourceInstallationID,_tmpCipherFormat,_tmpState,_tmpAttemptCount,_tmpCreatedAt,_tmpLastAttemptAt,_tmpLastErrorCode);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Mirror of pendingUpload: it considers only rows in state 'committed' and returns the one that
  // sorts last by createdAt text, or null if the owner has no committed upload.
  @Override
  public Object latestCommittedUpload(final String ownerUID,
      final Continuation<? super FullAccountUploadEntity> $completion) {
    // DESC reverses the text order on createdAt, so the greatest string comes first and LIMIT 1
    // keeps only that row.
    final String _sql = "SELECT * FROM full_account_upload_queue WHERE ownerUID = ? AND state = 'committed' ORDER BY createdAt DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<FullAccountUploadEntity>() {
      @Override
      @Nullable
      public FullAccountUploadEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestID = CursorUtil.getColumnIndexOrThrow(_cursor, "requestID");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "snapshotID");
          final int _cursorIndexOfSyncEpoch = CursorUtil.getColumnIndexOrThrow(_cursor, "syncEpoch");
          final int _cursorIndexOfExpectedRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "expectedRevision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfChunkManifestHash = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkManifestHash");
          final int _cursorIndexOfChunkCount = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkCount");
          final int _cursorIndexOfCiphertextByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertextByteCount");
          final int _cursorIndexOfSourceInstallationID = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceInstallationID");
          final int _cursorIndexOfCipherFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "cipherFormat");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfLastAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastAttemptAt");
          final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
          final FullAccountUploadEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpRequestID;
            _tmpRequestID = _cursor.getString(_cursorIndexOfRequestID);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpSnapshotID;
            _tmpSnapshotID = _cursor.getString(_cursorIndexOfSnapshotID);
            final String _tmpSyncEpoch;
            _tmpSyncEpoch = _cursor.getString(_cursorIndexOfSyncEpoch);
            final long _tmpExpectedRevision;
            _tmpExpectedRevision = _cursor.getLong(_cursorIndexOfExpectedRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpChunkManifestHash;
            _tmpChunkManifestHash = _cursor.getString(_cursorIndexOfChunkManifestHash);
            final int _tmpChunkCount;
            _tmpChunkCount = _cursor.getInt(_cursorIndexOfChunkCount);
            final long _tmpCiphertextByteCount;
            _tmpCiphertextByteCount = _cursor.getLong(_cursorIndexOfCiphertextByteCount);
            final String _tmpSourceInstallationID;
            _tmpSourceInstallationID = _cursor.getString(_cursorIndexOfSourceInstallationID);
            final String _tmpCipherFormat;
            _tmpCipherFormat = _cursor.getString(_cursorIndexOfCipherFormat);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpLastAttemptAt;
            if (_cursor.isNull(_cursorIndexOfLastAttemptAt)) {
              _tmpLastAttemptAt = null;
            } else {
              _tmpLastAttemptAt = _cursor.getString(_cursorIndexOfLastAttemptAt);
            }
            final String _tmpLastErrorCode;
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null;
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
            }
            _result = new FullAccountUploadEntity(_tmpRequestID,_tmpOwnerUID,_tmpSnapshotID,_tmpSyncEpoch,_tmpExpectedRevision,_tmpContentHash,_tmpChunkManifestHash,_tmpChunkCount,_tmpCiphertextByteCount,_tmpSourceInstallationID,_tmpCipherFormat,_tmpState,_tmpAttemptCount,_tmpCreatedAt,_tmpLastAttemptAt,_tmpLastErrorCode);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Returns a request's chunks in ascending chunkIndex order whatever order they were inserted in,
  // so indexes 0, 1 and 2 come back as 0, 1, 2. An empty list means no chunks are stored for that
  // requestID.
  @Override
  public Object uploadChunks(final String requestID,
      final Continuation<? super List<FullAccountUploadChunkEntity>> $completion) {
    final String _sql = "SELECT * FROM full_account_upload_chunks WHERE requestID = ? ORDER BY chunkIndex";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, requestID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<FullAccountUploadChunkEntity>>() {
      @Override
      @NonNull
      public List<FullAccountUploadChunkEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRequestID = CursorUtil.getColumnIndexOrThrow(_cursor, "requestID");
          final int _cursorIndexOfChunkIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chunkIndex");
          final int _cursorIndexOfCiphertext = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertext");
          final int _cursorIndexOfCiphertextSHA256 = CursorUtil.getColumnIndexOrThrow(_cursor, "ciphertextSHA256");
          final int _cursorIndexOfByteCount = CursorUtil.getColumnIndexOrThrow(_cursor, "byteCount");
          final List<FullAccountUploadChunkEntity> _result = new ArrayList<FullAccountUploadChunkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FullAccountUploadChunkEntity _item;
            final String _tmpRequestID;
            _tmpRequestID = _cursor.getString(_cursorIndexOfRequestID);
            final int _tmpChunkIndex;
            _tmpChunkIndex = _cursor.getInt(_cursorIndexOfChunkIndex);
            final byte[] _tmpCiphertext;
            // getBlob returns the stored ciphertext bytes as a byte array for each chunk.
            _tmpCiphertext = _cursor.getBlob(_cursorIndexOfCiphertext);
            final String _tmpCiphertextSHA256;
            _tmpCiphertextSHA256 = _cursor.getString(_cursorIndexOfCiphertextSHA256);
            final int _tmpByteCount;
            // byteCount is read with getInt here, while the private-file reader uses getLong for
            // its byte count.
            _tmpByteCount = _cursor.getInt(_cursorIndexOfByteCount);
            _item = new FullAccountUploadChunkEntity(_tmpRequestID,_tmpChunkIndex,_tmpCiphertext,_tmpCiphertextSHA256,_tmpByteCount);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Reports no type converters, because every column in the code above maps directly to String,
  // long, int, boolean or byte[].
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
