/*
 * Reads and writes two device-side tables, local_only_metadata and family_grant_cache, through
 * Room, and exposes each operation as a suspend call or a Flow. Writes go through insertion
 * adapters or shared delete statements that the constructor sets up once, and each write callable
 * opens its own transaction, so a failure rolls back only that one statement. One-shot reads bind
 * a pooled query, run it on a Room dispatcher with a cancellation signal, and release the query
 * once the cursor is closed. The two observe methods keep their query for the life of the Flow and
 * run it again whenever Room reports a write to the watched table.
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
import kotlinx.coroutines.flow.Flow;

/**
 * Room access to device-only rows: local_only_metadata and the family grant cache. Nothing
 * written here is journalled for sync by this class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalOnlyDao_Impl implements LocalOnlyDao {
  // The single database handle that every adapter, shared statement and query callable in this
  // class runs against. Transactions are begun and ended on it directly inside each callable.
  private final RoomDatabase __db;

  // Used by upsert and reused across calls. It binds the five columns of a LocalOnlyMetadataEntity
  // in the column order given by its createQuery.
  private final EntityInsertionAdapter<LocalOnlyMetadataEntity> __insertionAdapterOfLocalOnlyMetadataEntity;

  // Used by upsertFamilyGrant for the seven columns of a FamilyGrantCacheEntity, bound in the
  // order listed in its createQuery.
  private final EntityInsertionAdapter<FamilyGrantCacheEntity> __insertionAdapterOfFamilyGrantCacheEntity;

  // Each shared statement hands out one compiled statement per call through acquire, and that
  // statement must be given back with release. The delete methods release it in an outer finally
  // block.
  private final SharedSQLiteStatement __preparedStmtOfDelete;

  // Backs deleteCategory. It follows the same acquire and release rule as the localID delete.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCategory;

  // Backs clearFamilyGrants. It takes no arguments, so nothing is bound before it runs.
  private final SharedSQLiteStatement __preparedStmtOfClearFamilyGrants;

  // Only builds the adapters and shared statements here. Their SQL comes from createQuery when a
  // statement is first needed, so constructing the DAO touches no table.
  public LocalOnlyDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfLocalOnlyMetadataEntity = new EntityInsertionAdapter<LocalOnlyMetadataEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: a row with the same localID is overwritten in full.
        return "INSERT OR REPLACE INTO `local_only_metadata` (`localID`,`category`,`updatedAt`,`payloadJson`,`encryptedFileRelativePath`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LocalOnlyMetadataEntity entity) {
        // Positions 1 to 5 must follow the column list in createQuery. The first four are bound as
        // non-null strings.
        statement.bindString(1, entity.getLocalID());
        statement.bindString(2, entity.getCategory());
        statement.bindString(3, entity.getUpdatedAt());
        statement.bindString(4, entity.getPayloadJson());
        // A missing relative path is stored as SQL NULL rather than as some placeholder string,
        // and the read methods turn NULL back into null.
        if (entity.getEncryptedFileRelativePath() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getEncryptedFileRelativePath());
        }
      }
    };
    this.__insertionAdapterOfFamilyGrantCacheEntity = new EntityInsertionAdapter<FamilyGrantCacheEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE applies here too: a grant that clashes with an existing key replaces the
        // stored row whole, so a grant written with a null sharedCalendarJson wipes any calendar
        // stored before.
        return "INSERT OR REPLACE INTO `family_grant_cache` (`grantID`,`ownerUID`,`recipientUID`,`recipientDisplayName`,`status`,`updatedAt`,`sharedCalendarJson`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final FamilyGrantCacheEntity entity) {
        statement.bindString(1, entity.getGrantID());
        statement.bindString(2, entity.getOwnerUID());
        statement.bindString(3, entity.getRecipientUID());
        statement.bindString(4, entity.getRecipientDisplayName());
        statement.bindString(5, entity.getStatus());
        statement.bindString(6, entity.getUpdatedAt());
        // sharedCalendarJson is the only column of a grant that may be absent, and it is written
        // as NULL when it is.
        if (entity.getSharedCalendarJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSharedCalendarJson());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Deleting a localID that has no row changes nothing and raises no error, so delete can be
        // called again for the same ID.
        final String _query = "DELETE FROM local_only_metadata WHERE localID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteCategory = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Removes every row whose category equals the argument in one statement and leaves rows of
        // other categories untouched.
        final String _query = "DELETE FROM local_only_metadata WHERE category = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearFamilyGrants = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // With no WHERE clause, every cached grant is removed whatever its owner or status.
        final String _query = "DELETE FROM family_grant_cache";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final LocalOnlyMetadataEntity value,
      final Continuation<? super Unit> $completion) {
    // The true flag makes Room run the callable on its transaction dispatcher, and the callable
    // then opens its own transaction on __db.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the finally
        // block rolls the row back instead of committing it.
        __db.beginTransaction();
        try {
          __insertionAdapterOfLocalOnlyMetadataEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertFamilyGrant(final FamilyGrantCacheEntity value,
      final Continuation<? super Unit> $completion) {
    // This follows the same pattern as upsert, but for the grant adapter. A failed insert leaves
    // the table as it was.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfFamilyGrantCacheEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final String localID,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired and bound before the transaction starts. It is released in the
        // outer finally so it goes back to the shared statement even when the delete or the
        // transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, localID);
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
          __preparedStmtOfDelete.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteCategory(final String category,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // This works the same way as delete, with the category as the only bound argument.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCategory.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, category);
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
          __preparedStmtOfDeleteCategory.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object clearFamilyGrants(
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // No argument is bound; the acquired statement runs exactly as compiled.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearFamilyGrants.acquire();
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
          __preparedStmtOfClearFamilyGrants.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object metadata(final String localID,
      final Continuation<? super LocalOnlyMetadataEntity> $completion) {
    // localID is the value the upsert conflict replaces on, so one row at most is expected, and
    // moveToFirst below reads only the first.
    final String _sql = "SELECT * FROM local_only_metadata WHERE localID = ?";
    // Taken from Room's query pool with one argument slot and released in the finally block after
    // the cursor closes, so each call of metadata uses it once.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, localID);
    // Lets cancelling the calling coroutine abort the query while it runs.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LocalOnlyMetadataEntity>() {
      @Override
      @Nullable
      public LocalOnlyMetadataEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws at once if SELECT * no longer returns an expected column,
          // so a mismatched schema fails here and not with a wrong value later.
          final int _cursorIndexOfLocalID = CursorUtil.getColumnIndexOrThrow(_cursor, "localID");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfEncryptedFileRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedFileRelativePath");
          final LocalOnlyMetadataEntity _result;
          // When no row matches, _result stays null and the caller gets a null entity rather than
          // an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpLocalID;
            _tmpLocalID = _cursor.getString(_cursorIndexOfLocalID);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final String _tmpEncryptedFileRelativePath;
            // A NULL path column is checked with isNull first so that an absent path stays null.
            if (_cursor.isNull(_cursorIndexOfEncryptedFileRelativePath)) {
              _tmpEncryptedFileRelativePath = null;
            } else {
              _tmpEncryptedFileRelativePath = _cursor.getString(_cursorIndexOfEncryptedFileRelativePath);
            }
            _result = new LocalOnlyMetadataEntity(_tmpLocalID,_tmpCategory,_tmpUpdatedAt,_tmpPayloadJson,_tmpEncryptedFileRelativePath);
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
  public Object categorySnapshot(final String category,
      final Continuation<? super List<LocalOnlyMetadataEntity>> $completion) {
    // ORDER BY localID gives the list a stable order from one call to the next, which plain SELECT
    // does not promise.
    final String _sql = "SELECT * FROM local_only_metadata WHERE category = ? ORDER BY localID";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, category);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LocalOnlyMetadataEntity>>() {
      @Override
      @NonNull
      public List<LocalOnlyMetadataEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalID = CursorUtil.getColumnIndexOrThrow(_cursor, "localID");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfEncryptedFileRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedFileRelativePath");
          // getCount only sizes the list up front. A category with no rows yields an empty list,
          // never null.
          final List<LocalOnlyMetadataEntity> _result = new ArrayList<LocalOnlyMetadataEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalOnlyMetadataEntity _item;
            final String _tmpLocalID;
            _tmpLocalID = _cursor.getString(_cursorIndexOfLocalID);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final String _tmpEncryptedFileRelativePath;
            if (_cursor.isNull(_cursorIndexOfEncryptedFileRelativePath)) {
              _tmpEncryptedFileRelativePath = null;
            } else {
              _tmpEncryptedFileRelativePath = _cursor.getString(_cursorIndexOfEncryptedFileRelativePath);
            }
            _item = new LocalOnlyMetadataEntity(_tmpLocalID,_tmpCategory,_tmpUpdatedAt,_tmpPayloadJson,_tmpEncryptedFileRelativePath);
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
  public Flow<List<LocalOnlyMetadataEntity>> observeCategory(final String category) {
    // The Flow runs the query again on any change to local_only_metadata, whatever the category.
    final String _sql = "SELECT * FROM local_only_metadata WHERE category = ? ORDER BY localID";
    // Unlike the one-shot reads, this query is bound once here and reused by every run of the
    // Flow, so its argument cannot change after the Flow is created.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, category);
    // The table array is what Room watches. Each reported change calls call again, which runs the
    // same bound _statement.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"local_only_metadata"}, new Callable<List<LocalOnlyMetadataEntity>>() {
      @Override
      @NonNull
      public List<LocalOnlyMetadataEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfLocalID = CursorUtil.getColumnIndexOrThrow(_cursor, "localID");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final int _cursorIndexOfEncryptedFileRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "encryptedFileRelativePath");
          final List<LocalOnlyMetadataEntity> _result = new ArrayList<LocalOnlyMetadataEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalOnlyMetadataEntity _item;
            final String _tmpLocalID;
            _tmpLocalID = _cursor.getString(_cursorIndexOfLocalID);
            final String _tmpCategory;
            _tmpCategory = _cursor.getString(_cursorIndexOfCategory);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpPayloadJson;
            _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            final String _tmpEncryptedFileRelativePath;
            if (_cursor.isNull(_cursorIndexOfEncryptedFileRelativePath)) {
              _tmpEncryptedFileRelativePath = null;
            } else {
              _tmpEncryptedFileRelativePath = _cursor.getString(_cursorIndexOfEncryptedFileRelativePath);
            }
            _item = new LocalOnlyMetadataEntity(_tmpLocalID,_tmpCategory,_tmpUpdatedAt,_tmpPayloadJson,_tmpEncryptedFileRelativePath);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run. The query has to stay bound for the next
          // time the Flow runs it.
          _cursor.close();
        }
      }

      // The pooled query goes back only when this callable is finalized by the garbage collector,
      // because the Flow may run it again at any time before that.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<FamilyGrantCacheEntity>> observeFamilyGrants() {
    // With no ORDER BY, grants come out in whatever order SQLite returns them, and that order can
    // differ between emissions.
    final String _sql = "SELECT * FROM family_grant_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Any write to family_grant_cache, including clearFamilyGrants, triggers a new emission. After
    // a clear, that emission is an empty list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"family_grant_cache"}, new Callable<List<FamilyGrantCacheEntity>>() {
      @Override
      @NonNull
      public List<FamilyGrantCacheEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfGrantID = CursorUtil.getColumnIndexOrThrow(_cursor, "grantID");
          final int _cursorIndexOfOwnerUID = CursorUtil.getColumnIndexOrThrow(_cursor, "ownerUID");
          final int _cursorIndexOfRecipientUID = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientUID");
          final int _cursorIndexOfRecipientDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "recipientDisplayName");
          final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfSharedCalendarJson = CursorUtil.getColumnIndexOrThrow(_cursor, "sharedCalendarJson");
          final List<FamilyGrantCacheEntity> _result = new ArrayList<FamilyGrantCacheEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final FamilyGrantCacheEntity _item;
            final String _tmpGrantID;
            _tmpGrantID = _cursor.getString(_cursorIndexOfGrantID);
            final String _tmpOwnerUID;
            _tmpOwnerUID = _cursor.getString(_cursorIndexOfOwnerUID);
            final String _tmpRecipientUID;
            _tmpRecipientUID = _cursor.getString(_cursorIndexOfRecipientUID);
            final String _tmpRecipientDisplayName;
            _tmpRecipientDisplayName = _cursor.getString(_cursorIndexOfRecipientDisplayName);
            final String _tmpStatus;
            _tmpStatus = _cursor.getString(_cursorIndexOfStatus);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final String _tmpSharedCalendarJson;
            // sharedCalendarJson is the only nullable grant column, so it is the only one checked
            // with isNull before reading.
            if (_cursor.isNull(_cursorIndexOfSharedCalendarJson)) {
              _tmpSharedCalendarJson = null;
            } else {
              _tmpSharedCalendarJson = _cursor.getString(_cursorIndexOfSharedCalendarJson);
            }
            _item = new FamilyGrantCacheEntity(_tmpGrantID,_tmpOwnerUID,_tmpRecipientUID,_tmpRecipientDisplayName,_tmpStatus,_tmpUpdatedAt,_tmpSharedCalendarJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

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

