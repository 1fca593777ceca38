/*
 * Implements TrackHeaderDao on a RoomDatabase for the `track_header` table. The constructor builds
 * the insert, update and delete statements once, and later calls share them. Each write runs in
 * its own transaction. Each read maps cursor rows to TrackHeader objects using column indexes
 * looked up by name. loadAllTrackHeaders returns LiveData that reruns its query whenever
 * `track_header` is invalidated; the other reads run at once on the calling thread, and like the
 * writes they first assert they are not inside a suspending transaction.
 */
package su.selralia.forestplaces.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings("unchecked")
public final class TrackHeaderDao_Impl implements TrackHeaderDao {
  /**
   * Database handle used by every adapter, statement and query below, both for transactions and
   * for cursor reads.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT for one TrackHeader; the OR ABORT clause makes a row that breaks a
   * table constraint fail the statement with an exception instead of replacing the existing row.
   */
  private final EntityInsertionAdapter<TrackHeader> __insertionAdapterOfTrackHeader;

  private final EntityDeletionOrUpdateAdapter<TrackHeader> __updateAdapterOfTrackHeader;

  private final SharedSQLiteStatement __preparedStmtOfDeleteTrackHeaderById;

  public TrackHeaderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTrackHeader = new EntityInsertionAdapter<TrackHeader>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `track_header` (`track_id`,`start_time`,`finish_time`,`length`,`name`,`locked`,`min_lat`,`max_lat`,`min_lng`,`max_lng`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackHeader value) {
        // Placeholder indexes 1 to 10 follow the column order of the INSERT text above, so
        // reordering either one without the other stores values in the wrong columns.
        stmt.bindLong(1, value.getTrackId());
        stmt.bindLong(2, value.getStartTime());
        stmt.bindLong(3, value.getFinishTime());
        stmt.bindLong(4, value.getLength());
        // Name is the only object-typed column, so null goes through bindNull; Android's
        // bindString rejects a null value with an exception.
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        // Locked is stored as an integer, which getTrackHeadersOlderThen compares against 0.
        stmt.bindLong(6, value.getLocked());
        stmt.bindDouble(7, value.getMinLat());
        stmt.bindDouble(8, value.getMaxLat());
        stmt.bindDouble(9, value.getMinLng());
        stmt.bindDouble(10, value.getMaxLng());
      }
    };
    // Update adapter: matches the row by track_id and overwrites all ten columns with the object's
    // values.
    this.__updateAdapterOfTrackHeader = new EntityDeletionOrUpdateAdapter<TrackHeader>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `track_header` SET `track_id` = ?,`start_time` = ?,`finish_time` = ?,`length` = ?,`name` = ?,`locked` = ?,`min_lat` = ?,`max_lat` = ?,`min_lng` = ?,`max_lng` = ? WHERE `track_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TrackHeader value) {
        // Placeholders 1 to 10 are the SET values, in the same order as the insert binding.
        stmt.bindLong(1, value.getTrackId());
        stmt.bindLong(2, value.getStartTime());
        stmt.bindLong(3, value.getFinishTime());
        stmt.bindLong(4, value.getLength());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        stmt.bindLong(6, value.getLocked());
        stmt.bindDouble(7, value.getMinLat());
        stmt.bindDouble(8, value.getMaxLat());
        stmt.bindDouble(9, value.getMinLng());
        stmt.bindDouble(10, value.getMaxLng());
        // Placeholder 11 is the WHERE key; it reuses the same track_id, so an update never moves a
        // row to another id, and an id with no row changes nothing.
        stmt.bindLong(11, value.getTrackId());
      }
    };
    // One compiled DELETE shared across calls; callers must acquire it, bind, run and release it.
    this.__preparedStmtOfDeleteTrackHeaderById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM track_header where track_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertTrackHeader(final TrackHeader trackHeader) {
    // Synchronous writes must not run inside a suspending transaction, so this check fails fast
    // before any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The transaction is only marked successful when insert returns; an abort skips
      // setTransactionSuccessful, so endTransaction rolls back.
      __insertionAdapterOfTrackHeader.insert(trackHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateTrackHeader(final TrackHeader trackHeader) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the object and runs the UPDATE; a missing row just affects zero rows, with no
      // exception.
      __updateAdapterOfTrackHeader.handle(trackHeader);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTrackHeaderById(final long trackId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before binding, and it is released in the finally block
    // only after endTransaction, so the next caller gets it back whether the delete succeeds or
    // throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTrackHeaderById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, trackId);
    __db.beginTransaction();
    try {
      // Deleting an id that has no row affects zero rows and still commits.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTrackHeaderById.release(_stmt);
    }
  }

  @Override
  public LiveData<List<TrackHeader>> loadAllTrackHeaders() {
    final String _sql = "SELECT * FROM track_header order by track_id desc";
    // No parameters, so the query is acquired with zero arguments; it is rebound and rerun from
    // the callable on every invalidation.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches only `track_header`; any committed change to that table reruns the
    // callable and emits a fresh list, and false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"track_header"}, false, new Callable<List<TrackHeader>>() {
      @Override
      public List<TrackHeader> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
          final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
          final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
          final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
          final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
          final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
          final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
          // The list is presized to the cursor's row count, so adding items does not grow it; an
          // empty table yields an empty list, not null.
          final List<TrackHeader> _result = new ArrayList<TrackHeader>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final long _tmpTrackId;
            _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final long _tmpFinishTime;
            _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
            final long _tmpLength;
            _tmpLength = _cursor.getLong(_cursorIndexOfLength);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final int _tmpLocked;
            _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
            final TrackHeader _item;
            // The constructor takes only the first six columns, so the four bounding-box values
            // are applied through setters afterwards.
            _item = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
            _item.setMinLat(_cursor.getDouble(_cursorIndexOfMinLat));
            _item.setMaxLat(_cursor.getDouble(_cursorIndexOfMaxLat));
            _item.setMinLng(_cursor.getDouble(_cursorIndexOfMinLng));
            _item.setMaxLng(_cursor.getDouble(_cursorIndexOfMaxLng));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is reused by every rerun of the callable, so it cannot be released after
      // one run; it is given back only when the callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public TrackHeader getTrackHeaderById(final long trackId) {
    final String _sql = "SELECT * FROM track_header where track_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound before the query runs; the statement has exactly one placeholder.
    _statement.bindLong(_argIndex, trackId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
      final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
      final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
      final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
      final TrackHeader _result;
      // Only the first row is read; if no row matches, the method returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final long _tmpTrackId;
        _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpFinishTime;
        _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpLocked;
        _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
        _result = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
        _result.setMinLat(_cursor.getDouble(_cursorIndexOfMinLat));
        _result.setMaxLat(_cursor.getDouble(_cursorIndexOfMaxLat));
        _result.setMinLng(_cursor.getDouble(_cursorIndexOfMinLng));
        _result.setMaxLng(_cursor.getDouble(_cursorIndexOfMaxLng));
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed first and then the query is returned to Room's pool; both happen even
      // if a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TrackHeader> getTrackHeadersOlderThen(final long time) {
    // Returns unlocked headers whose finish_time is strictly below the argument. For example, with
    // time 1000, a row finishing at 999 with locked 0 is returned, a row finishing at 1000 is not,
    // and a locked 1 row at 500 is not. There is no ORDER BY, so the row order is not fixed.
    final String _sql = "SELECT * FROM track_header where finish_time < ? and locked = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfTrackId = CursorUtil.getColumnIndexOrThrow(_cursor, "track_id");
      final int _cursorIndexOfStartTime = CursorUtil.getColumnIndexOrThrow(_cursor, "start_time");
      final int _cursorIndexOfFinishTime = CursorUtil.getColumnIndexOrThrow(_cursor, "finish_time");
      final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfLocked = CursorUtil.getColumnIndexOrThrow(_cursor, "locked");
      final int _cursorIndexOfMinLat = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lat");
      final int _cursorIndexOfMaxLat = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lat");
      final int _cursorIndexOfMinLng = CursorUtil.getColumnIndexOrThrow(_cursor, "min_lng");
      final int _cursorIndexOfMaxLng = CursorUtil.getColumnIndexOrThrow(_cursor, "max_lng");
      // An empty match gives an empty list, never null.
      final List<TrackHeader> _result = new ArrayList<TrackHeader>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final TrackHeader _item;
        final long _tmpTrackId;
        _tmpTrackId = _cursor.getLong(_cursorIndexOfTrackId);
        final long _tmpStartTime;
        _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
        final long _tmpFinishTime;
        _tmpFinishTime = _cursor.getLong(_cursorIndexOfFinishTime);
        final long _tmpLength;
        _tmpLength = _cursor.getLong(_cursorIndexOfLength);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final int _tmpLocked;
        _tmpLocked = _cursor.getInt(_cursorIndexOfLocked);
        _item = new TrackHeader(_tmpTrackId,_tmpStartTime,_tmpFinishTime,_tmpLength,_tmpName,_tmpLocked);
        _item.setMinLat(_cursor.getDouble(_cursorIndexOfMinLat));
        _item.setMaxLat(_cursor.getDouble(_cursorIndexOfMaxLat));
        _item.setMinLng(_cursor.getDouble(_cursorIndexOfMinLng));
        _item.setMaxLng(_cursor.getDouble(_cursorIndexOfMaxLng));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
