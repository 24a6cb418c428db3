/*
 * Stores import staging data in a Room database: one row per import batch, staged record rows
 * tagged with their batch, and import receipts that can be looked up by content hash. Writes use
 * prebuilt insert adapters or shared UPDATE/DELETE statements. Each write runs in its own
 * transaction through CoroutinesRoom.execute, so every method suspends and returns its result
 * through the continuation. Reads bind their argument, run the query with a cancellation signal
 * and map cursor columns by name into entity objects. Batches and receipts insert with ABORT, so a
 * clashing key throws, while staged records use REPLACE, so a clashing row is overwritten. Because
 * each call is a separate transaction, a sequence such as create batch, stage records, set status
 * is not atomic unless the caller wraps it.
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

@SuppressWarnings({"unchecked", "deprecation"})
public final class ImportStagingDao_Impl implements ImportStagingDao {
  // The database that owns every adapter and shared statement below; all reads and writes in this
  // class run through it.
  private final RoomDatabase __db;

  // Uses ABORT on conflict: inserting a batch whose key already exists throws, and the surrounding
  // transaction in createBatch rolls back.
  private final EntityInsertionAdapter<ImportBatchEntity> __insertionAdapterOfImportBatchEntity;

  // Uses REPLACE on conflict: a staged row that clashes with an existing key deletes the old row
  // and writes the new one, so staging the same record twice keeps only the latest values.
  private final EntityInsertionAdapter<StagedRecordEntity> __insertionAdapterOfStagedRecordEntity;

  // Uses ABORT on conflict like batches, so a receipt with an existing key makes addReceipt throw
  // instead of overwriting.
  private final EntityInsertionAdapter<ImportReceiptEntity> __insertionAdapterOfImportReceiptEntity;

  // Compiled once and reused across calls; each use must pair acquire with release so the next
  // caller can take the statement.
  private final SharedSQLiteStatement __preparedStmtOfSetBatchStatus;

  private final SharedSQLiteStatement __preparedStmtOfClearStagedRecords;

  public ImportStagingDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binding positions are 1-based and must follow the column order in createQuery exactly, so
    // reordering the column list means reordering the binds too.
    this.__insertionAdapterOfImportBatchEntity = new EntityInsertionAdapter<ImportBatchEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR ABORT INTO `import_batches` (`batchID`,`kind`,`ownerUID`,`sourceRevision`,`contentHash`,`createdAt`,`status`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ImportBatchEntity entity) {
        statement.bindString(1, entity.getBatchID());
        statement.bindString(2, entity.getKind());
        statement.bindString(3, entity.getOwnerUID());
        // sourceRevision is bound as a 64-bit integer; the batch query reads it back with getLong.
        statement.bindLong(4, entity.getSourceRevision());
        statement.bindString(5, entity.getContentHash());
        statement.bindString(6, entity.getCreatedAt());
        statement.bindString(7, entity.getStatus());
      }
    };
    this.__insertionAdapterOfStagedRecordEntity = new EntityInsertionAdapter<StagedRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `staged_records` (`batchID`,`recordID`,`entityType`,`revision`,`updatedAt`,`tombstone`,`deletedAt`,`contentHash`,`provenanceID`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final StagedRecordEntity entity) {
        statement.bindString(1, entity.getBatchID());
        statement.bindString(2, entity.getRecordID());
        statement.bindString(3, entity.getEntityType());
        statement.bindLong(4, entity.getRevision());
        statement.bindString(5, entity.getUpdatedAt());
        // SQLite has no boolean type, so tombstone is stored as 1 or 0; stagedRecords turns any
        // nonzero value back into true.
        final int _tmp = entity.getTombstone() ? 1 : 0;
        statement.bindLong(6, _tmp);
        // deletedAt, provenanceID and payloadJson are optional. A null value binds SQL NULL
        // because bindString does not accept null; every other column is bound without a null
        // check.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getDeletedAt());
        }
        statement.bindString(8, entity.getContentHash());
        if (entity.getProvenanceID() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getProvenanceID());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPayloadJson());
        }
      }
    };
    this.__insertionAdapterOfImportReceiptEntity = new EntityInsertionAdapter<ImportReceiptEntity>(__db) {
      @NonNull
      @Override
      protected String createQuery() {
        return "INSERT OR ABORT INTO `import_receipts` (`receiptID`,`sourceID`,`contentHash`,`importedAt`,`resultingGeneration`,`changedRecordCount`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ImportReceiptEntity entity) {
        statement.bindString(1, entity.getReceiptID());
        statement.bindString(2, entity.getSourceID());
        statement.bindString(3, entity.getContentHash());
        statement.bindString(4, entity.getImportedAt());
        statement.bindLong(5, entity.getResultingGeneration());
        statement.bindLong(6, entity.getChangedRecordCount());
      }
    };
    // Updates every row whose batchID matches. An unknown batchID changes zero rows and raises no
    // error, so callers cannot tell a missing batch from a successful update.
    this.__preparedStmtOfSetBatchStatus = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "UPDATE import_batches SET status = ? WHERE batchID = ?";
        return _query;
      }
    };
    // Removes all staged rows for one batch. An unknown batch deletes nothing and does not throw.
    this.__preparedStmtOfClearStagedRecords = new SharedSQLiteStatement(__db) {
      @NonNull
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM staged_records WHERE batchID = ?";
        return _query;
      }
    };
  }

  @Override
  public Object createBatch(final ImportBatchEntity batch,
      final Continuation<? super Unit> $completion) {
    // The true flag sends the callable to Room's transaction executor, so writes from different
    // callers do not run at the same time.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // setTransactionSuccessful must come before endTransaction for the insert to commit. If
        // insert throws, endTransaction runs without that mark and the insert rolls back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfImportBatchEntity.insert(batch);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object stageRecords(final List<StagedRecordEntity> records,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The whole list is written in one transaction. If any row fails, none of them stay; an
          // empty list commits with no change.
          __insertionAdapterOfStagedRecordEntity.insert(records);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object addReceipt(final ImportReceiptEntity receipt,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A conflicting receipt key throws here because of ABORT, and the exception reaches the
          // caller through the coroutine.
          __insertionAdapterOfImportReceiptEntity.insert(receipt);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object setBatchStatus(final String batchID, final String status,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the outer finally, so
        // it goes back to the shared slot even when the update or the commit throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetBatchStatus.acquire();
        int _argIndex = 1;
        // status goes to placeholder 1 and batchID to placeholder 2, matching the SQL where SET
        // comes before WHERE; swapping them would match no batch.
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
          __preparedStmtOfSetBatchStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearStagedRecords(final String batchID,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The same acquire, bind, transaction, release pattern as setBatchStatus, with batchID as
        // the only placeholder.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearStagedRecords.acquire();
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
          __preparedStmtOfClearStagedRecords.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object stagedRecords(final String batchID,
      final Continuation<? super List<StagedRecordEntity>> $completion) {
    // Sorting by entityType, then recordID, gives a stable order. For example, rows (note, b),
    // (item, z), (note, a) come back as (item, z), (note, a), (note, b).
    final String _sql = "SELECT * FROM staged_records WHERE batchID = ? ORDER BY entityType, recordID";
    // Takes a pooled query sized for one argument; the finally block below releases it after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchID);
    // Cancelling the calling coroutine fires this signal, which can stop a query that is still
    // running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false means the read runs without a transaction on Room's query executor.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<StagedRecordEntity>>() {
      @Override
      @NonNull
      public List<StagedRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once before the loop. If a column is missing
          // from the result, getColumnIndexOrThrow throws before any row is read.
          final int _cursorIndexOfBatchID = CursorUtil.getColumnIndexOrThrow(_cursor, "batchID");
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          // Sized to the row count. A batch with no staged rows returns an empty list, never null.
          final List<StagedRecordEntity> _result = new ArrayList<StagedRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final StagedRecordEntity _item;
            final String _tmpBatchID;
            _tmpBatchID = _cursor.getString(_cursorIndexOfBatchID);
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfTombstone);
            _tmpTombstone = _tmp != 0;
            final String _tmpDeletedAt;
            // The three optional columns are checked with isNull first so that SQL NULL becomes
            // Java null.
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
            // Arguments must follow the constructor's parameter order; each value was read by
            // column name, not by cursor position.
            _item = new StagedRecordEntity(_tmpBatchID,_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpPayloadJson);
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

  @Override
  public Object batch(final String batchID,
      final Continuation<? super ImportBatchEntity> $completion) {
    // LIMIT 1 keeps at most one row; the method returns null when the batch does not exist.
    final String _sql = "SELECT * FROM import_batches WHERE batchID = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, batchID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ImportBatchEntity>() {
      @Override
      @Nullable
      public ImportBatchEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfBatchID = CursorUtil.getColumnIndexOrThrow(_cursor, "batchID");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfSourceRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceRevision");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final ImportBatchEntity _result;
          // moveToFirst returns false on an empty cursor, which leads to the null result below.
          if (_cursor.moveToFirst()) {
            final String _tmpBatchID;
            _tmpBatchID = _cursor.getString(_cursorIndexOfBatchID);
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final long _tmpSourceRevision;
            _tmpSourceRevision = _cursor.getLong(_cursorIndexOfSourceRevision);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            _result = new ImportBatchEntity(_tmpBatchID,_tmpKind,_tmpOwnerUID,_tmpSourceRevision,_tmpContentHash,_tmpCreatedAt,_tmpStatus);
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

  @Override
  public Object receiptByHash(final String contentHash,
      final Continuation<? super ImportReceiptEntity> $completion) {
    // Finds a receipt by content hash, which lets a caller check whether identical content was
    // imported before. There is no ORDER BY, so if several receipts share a hash, which one LIMIT
    // 1 returns is not defined.
    final String _sql = "SELECT * FROM import_receipts WHERE contentHash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, contentHash);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ImportReceiptEntity>() {
      @Override
      @Nullable
      public ImportReceiptEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfReceiptID = CursorUtil.getColumnIndexOrThrow(_cursor, "receiptID");
          final int _cursorIndexOfSourceID = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceID");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfImportedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "importedAt");
          final int _cursorIndexOfResultingGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "resultingGeneration");
          final int _cursorIndexOfChangedRecordCount = CursorUtil.getColumnIndexOrThrow(_cursor, "changedRecordCount");
          final ImportReceiptEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpReceiptID;
            _tmpReceiptID = _cursor.getString(_cursorIndexOfReceiptID);
            final String _tmpSourceID;
            _tmpSourceID = _cursor.getString(_cursorIndexOfSourceID);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpImportedAt;
            _tmpImportedAt = _cursor.getString(_cursorIndexOfImportedAt);
            final long _tmpResultingGeneration;
            _tmpResultingGeneration = _cursor.getLong(_cursorIndexOfResultingGeneration);
            final int _tmpChangedRecordCount;
            // changedRecordCount is read as an int, while resultingGeneration above is read as a
            // long.
            _tmpChangedRecordCount = _cursor.getInt(_cursorIndexOfChangedRecordCount);
            _result = new ImportReceiptEntity(_tmpReceiptID,_tmpSourceID,_tmpContentHash,_tmpImportedAt,_tmpResultingGeneration,_tmpChangedRecordCount);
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

  // Returns an empty list because every column maps directly to a string, integer or boolean, so
  // no type converters are needed.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
