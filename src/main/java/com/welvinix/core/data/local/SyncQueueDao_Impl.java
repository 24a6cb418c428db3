/*
 * Keeps a sync outbox, its receipts, one sync-state row per owner and a list of pending conflicts
 * in Room tables. Each outbox row carries a state string: markInflight sets it to 'inflight' and
 * markRetry to 'retryableFailure'. A row leaves the outbox through remove,
 * acknowledgeMatchingRecord, acknowledgeThrough or the legacy deletes, and pending picks the due
 * 'pending' and 'retryableFailure' rows, oldest first. Rows whose operation starts with 'legacy:'
 * have their own existence check, key list and two delete paths. Every write runs one statement in
 * its own transaction on the shared handle, one-shot reads release their pooled query after the
 * cursor closes, and observeConflicts runs its query again on each write to pending_conflicts.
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
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room access to the sync queue: the outbox, receipts, per-owner sync state and pending
 * conflicts. Each write runs in its own transaction; reads return null or an empty list when
 * nothing matches.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncQueueDao_Impl implements SyncQueueDao {
  // The one handle that every adapter, shared statement and read callable here uses. Each write
  // begins and ends its transaction on it directly.
  private final RoomDatabase __db;

  // Used by upsertState. It writes all six sync_state columns in createQuery order.
  private final EntityInsertionAdapter<SyncStateEntity> __insertionAdapterOfSyncStateEntity;

  // Used by enqueue, the only write here that returns a value: the inserted rowid.
  private final EntityInsertionAdapter<SyncOutboxEntity> __insertionAdapterOfSyncOutboxEntity;

  // Used by addReceipt. All four receipt columns are non-null strings or longs.
  private final EntityInsertionAdapter<SyncReceiptEntity> __insertionAdapterOfSyncReceiptEntity;

  // Used by addConflict for the seven conflict columns, none of which is nullable.
  private final EntityInsertionAdapter<PendingConflictEntity> __insertionAdapterOfPendingConflictEntity;

  // Shared statements in this group are handed out by acquire and given back by release in each
  // method's outer finally, so one compiled statement serves every call.
  private final SharedSQLiteStatement __preparedStmtOfDiscardLegacyMutations;

  // Backs markInflight and binds only the idempotency key.
  private final SharedSQLiteStatement __preparedStmtOfMarkInflight;

  // Backs markRetry and binds three strings in the order its SQL names them.
  private final SharedSQLiteStatement __preparedStmtOfMarkRetry;

  // Backs remove, the one outbox delete that ignores a row's state.
  private final SharedSQLiteStatement __preparedStmtOfRemove;

  // Backs acknowledgeMatchingRecord, which deletes by record, entity type and content hash
  // together.
  private final SharedSQLiteStatement __preparedStmtOfAcknowledgeMatchingRecord;

  // Backs acknowledgeThrough, which deletes every active row created at or before a bound.
  private final SharedSQLiteStatement __preparedStmtOfAcknowledgeThrough;

  public SyncQueueDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSyncStateEntity = new EntityInsertionAdapter<SyncStateEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: ownerUID is the whole key, so an upsert overwrites the owner's only row.
        return "INSERT OR REPLACE INTO `sync_state` (`ownerUID`,`remoteRevision`,`localGeneration`,`activeSnapshotID`,`lastPulledAt`,`lastPushedAt`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncStateEntity entity) {
        // Bind order follows createQuery: ownerUID, the two counters as longs, then three strings
        // that may be absent.
        statement.bindString(1, entity.getOwnerUID());
        statement.bindLong(2, entity.getRemoteRevision());
        statement.bindLong(3, entity.getLocalGeneration());
        // activeSnapshotID, lastPulledAt and lastPushedAt are each written as NULL when absent,
        // and state() reads NULL back as null.
        if (entity.getActiveSnapshotID() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getActiveSnapshotID());
        }
        if (entity.getLastPulledAt() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLastPulledAt());
        }
        if (entity.getLastPushedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getLastPushedAt());
        }
      }
    };
    this.__insertionAdapterOfSyncOutboxEntity = new EntityInsertionAdapter<SyncOutboxEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE means that enqueueing a row that clashes with an existing key overwrites it
        // whole. The stored state, attemptCount, nextAttemptAt and lastErrorCode become whatever
        // the new entity carries, not the old values.
        return "INSERT OR REPLACE INTO `sync_outbox` (`idempotencyKey`,`operation`,`recordID`,`entityType`,`baseRevision`,`recordJson`,`contentHash`,`createdAt`,`state`,`attemptCount`,`nextAttemptAt`,`lastErrorCode`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncOutboxEntity entity) {
        statement.bindString(1, entity.getIdempotencyKey());
        statement.bindString(2, entity.getOperation());
        statement.bindString(3, entity.getRecordID());
        statement.bindString(4, entity.getEntityType());
        // baseRevision and, below, attemptCount are bound as longs. The read methods get
        // baseRevision back with getLong and attemptCount with getInt.
        statement.bindLong(5, entity.getBaseRevision());
        statement.bindString(6, entity.getRecordJson());
        statement.bindString(7, entity.getContentHash());
        statement.bindString(8, entity.getCreatedAt());
        statement.bindString(9, entity.getState());
        statement.bindLong(10, entity.getAttemptCount());
        // A null nextAttemptAt is stored as NULL, which pending() treats as due at once through
        // its nextAttemptAt IS NULL branch.
        if (entity.getNextAttemptAt() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getNextAttemptAt());
        }
        if (entity.getLastErrorCode() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getLastErrorCode());
        }
      }
    };
    this.__insertionAdapterOfSyncReceiptEntity = new EntityInsertionAdapter<SyncReceiptEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a receipt that clashes with an existing key replaces the stored one, so
        // writing the same receipt twice leaves a single row.
        return "INSERT OR REPLACE INTO `sync_receipts` (`idempotencyKey`,`serverRevision`,`contentHash`,`acknowledgedAt`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SyncReceiptEntity entity) {
        // Every receipt column is required, so there is no NULL branch in this bind.
        statement.bindString(1, entity.getIdempotencyKey());
        statement.bindLong(2, entity.getServerRevision());
        statement.bindString(3, entity.getContentHash());
        statement.bindString(4, entity.getAcknowledgedAt());
      }
    };
    this.__insertionAdapterOfPendingConflictEntity = new EntityInsertionAdapter<PendingConflictEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE also applies to the unique (recordID, entityType) index, so a newer conflict
        // for the same record replaces the older one.
        return "INSERT OR REPLACE INTO `pending_conflicts` (`conflictID`,`recordID`,`entityType`,`localRecordJson`,`remoteRecordJson`,`detectedAt`,`reason`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final PendingConflictEntity entity) {
        // All seven conflict fields are bound as non-null strings.
        statement.bindString(1, entity.getConflictID());
        statement.bindString(2, entity.getRecordID());
        statement.bindString(3, entity.getEntityType());
        statement.bindString(4, entity.getLocalRecordJson());
        statement.bindString(5, entity.getRemoteRecordJson());
        statement.bindString(6, entity.getDetectedAt());
        statement.bindString(7, entity.getReason());
      }
    };
    this.__preparedStmtOfDiscardLegacyMutations = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // LIKE 'legacy:%' matches any operation that begins with 'legacy:'; by SQLite's default,
        // LIKE ignores ASCII case. This delete has no state filter, so legacy rows in every state
        // are removed.
        final String _query = "DELETE FROM sync_outbox WHERE operation LIKE 'legacy:%'";
        return _query;
      }
    };
    this.__preparedStmtOfMarkInflight = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Sets the row to 'inflight' and clears lastErrorCode but leaves attemptCount and
        // nextAttemptAt as they were. A key with no row updates nothing.
        final String _query = "UPDATE sync_outbox SET state = 'inflight', lastErrorCode = NULL WHERE idempotencyKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkRetry = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // attemptCount is raised inside the UPDATE, so callers need not read it first: a row at 2
        // becomes 3. The placeholders run nextAttemptAt, lastErrorCode, idempotencyKey, which is
        // the order markRetry binds them.
        final String _query = "UPDATE sync_outbox SET state = 'retryableFailure', attemptCount = attemptCount + 1, nextAttemptAt = ?, lastErrorCode = ? WHERE idempotencyKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfRemove = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deletes the keyed row whatever its state, 'inflight' included.
        final String _query = "DELETE FROM sync_outbox WHERE idempotencyKey = ?";
        return _query;
      }
    };
    this.__preparedStmtOfAcknowledgeMatchingRecord = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Only rows in the three active states whose contentHash matches are removed. A row for
        // the same record queued with a different hash stays queued.
        final String _query = "DELETE FROM sync_outbox WHERE recordID = ? AND entityType = ? AND contentHash = ? AND state IN ('pending', 'retryableFailure', 'inflight')";
        return _query;
      }
    };
    this.__preparedStmtOfAcknowledgeThrough = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // The bound is inclusive: a row whose createdAt equals the argument is deleted too. Rows
        // in any other state are kept.
        final String _query = "DELETE FROM sync_outbox WHERE createdAt <= ? AND state IN ('pending', 'retryableFailure', 'inflight')";
        return _query;
      }
    };
  }

  @Override
  public Object upsertState(final SyncStateEntity value,
      final Continuation<? super Unit> $completion) {
    // true runs the callable on Room's transaction dispatcher. Since ownerUID is the whole key,
    // this replaces the owner's earlier state row in full.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Begin, mark successful, end. If the insert throws, the transaction ends unmarked and is
        // rolled back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfSyncStateEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object enqueue(final SyncOutboxEntity value,
      final Continuation<? super Long> $completion) {
    // Callable<Long> lets the rowid from insertAndReturnId reach the suspend caller as the
    // coroutine's result.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      @NonNull
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
        // The returned value is the new row's rowid.
          final Long _result = __insertionAdapterOfSyncOutboxEntity.insertAndReturnId(value);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object addReceipt(final SyncReceiptEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A failed insert rolls back here just as in upsertState, so no partial receipt is left
          // behind.
          __insertionAdapterOfSyncReceiptEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object addConflict(final PendingConflictEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A failed insert leaves pending_conflicts unchanged, because the transaction is never
          // marked successful.
          __insertionAdapterOfPendingConflictEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object discardLegacyMutations(
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No argument is bound; the LIKE pattern is fixed in the SQL.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDiscardLegacyMutations.acquire();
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
          __preparedStmtOfDiscardLegacyMutations.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markInflight(final String idempotencyKey,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The key is bound before the transaction opens. The outer finally gives the statement
        // back to its shared holder even if the update throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkInflight.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, idempotencyKey);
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
          __preparedStmtOfMarkInflight.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object markRetry(final String idempotencyKey, final String nextAttemptAt,
      final String errorCode,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfMarkRetry.acquire();
        int _argIndex = 1;
        // Indexes follow the SQL's placeholder order, not the method's parameter order, so the key
        // is bound last at index 3.
        _stmt.bindString(_argIndex, nextAttemptAt);
        _argIndex = 2;
        _stmt.bindString(_argIndex, errorCode);
        _argIndex = 3;
        _stmt.bindString(_argIndex, idempotencyKey);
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
          __preparedStmtOfMarkRetry.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object remove(final String idempotencyKey,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Same acquire, bind, transaction and release steps as markInflight, with the key as the
        // only argument.
        final SupportSQLiteStatement _stmt = __preparedStmtOfRemove.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, idempotencyKey);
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
          __preparedStmtOfRemove.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object acknowledgeMatchingRecord(final String recordID, final String entityType, final String contentHash,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // recordID, entityType and contentHash fill placeholders 1 to 3 in the order the WHERE
        // clause names them.
        final SupportSQLiteStatement _stmt = __preparedStmtOfAcknowledgeMatchingRecord.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, recordID);
        _argIndex = 2;
        _stmt.bindString(_argIndex, entityType);
        _argIndex = 3;
        _stmt.bindString(_argIndex, contentHash);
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
          __preparedStmtOfAcknowledgeMatchingRecord.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object acknowledgeThrough(final String includedThrough,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // includedThrough is bound as text, so the comparison with createdAt is done on the stored
        // strings.
        final SupportSQLiteStatement _stmt = __preparedStmtOfAcknowledgeThrough.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, includedThrough);
        try {
          __db.beginTransaction();
          try {
            // createdAt and includedThrough are both ISO instants, so text order is time order.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfAcknowledgeThrough.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object acknowledgeLegacyMutationKeys(final List<String> keys,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The IN list gets one placeholder per key, so the statement is compiled for each call
        // rather than shared.
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM sync_outbox WHERE idempotencyKey IN (");
        // Example: three keys produce 'IN (?,?,?)' and are bound at indexes 1, 2 and 3 in list
        // order.
        final int _inputSize = keys.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Keys are bound in the list's iteration order. A duplicate key binds the same value twice
        // but still removes its row only once.
        for (String _item : keys) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        // Unlike the shared-statement writes, compiling and binding happen before the transaction,
        // and only the delete runs inside it.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object state(final String ownerUID,
      final Continuation<? super SyncStateEntity> $completion) {
    // Returns null when the owner has no sync_state row yet, and at most one row otherwise.
    final String _sql = "SELECT * FROM sync_state WHERE ownerUID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, ownerUID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncStateEntity>() {
      @Override
      @Nullable
      public SyncStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfRemoteRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteRevision");
          final int _cursorIndexOfLocalGeneration = CursorUtil.getColumnIndexOrThrow(_cursor, "localGeneration");
          final int _cursorIndexOfActiveSnapshotID = CursorUtil.getColumnIndexOrThrow(_cursor, "activeSnapshotID");
          final int _cursorIndexOfLastPulledAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPulledAt");
          final int _cursorIndexOfLastPushedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "lastPushedAt");
          final SyncStateEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final long _tmpRemoteRevision;
            // Both counters are read with getLong, which matches the bindLong used when
            // upsertState writes them.
            _tmpRemoteRevision = _cursor.getLong(_cursorIndexOfRemoteRevision);
            final long _tmpLocalGeneration;
            _tmpLocalGeneration = _cursor.getLong(_cursorIndexOfLocalGeneration);
            final String _tmpActiveSnapshotID;
            if (_cursor.isNull(_cursorIndexOfActiveSnapshotID)) {
              _tmpActiveSnapshotID = null;
            } else {
              _tmpActiveSnapshotID = _cursor.getString(_cursorIndexOfActiveSnapshotID);
            }
            final String _tmpLastPulledAt;
            if (_cursor.isNull(_cursorIndexOfLastPulledAt)) {
              _tmpLastPulledAt = null;
            } else {
              _tmpLastPulledAt = _cursor.getString(_cursorIndexOfLastPulledAt);
            }
            final String _tmpLastPushedAt;
            if (_cursor.isNull(_cursorIndexOfLastPushedAt)) {
              _tmpLastPushedAt = null;
            } else {
              _tmpLastPushedAt = _cursor.getString(_cursorIndexOfLastPushedAt);
            }
            _result = new SyncStateEntity(_tmpOwnerUID,_tmpRemoteRevision,_tmpLocalGeneration,_tmpActiveSnapshotID,_tmpLastPulledAt,_tmpLastPushedAt);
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
  public Object pending(final String now, final int limit,
      final Continuation<? super List<SyncOutboxEntity>> $completion) {
    // Only due rows are picked: those never scheduled (nextAttemptAt NULL) or scheduled at or
    // before now, compared as text. 'inflight' rows are left out, so a row marked in flight is not
    // handed out again until its state changes. ORDER BY createdAt before LIMIT returns the oldest
    // first: with limit 10 and 25 due rows, the 10 earliest come back.
    final String _sql = "SELECT * FROM sync_outbox WHERE state IN ('pending', 'retryableFailure') AND (nextAttemptAt IS NULL OR nextAttemptAt <= ?) ORDER BY createdAt LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, now);
    _argIndex = 2;
    // limit fills the LIMIT placeholder as a long. By SQLite's rules a negative value means no
    // limit.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<SyncOutboxEntity>>() {
      @Override
      @NonNull
      public List<SyncOutboxEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "baseRevision");
          final int _cursorIndexOfRecordJson = CursorUtil.getColumnIndexOrThrow(_cursor, "recordJson");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAt");
          final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
          // Nothing due gives an empty list, never null.
          final List<SyncOutboxEntity> _result = new ArrayList<SyncOutboxEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final SyncOutboxEntity _item;
            final String _tmpIdempotencyKey;
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpBaseRevision;
            _tmpBaseRevision = _cursor.getLong(_cursorIndexOfBaseRevision);
            final String _tmpRecordJson;
            _tmpRecordJson = _cursor.getString(_cursorIndexOfRecordJson);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final String _tmpNextAttemptAt;
            if (_cursor.isNull(_cursorIndexOfNextAttemptAt)) {
              _tmpNextAttemptAt = null;
            } else {
              _tmpNextAttemptAt = _cursor.getString(_cursorIndexOfNextAttemptAt);
            }
            final String _tmpLastErrorCode;
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null;
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
            }
            _item = new SyncOutboxEntity(_tmpIdempotencyKey,_tmpOperation,_tmpRecordID,_tmpEntityType,_tmpBaseRevision,_tmpRecordJson,_tmpContentHash,_tmpCreatedAt,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode);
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
  public Object hasPendingMutation(final String recordID, final String entityType,
      final Continuation<? super Boolean> $completion) {
    // Counts 'inflight' rows as well as the two states pending() picks, so a record still being
    // sent reports true.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM sync_outbox WHERE recordID = ? AND entityType = ? AND state IN ('pending', 'retryableFailure', 'inflight'))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindString(_argIndex, recordID);
    _argIndex = 2;
    _statement.bindString(_argIndex, entityType);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // EXISTS yields one row holding 0 or 1.
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0) != 0;
          } else {
            _result = false;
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
  public Object hasLegacyMutations(
      final Continuation<? super Boolean> $completion) {
    // Only active states count here, while legacyMutationKeys and discardLegacyMutations act on
    // legacy rows in any state.
    final String _sql = "SELECT EXISTS(SELECT 1 FROM sync_outbox WHERE operation LIKE 'legacy:%' AND state IN ('pending', 'retryableFailure', 'inflight'))";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Boolean>() {
      @Override
      @NonNull
      public Boolean call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // EXISTS yields one row holding 0 or 1.
          final Boolean _result;
          if (_cursor.moveToFirst()) {
            _result = _cursor.getInt(0) != 0;
          } else {
            _result = false;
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
  public Object legacyMutationKeys(
      final Continuation<? super List<String>> $completion) {
    // Selects a single column, which is why the loop reads it at cursor index 0. There is no ORDER
    // BY, so the order of the keys is not fixed.
    final String _sql = "SELECT idempotencyKey FROM sync_outbox WHERE operation LIKE 'legacy:%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An outbox with no legacy rows gives an empty list.
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            _item = _cursor.getString(0);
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
  public Object outboxItem(final String idempotencyKey,
      final Continuation<? super SyncOutboxEntity> $completion) {
    // LIMIT 1 stops at the first match. A key with no row yields null from the callable below.
    final String _sql = "SELECT * FROM sync_outbox WHERE idempotencyKey = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, idempotencyKey);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SyncOutboxEntity>() {
      @Override
      @Nullable
      public SyncOutboxEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfIdempotencyKey = CursorUtil.getColumnIndexOrThrow(_cursor, "idempotencyKey");
          final int _cursorIndexOfOperation = CursorUtil.getColumnIndexOrThrow(_cursor, "operation");
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfBaseRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "baseRevision");
          final int _cursorIndexOfRecordJson = CursorUtil.getColumnIndexOrThrow(_cursor, "recordJson");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfState = CursorUtil.getColumnIndexOrThrow(_cursor, "state");
          final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attemptCount");
          final int _cursorIndexOfNextAttemptAt = CursorUtil.getColumnIndexOrThrow(_cursor, "nextAttemptAt");
          final int _cursorIndexOfLastErrorCode = CursorUtil.getColumnIndexOrThrow(_cursor, "lastErrorCode");
          final SyncOutboxEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpIdempotencyKey;
            _tmpIdempotencyKey = _cursor.getString(_cursorIndexOfIdempotencyKey);
            final String _tmpOperation;
            _tmpOperation = _cursor.getString(_cursorIndexOfOperation);
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpBaseRevision;
            _tmpBaseRevision = _cursor.getLong(_cursorIndexOfBaseRevision);
            final String _tmpRecordJson;
            _tmpRecordJson = _cursor.getString(_cursorIndexOfRecordJson);
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpState;
            _tmpState = _cursor.getString(_cursorIndexOfState);
            final int _tmpAttemptCount;
            _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
            final String _tmpNextAttemptAt;
            if (_cursor.isNull(_cursorIndexOfNextAttemptAt)) {
              _tmpNextAttemptAt = null;
            } else {
              _tmpNextAttemptAt = _cursor.getString(_cursorIndexOfNextAttemptAt);
            }
            final String _tmpLastErrorCode;
            if (_cursor.isNull(_cursorIndexOfLastErrorCode)) {
              _tmpLastErrorCode = null;
            } else {
              _tmpLastErrorCode = _cursor.getString(_cursorIndexOfLastErrorCode);
            }
            _result = new SyncOutboxEntity(_tmpIdempotencyKey,_tmpOperation,_tmpRecordID,_tmpEntityType,_tmpBaseRevision,_tmpRecordJson,_tmpContentHash,_tmpCreatedAt,_tmpState,_tmpAttemptCount,_tmpNextAttemptAt,_tmpLastErrorCode);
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
  public Flow<List<PendingConflictEntity>> observeConflicts() {
    // Newest first by the detectedAt text. The Flow runs again after any write to
    // pending_conflicts, including the replacements that addConflict makes.
    final String _sql = "SELECT * FROM pending_conflicts ORDER BY detectedAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"pending_conflicts"}, new Callable<List<PendingConflictEntity>>() {
      @Override
      @NonNull
      public List<PendingConflictEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfConflictID = CursorUtil.getColumnIndexOrThrow(_cursor, "conflictID");
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfLocalRecordJson = CursorUtil.getColumnIndexOrThrow(_cursor, "localRecordJson");
          final int _cursorIndexOfRemoteRecordJson = CursorUtil.getColumnIndexOrThrow(_cursor, "remoteRecordJson");
          final int _cursorIndexOfDetectedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "detectedAt");
          final int _cursorIndexOfReason = CursorUtil.getColumnIndexOrThrow(_cursor, "reason");
          final List<PendingConflictEntity> _result = new ArrayList<PendingConflictEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PendingConflictEntity _item;
            final String _tmpConflictID;
            _tmpConflictID = _cursor.getString(_cursorIndexOfConflictID);
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final String _tmpLocalRecordJson;
            _tmpLocalRecordJson = _cursor.getString(_cursorIndexOfLocalRecordJson);
            final String _tmpRemoteRecordJson;
            _tmpRemoteRecordJson = _cursor.getString(_cursorIndexOfRemoteRecordJson);
            final String _tmpDetectedAt;
            _tmpDetectedAt = _cursor.getString(_cursorIndexOfDetectedAt);
            final String _tmpReason;
            _tmpReason = _cursor.getString(_cursorIndexOfReason);
            _item = new PendingConflictEntity(_tmpConflictID,_tmpRecordID,_tmpEntityType,_tmpLocalRecordJson,_tmpRemoteRecordJson,_tmpDetectedAt,_tmpReason);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run, because the Flow runs the same bound query
          // again on later changes.
          _cursor.close();
        }
      }

      // The pooled query is returned only when the garbage collector finalizes this callable,
      // since until then the Flow may run it again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a string, long, int or boolean, so no type converters are registered.
    return Collections.emptyList();
  }
}

