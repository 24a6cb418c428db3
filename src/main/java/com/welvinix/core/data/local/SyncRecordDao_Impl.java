/*
 * Carries out each SyncRecordDao query against a Room database. Writes bind an entity's fields
 * into INSERT OR REPLACE statements, or run a DELETE, through adapters and statements built once
 * in the constructor. Reads map cursor columns back into entity objects. Suspend methods hand
 * their work to CoroutinesRoom.execute: writes run on the transactional path, and reads outside it
 * with a cancellation signal. Observing methods wrap the same cursor mapping in
 * CoroutinesRoom.createFlow, which runs it again after Room reports a change to the named table.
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
 * Room access to the read-model tables: profile, settings, calendar, logbook, calendar history
 * and roster provenance. Each write runs in its own transaction. Single-row reads return null
 * when nothing matches; list reads return an empty list; the Flow reads emit again whenever
 * their table changes.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SyncRecordDao_Impl implements SyncRecordDao {
  // The database that every statement, transaction and Flow in this class runs against. It is
  // supplied by the caller and set once.
  private final RoomDatabase __db;

  // One insertion adapter per entity type. Each adapter turns an entity into bound arguments for
  // its INSERT OR REPLACE statement and is reused by every call to the matching upsert method.
  private final EntityInsertionAdapter<ProfileEntity> __insertionAdapterOfProfileEntity;

  private final EntityInsertionAdapter<SettingsEntity> __insertionAdapterOfSettingsEntity;

  // The calendar and logbook adapters bind ten columns; the profile and settings adapters bind
  // eight.
  private final EntityInsertionAdapter<CalendarRecordEntity> __insertionAdapterOfCalendarRecordEntity;

  private final EntityInsertionAdapter<LogbookRecordEntity> __insertionAdapterOfLogbookRecordEntity;

  // The history adapter is the only one whose table has a Flow ordered by a timestamp rather than
  // by date and id.
  private final EntityInsertionAdapter<CalendarHistoryEntity> __insertionAdapterOfCalendarHistoryEntity;

  // Provenance rows go through the same REPLACE rule as the record tables, but no read in this
  // class returns them.
  private final EntityInsertionAdapter<RosterProvenanceEntity> __insertionAdapterOfRosterProvenanceEntity;

  // SharedSQLiteStatement compiles its SQL once and lends that statement out through acquire. Each
  // clear method must therefore release it after use, or later callers get a fresh statement each
  // time.
  private final SharedSQLiteStatement __preparedStmtOfClearProfile;

  private final SharedSQLiteStatement __preparedStmtOfClearSettings;

  private final SharedSQLiteStatement __preparedStmtOfClearCalendar;

  private final SharedSQLiteStatement __preparedStmtOfClearLogbook;

  // Builds each adapter and shared statement once, tied to __db. The methods below only use them
  // and never replace them.
  public SyncRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProfileEntity = new EntityInsertionAdapter<ProfileEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE: profile_records keeps one row per recordID, and a newer copy overwrites every
        // column.
        return "INSERT OR REPLACE INTO `profile_records` (`recordID`,`entityType`,`revision`,`updatedAt`,`tombstone`,`deletedAt`,`contentHash`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?)";
      }

      // Binds in the order of the column list in createQuery: index 1 is recordID and index 8 is
      // payloadJson. Adding a column means changing the SQL text and this method together.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ProfileEntity entity) {
        statement.bindString(1, entity.getRecordID());
        statement.bindString(2, entity.getEntityType());
        // revision is bound as an integer, so it is stored as a number rather than as text.
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getUpdatedAt());
        // SQLite has no boolean type, so tombstone is stored as 1 for true and 0 for false. The
        // readers below turn any nonzero value back into true.
        final int _tmpTombstone = entity.getTombstone() ? 1 : 0;
        statement.bindLong(5, _tmpTombstone);
        // deletedAt is nullable in the entity and goes in as SQL NULL when it is unset, rather
        // than as an empty string.
        if (entity.getDeletedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDeletedAt());
        }
        // contentHash is bound with no null check, so the entity must always carry a value.
        statement.bindString(7, entity.getContentHash());
        // payloadJson may be absent, for example on a tombstone row, and is then stored as NULL.
        if (entity.getPayloadJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayloadJson());
        }
      }
    };
    // The same eight columns and binding order as the profile adapter, aimed at settings_records.
    this.__insertionAdapterOfSettingsEntity = new EntityInsertionAdapter<SettingsEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `settings_records` (`recordID`,`entityType`,`revision`,`updatedAt`,`tombstone`,`deletedAt`,`contentHash`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final SettingsEntity entity) {
        statement.bindString(1, entity.getRecordID());
        statement.bindString(2, entity.getEntityType());
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getUpdatedAt());
        // tombstone follows the same 1-or-0 encoding as in profile_records, so the readers treat
        // both tables alike.
        final int _tmpTombstone = entity.getTombstone() ? 1 : 0;
        statement.bindLong(5, _tmpTombstone);
        if (entity.getDeletedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDeletedAt());
        }
        statement.bindString(7, entity.getContentHash());
        if (entity.getPayloadJson() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getPayloadJson());
        }
      }
    };
    this.__insertionAdapterOfCalendarRecordEntity = new EntityInsertionAdapter<CalendarRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // A tombstone is written the same way as a live record, so the row stays with its flag set.
        return "INSERT OR REPLACE INTO `calendar_records` (`recordID`,`entityType`,`revision`,`updatedAt`,`tombstone`,`deletedAt`,`contentHash`,`provenanceID`,`operationalDate`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      // Ten placeholders: the eight shared columns keep indexes 1 to 7, provenanceID takes index
      // 8, operationalDate takes 9, and payloadJson moves to 10.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CalendarRecordEntity entity) {
        statement.bindString(1, entity.getRecordID());
        statement.bindString(2, entity.getEntityType());
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getUpdatedAt());
        final int _tmpTombstone = entity.getTombstone() ? 1 : 0;
        statement.bindLong(5, _tmpTombstone);
        if (entity.getDeletedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDeletedAt());
        }
        statement.bindString(7, entity.getContentHash());
        // A record with no provenance stores NULL here, which keeps it out of
        // activeCalendarRecordIDsForProvenance.
        if (entity.getProvenanceID() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getProvenanceID());
        }
        // operationalDate is stored as text. The ordered reads compare it as a string, and rows
        // with NULL come before every dated row.
        if (entity.getOperationalDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getOperationalDate());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPayloadJson());
        }
      }
    };
    // The same ten columns in the same order as the calendar adapter, written to logbook_records
    // instead.
    this.__insertionAdapterOfLogbookRecordEntity = new EntityInsertionAdapter<LogbookRecordEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `logbook_records` (`recordID`,`entityType`,`revision`,`updatedAt`,`tombstone`,`deletedAt`,`contentHash`,`provenanceID`,`operationalDate`,`payloadJson`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final LogbookRecordEntity entity) {
        statement.bindString(1, entity.getRecordID());
        statement.bindString(2, entity.getEntityType());
        statement.bindLong(3, entity.getRevision());
        statement.bindString(4, entity.getUpdatedAt());
        final int _tmpTombstone = entity.getTombstone() ? 1 : 0;
        statement.bindLong(5, _tmpTombstone);
        if (entity.getDeletedAt() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getDeletedAt());
        }
        statement.bindString(7, entity.getContentHash());
        // As in calendar_records, a NULL provenanceID keeps this row out of any lookup by
        // provenance.
        if (entity.getProvenanceID() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getProvenanceID());
        }
        if (entity.getOperationalDate() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getOperationalDate());
        }
        if (entity.getPayloadJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getPayloadJson());
        }
      }
    };
    // calendar_history has its own six-column layout with no revision, tombstone or content hash.
    this.__insertionAdapterOfCalendarHistoryEntity = new EntityInsertionAdapter<CalendarHistoryEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `calendar_history` (`historyID`,`provenanceID`,`kind`,`title`,`createdAt`,`summaryJson`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final CalendarHistoryEntity entity) {
        // historyID is the first column and is always bound, so each entry must carry an id.
        statement.bindString(1, entity.getHistoryID());
        // provenanceID is the only nullable history column. An entry with no import behind it
        // stores NULL.
        if (entity.getProvenanceID() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getProvenanceID());
        }
        statement.bindString(3, entity.getKind());
        statement.bindString(4, entity.getTitle());
        // createdAt is stored as text, and observeCalendarHistory sorts on that text.
        statement.bindString(5, entity.getCreatedAt());
        statement.bindString(6, entity.getSummaryJson());
      }
    };
    // Provenance rows carry fifteen columns. Only documentIssuedAt may be NULL; every other value
    // is bound directly.
    this.__insertionAdapterOfRosterProvenanceEntity = new EntityInsertionAdapter<RosterProvenanceEntity>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // fileSHA256 is unique, so importing the same file bytes again replaces the earlier row.
        return "INSERT OR REPLACE INTO `roster_provenance` (`provenanceID`,`ownerUID`,`sourceDocumentID`,`sourceFileName`,`fileSHA256`,`idempotencyKey`,`parserVersion`,`sourceOrder`,`importedAt`,`documentIssuedAt`,`coverageStart`,`coverageEnd`,`authorityKind`,`authoritativeDatesJson`,`allowsImplicitDeletion`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final RosterProvenanceEntity entity) {
        // Binding order follows the column list in createQuery, from provenanceID at index 1 to
        // allowsImplicitDeletion at index 15.
        statement.bindString(1, entity.getProvenanceID());
        statement.bindString(2, entity.getOwnerUID());
        statement.bindString(3, entity.getSourceDocumentID());
        statement.bindString(4, entity.getSourceFileName());
        statement.bindString(5, entity.getFileSHA256());
        statement.bindString(6, entity.getIdempotencyKey());
        statement.bindString(7, entity.getParserVersion());
        // sourceOrder is bound as an integer, so SQLite stores it as a number, unlike the text
        // timestamps beside it.
        statement.bindLong(8, entity.getSourceOrder());
        statement.bindString(9, entity.getImportedAt());
        // documentIssuedAt is the one optional provenance field and becomes SQL NULL when unset.
        if (entity.getDocumentIssuedAt() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getDocumentIssuedAt());
        }
        // coverageStart and coverageEnd are required strings and are bound without null checks.
        statement.bindString(11, entity.getCoverageStart());
        statement.bindString(12, entity.getCoverageEnd());
        statement.bindString(13, entity.getAuthorityKind());
        statement.bindString(14, entity.getAuthoritativeDatesJson());
        // allowsImplicitDeletion uses the same 1-or-0 encoding as tombstone.
        final int _tmpAllowsImplicitDeletion = entity.getAllowsImplicitDeletion() ? 1 : 0;
        statement.bindLong(15, _tmpAllowsImplicitDeletion);
      }
    };
    // A table-wide DELETE with no parameters, so the statement that acquire returns needs no
    // binding before it runs.
    this.__preparedStmtOfClearProfile = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM profile_records";
        return _query;
      }
    };
    // The same pattern for settings_records: one shared DELETE with no WHERE clause.
    this.__preparedStmtOfClearSettings = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM settings_records";
        return _query;
      }
    };
    // Has no WHERE clause, so tombstones are removed along with live rows.
    this.__preparedStmtOfClearCalendar = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM calendar_records";
        return _query;
      }
    };
    // Empties logbook_records entirely, tombstones included, just like the calendar statement.
    this.__preparedStmtOfClearLogbook = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "DELETE FROM logbook_records";
        return _query;
      }
    };
  }

  // Passes true as the transaction flag, so CoroutinesRoom runs the Callable on Room's transaction
  // path. The caller suspends until the insert has committed or thrown.
  @Override
  public Object upsertProfile(final ProfileEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // beginTransaction comes before the insert and endTransaction sits in finally. If the
        // insert throws, setTransactionSuccessful is skipped and endTransaction rolls the write
        // back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfProfileEntity.insert(value);
          // Only reaching this line marks the transaction for commit; endTransaction then makes
          // the write visible to readers and observers.
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The same transaction pattern as upsertProfile, writing to settings_records.
  @Override
  public Object upsertSettings(final SettingsEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Once this commits, observeSettings collectors receive a fresh value, because the write
          // touches settings_records.
          __insertionAdapterOfSettingsEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Any observeActiveCalendar Flow runs its query again after this commits, because
  // calendar_records is the table it watches.
  @Override
  public Object upsertCalendar(final CalendarRecordEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Writing a row with tombstone true leaves it in calendar_records. For example,
          // upserting record r2 as a tombstone drops r2 from the next observeActiveCalendar list
          // but keeps it in calendarRecords.
          __insertionAdapterOfCalendarRecordEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // The same transaction pattern for logbook_records, which wakes observeActiveLogbook collectors
  // after it commits.
  @Override
  public Object upsertLogbook(final LogbookRecordEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfLogbookRecordEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts into calendar_history, which makes observeCalendarHistory emit again once the
  // transaction commits.
  @Override
  public Object addHistory(final CalendarHistoryEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfCalendarHistoryEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // This class has no query on roster_provenance; this insert is its only use of the table.
  @Override
  public Object upsertProvenance(final RosterProvenanceEntity value,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // A clash on a unique column replaces the earlier provenance row rather than failing the
          // write.
          __insertionAdapterOfRosterProvenanceEntity.insert(value);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Acquires the shared DELETE, runs it inside a transaction and hands it back to the shared slot.
  @Override
  public Object clearProfile(
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // acquire comes before beginTransaction and release sits in the outer finally, so the
        // statement is returned even when the delete or the transaction fails.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearProfile.acquire();
        try {
          __db.beginTransaction();
          try {
            // executeUpdateDelete returns the number of rows removed, which this method discards.
            // Clearing an empty table is not an error and returns normally.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearProfile.release(_stmt);
        }
      }
    }, $completion);
  }

  // The same acquire, transaction and release sequence as clearProfile, for settings_records.
  @Override
  public Object clearSettings(
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearSettings.acquire();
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
          __preparedStmtOfClearSettings.release(_stmt);
        }
      }
    }, $completion);
  }

  // The same sequence as clearProfile. Every calendar row goes, including tombstones that other
  // reads would still have returned.
  @Override
  public Object clearCalendar(
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearCalendar.acquire();
        try {
          __db.beginTransaction();
          try {
            // After this commits, observeActiveCalendar emits an empty list and calendarRecords
            // returns an empty list.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfClearCalendar.release(_stmt);
        }
      }
    }, $completion);
  }

  // The same sequence as clearCalendar, applied to logbook_records.
  @Override
  public Object clearLogbook(
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearLogbook.acquire();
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
          __preparedStmtOfClearLogbook.release(_stmt);
        }
      }
    }, $completion);
  }

  // Runs outside a transaction, since the flag is false. CoroutinesRoom.execute is given a
  // cancellation signal tied to the calling coroutine.
  @Override
  public Object profile(
      final Continuation<? super ProfileEntity> $completion) {
    // profile_records holds a single row, so LIMIT 1 returns it, or null before the first write.
    final String _sql = "SELECT * FROM profile_records LIMIT 1";
    // Takes zero bind arguments. The statement comes from a shared pool and is released in the
    // finally below after this single run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ProfileEntity>() {
      @Override
      @Nullable
      public ProfileEntity call() throws Exception {
        // Column indexes are looked up by name once, before any row is read. getColumnIndexOrThrow
        // throws if the table lacks one of the columns.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final ProfileEntity _result;
          // Only the first row is mapped. When moveToFirst returns false, the else branch leaves
          // the result null.
          if (_cursor.moveToFirst()) {
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            // Any nonzero stored value reads as true, so both 1 and 2 count as a tombstone; only 0
            // reads as false.
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
            // isNull is checked first so that a NULL column becomes a Kotlin null, rather than
            // whatever getString would return for it.
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            // The constructor arguments are positional and follow the same order as the insert's
            // column list.
            _result = new ProfileEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and the pooled statement are both freed whether the mapping succeeds or
          // throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<ProfileEntity> observeProfile() {
    // The Flow runs the query again whenever profile_records changes.
    final String _sql = "SELECT * FROM profile_records LIMIT 1";
    // The statement is acquired once for the life of the Flow and reused on every run, so it
    // cannot be released after a single query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watching profile_records means that upsertProfile and clearProfile both trigger a fresh
    // emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"profile_records"}, new Callable<ProfileEntity>() {
      @Override
      @Nullable
      public ProfileEntity call() throws Exception {
        // Each run opens a new cursor. Only the cursor is closed in finally, because the statement
        // must survive for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final ProfileEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _result = new ProfileEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the statement to the pool only when the Callable is garbage-collected, after
        // nothing holds the Flow any longer.
        _statement.release();
      }
    });
  }

  // The same one-shot read as profile(), against settings_records.
  @Override
  public Object settings(
      final Continuation<? super SettingsEntity> $completion) {
    final String _sql = "SELECT * FROM settings_records LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<SettingsEntity>() {
      @Override
      @Nullable
      public SettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final SettingsEntity _result;
          // An empty table sends control to the else branch and the method returns null.
          if (_cursor.moveToFirst()) {
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _result = new SettingsEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpPayloadJson);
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

  // The same observer as observeProfile, watching settings_records.
  @Override
  public Flow<SettingsEntity> observeSettings() {
    final String _sql = "SELECT * FROM settings_records LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // upsertSettings and clearSettings both touch this table and so trigger a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"settings_records"}, new Callable<SettingsEntity>() {
      @Override
      @Nullable
      public SettingsEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final SettingsEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _result = new SettingsEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement lives as long as the Flow's Callable, as in observeProfile.
        _statement.release();
      }
    });
  }

  @Override
  public Object calendarRecords(
      final Continuation<? super List<CalendarRecordEntity>> $completion) {
    // Tombstones are included. Rows without an operationalDate sort first, since SQLite orders NULL
    // lowest.
    final String _sql = "SELECT * FROM calendar_records ORDER BY operationalDate, recordID";
    // Ties on operationalDate are broken by recordID. For example, rows (date b, id x), (NULL, id
    // y) and (date b, id a) come back as y, a, x.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CalendarRecordEntity>>() {
      @Override
      @NonNull
      public List<CalendarRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfOperationalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "operationalDate");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          // Pre-sizes the list to the row count. Rows are added in cursor order, so the list keeps
          // the ORDER BY.
          final List<CalendarRecordEntity> _result = new ArrayList<CalendarRecordEntity>(_cursor.getCount());
          // The cursor starts before the first row, so each moveToNext maps exactly one row. An
          // empty table skips the loop entirely.
          while (_cursor.moveToNext()) {
            final CalendarRecordEntity _item;
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
            if (_cursor.isNull(_cursorIndexOfDeletedAt)) {
              _tmpDeletedAt = null;
            } else {
              _tmpDeletedAt = _cursor.getString(_cursorIndexOfDeletedAt);
            }
            final String _tmpContentHash;
            _tmpContentHash = _cursor.getString(_cursorIndexOfContentHash);
            final String _tmpProvenanceID;
            // provenanceID, operationalDate and payloadJson are nullable here, as in the adapter,
            // so each is checked with isNull first.
            if (_cursor.isNull(_cursorIndexOfProvenanceID)) {
              _tmpProvenanceID = null;
            } else {
              _tmpProvenanceID = _cursor.getString(_cursorIndexOfProvenanceID);
            }
            final String _tmpOperationalDate;
            if (_cursor.isNull(_cursorIndexOfOperationalDate)) {
              _tmpOperationalDate = null;
            } else {
              _tmpOperationalDate = _cursor.getString(_cursorIndexOfOperationalDate);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            // Positional arguments in the same ten-column order that the calendar insert binds.
            _item = new CalendarRecordEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpOperationalDate,_tmpPayloadJson);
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

  // Takes one bound parameter: recordID fills the single ? at index 1.
  @Override
  public Object calendarRecord(final String recordID,
      final Continuation<? super CalendarRecordEntity> $completion) {
    final String _sql = "SELECT * FROM calendar_records WHERE recordID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // bindString is called with no null check; the Kotlin signature makes recordID non-null.
    _statement.bindString(_argIndex, recordID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CalendarRecordEntity>() {
      @Override
      @Nullable
      public CalendarRecordEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfOperationalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "operationalDate");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final CalendarRecordEntity _result;
          // Only the first matching row is mapped. A tombstoned row comes back just like a live
          // one, so the caller must check its tombstone flag.
          if (_cursor.moveToFirst()) {
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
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
            final String _tmpOperationalDate;
            if (_cursor.isNull(_cursorIndexOfOperationalDate)) {
              _tmpOperationalDate = null;
            } else {
              _tmpOperationalDate = _cursor.getString(_cursorIndexOfOperationalDate);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _result = new CalendarRecordEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpOperationalDate,_tmpPayloadJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Released after this one run, because a suspend read never runs the statement again.
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<CalendarRecordEntity>> observeActiveCalendar() {
    // Only live rows: tombstone is stored as 0 or 1.
    final String _sql = "SELECT * FROM calendar_records WHERE tombstone = 0 ORDER BY operationalDate, recordID";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Emits a fresh sorted list of live rows after each commit that touches calendar_records,
    // including a tombstone write that drops a row from the list.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"calendar_records"}, new Callable<List<CalendarRecordEntity>>() {
      @Override
      @NonNull
      public List<CalendarRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfOperationalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "operationalDate");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          // Every run builds a new list, so an earlier emission is never changed by a later one.
          final List<CalendarRecordEntity> _result = new ArrayList<CalendarRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CalendarRecordEntity _item;
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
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
            final String _tmpOperationalDate;
            if (_cursor.isNull(_cursorIndexOfOperationalDate)) {
              _tmpOperationalDate = null;
            } else {
              _tmpOperationalDate = _cursor.getString(_cursorIndexOfOperationalDate);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _item = new CalendarRecordEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpOperationalDate,_tmpPayloadJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released only on garbage collection of the Callable, as in observeProfile.
        _statement.release();
      }
    });
  }

  // Returns ids only. With no ORDER BY in the SQL, their order is whatever SQLite yields.
  @Override
  public Object activeCalendarRecordIDsForProvenance(final String provenanceID,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT recordID FROM calendar_records WHERE provenanceID = ? AND tombstone = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binding a string means no row with a NULL provenanceID can match, so records without
    // provenance are never returned here.
    _statement.bindString(_argIndex, provenanceID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Reads column 0 because recordID is the only selected column, so no index lookup by
            // name is needed.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          // An unknown provenance, or one whose rows are all tombstones, gives an empty list
          // rather than null.
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // The same ordering as calendarRecords: NULL dates come first, ties are broken by recordID, and
  // tombstones are included.
  @Override
  public Object logbookRecords(
      final Continuation<? super List<LogbookRecordEntity>> $completion) {
    final String _sql = "SELECT * FROM logbook_records ORDER BY operationalDate, recordID";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<LogbookRecordEntity>>() {
      @Override
      @NonNull
      public List<LogbookRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfOperationalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "operationalDate");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          // Sized from getCount and filled in cursor order, as in calendarRecords.
          final List<LogbookRecordEntity> _result = new ArrayList<LogbookRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogbookRecordEntity _item;
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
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
            final String _tmpOperationalDate;
            if (_cursor.isNull(_cursorIndexOfOperationalDate)) {
              _tmpOperationalDate = null;
            } else {
              _tmpOperationalDate = _cursor.getString(_cursorIndexOfOperationalDate);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            // Positional arguments in the same ten-column order that the logbook insert binds.
            _item = new LogbookRecordEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpOperationalDate,_tmpPayloadJson);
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

  // A lookup by id that returns tombstoned rows too, mirroring calendarRecord.
  @Override
  public Object logbookRecord(final String recordID,
      final Continuation<? super LogbookRecordEntity> $completion) {
    final String _sql = "SELECT * FROM logbook_records WHERE recordID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, recordID);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<LogbookRecordEntity>() {
      @Override
      @Nullable
      public LogbookRecordEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfOperationalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "operationalDate");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final LogbookRecordEntity _result;
          // If several rows matched, only the first would be mapped. With none, the result stays
          // null.
          if (_cursor.moveToFirst()) {
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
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
            final String _tmpOperationalDate;
            if (_cursor.isNull(_cursorIndexOfOperationalDate)) {
              _tmpOperationalDate = null;
            } else {
              _tmpOperationalDate = _cursor.getString(_cursorIndexOfOperationalDate);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _result = new LogbookRecordEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpOperationalDate,_tmpPayloadJson);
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

  // Live logbook rows only, in date-then-id order, re-emitted after each commit to
  // logbook_records.
  @Override
  public Flow<List<LogbookRecordEntity>> observeActiveLogbook() {
    final String _sql = "SELECT * FROM logbook_records WHERE tombstone = 0 ORDER BY operationalDate, recordID";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only logbook_records is watched, so calendar writes never wake this Flow.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"logbook_records"}, new Callable<List<LogbookRecordEntity>>() {
      @Override
      @NonNull
      public List<LogbookRecordEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfRecordID = CursorUtil.getColumnIndexOrThrow(_cursor, "recordID");
          final int _cursorIndexOfEntityType = CursorUtil.getColumnIndexOrThrow(_cursor, "entityType");
          final int _cursorIndexOfRevision = CursorUtil.getColumnIndexOrThrow(_cursor, "revision");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTombstone = CursorUtil.getColumnIndexOrThrow(_cursor, "tombstone");
          final int _cursorIndexOfDeletedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "deletedAt");
          final int _cursorIndexOfContentHash = CursorUtil.getColumnIndexOrThrow(_cursor, "contentHash");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfOperationalDate = CursorUtil.getColumnIndexOrThrow(_cursor, "operationalDate");
          final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payloadJson");
          final List<LogbookRecordEntity> _result = new ArrayList<LogbookRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LogbookRecordEntity _item;
            final String _tmpRecordID;
            _tmpRecordID = _cursor.getString(_cursorIndexOfRecordID);
            final String _tmpEntityType;
            _tmpEntityType = _cursor.getString(_cursorIndexOfEntityType);
            final long _tmpRevision;
            _tmpRevision = _cursor.getLong(_cursorIndexOfRevision);
            final String _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getString(_cursorIndexOfUpdatedAt);
            final boolean _tmpTombstone;
            _tmpTombstone = _cursor.getInt(_cursorIndexOfTombstone) != 0;
            final String _tmpDeletedAt;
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
            final String _tmpOperationalDate;
            if (_cursor.isNull(_cursorIndexOfOperationalDate)) {
              _tmpOperationalDate = null;
            } else {
              _tmpOperationalDate = _cursor.getString(_cursorIndexOfOperationalDate);
            }
            final String _tmpPayloadJson;
            if (_cursor.isNull(_cursorIndexOfPayloadJson)) {
              _tmpPayloadJson = null;
            } else {
              _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
            }
            _item = new LogbookRecordEntity(_tmpRecordID,_tmpEntityType,_tmpRevision,_tmpUpdatedAt,_tmpTombstone,_tmpDeletedAt,_tmpContentHash,_tmpProvenanceID,_tmpOperationalDate,_tmpPayloadJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released on garbage collection, as in the other observing methods.
        _statement.release();
      }
    });
  }

  @Override
  public Flow<List<CalendarHistoryEntity>> observeCalendarHistory() {
    // createdAt is text, so newest first holds only while every value uses the same ISO format.
    final String _sql = "SELECT * FROM calendar_history ORDER BY createdAt DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // addHistory is the only write in this class to calendar_history, so each history insert
    // triggers a new emission.
    return CoroutinesRoom.createFlow(__db, false, new String[] {"calendar_history"}, new Callable<List<CalendarHistoryEntity>>() {
      @Override
      @NonNull
      public List<CalendarHistoryEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfHistoryID = CursorUtil.getColumnIndexOrThrow(_cursor, "historyID");
          final int _cursorIndexOfProvenanceID = CursorUtil.getColumnIndexOrThrow(_cursor, "provenanceID");
          final int _cursorIndexOfKind = CursorUtil.getColumnIndexOrThrow(_cursor, "kind");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfSummaryJson = CursorUtil.getColumnIndexOrThrow(_cursor, "summaryJson");
          // The list follows the descending createdAt order of the cursor, with the greatest
          // string first.
          final List<CalendarHistoryEntity> _result = new ArrayList<CalendarHistoryEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CalendarHistoryEntity _item;
            final String _tmpHistoryID;
            _tmpHistoryID = _cursor.getString(_cursorIndexOfHistoryID);
            final String _tmpProvenanceID;
            // provenanceID is checked with isNull because it is the only nullable history column;
            // the other five are read directly.
            if (_cursor.isNull(_cursorIndexOfProvenanceID)) {
              _tmpProvenanceID = null;
            } else {
              _tmpProvenanceID = _cursor.getString(_cursorIndexOfProvenanceID);
            }
            final String _tmpKind;
            _tmpKind = _cursor.getString(_cursorIndexOfKind);
            final String _tmpTitle;
            _tmpTitle = _cursor.getString(_cursorIndexOfTitle);
            final String _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            final String _tmpSummaryJson;
            _tmpSummaryJson = _cursor.getString(_cursorIndexOfSummaryJson);
            // Positional arguments in the same six-column order that the history insert binds.
            _item = new CalendarHistoryEntity(_tmpHistoryID,_tmpProvenanceID,_tmpKind,_tmpTitle,_tmpCreatedAt,_tmpSummaryJson);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is held for the life of the Flow and freed here, as in the other
        // observers.
        _statement.release();
      }
    });
  }

  // Collections.emptyList is immutable and shared, so callers must not try to add to the returned
  // list.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a string, long, int or boolean, so no type converters are registered.
    return Collections.emptyList();
  }
}

