/*
 * Persists DiscardRecord rows in a Room SQLite table and reads them back. The constructor builds
 * two statement adapters, one for inserts and one for deletes. insert and delete each run their
 * adapter inside their own transaction, so a statement that throws is rolled back. getAll runs a
 * plain SELECT and maps each column back onto a fresh DiscardRecord by column name, turning the
 * stored tag string into a list through Converters.stringToSomeObjectList.
 */
package br.com.zenmelio.emlurb.tratador.db;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DiscardRecordDao_Impl implements DiscardRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfDiscardRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfDiscardRecord;

  public DiscardRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Each bind call fills the nine placeholders in the same order as the column list in
    // createQuery, so adding or reordering a column means changing both together.
    this.__insertionAdapterOfDiscardRecord = new EntityInsertionAdapter<DiscardRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a uid of 0 into NULL, which lets SQLite assign the next key. A new
        // DiscardRecord keeps its default uid of 0 and so gets a fresh key, while a nonzero uid is
        // written as given and a clash makes OR ABORT fail the statement.
        return "INSERT OR ABORT INTO `DiscardRecord`(`uid`,`bucketTagList`,`vehiclePlate`,`ticketNumber`,`weight`,`photoPath`,`eventDateTime`,`latitude`,`longitude`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DiscardRecord value) {
        stmt.bindLong(1, value.getUid());
        final String _tmp;
        // The tag list is stored in a single string column, and a null result from the converter
        // is written as SQL NULL.
        _tmp = Converters.someObjectListToString(value.getBucketTagList());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getVehiclePlate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getVehiclePlate());
        }
        if (value.getTicketNumber() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getTicketNumber());
        }
        if (value.getWeight() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getWeight());
        }
        if (value.getPhotoPath() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getPhotoPath());
        }
        // eventDateTime is a primitive long, so unlike the string fields it is bound without a
        // null check.
        stmt.bindLong(7, value.getEventDateTime());
        if (value.getLatitude() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getLatitude());
        }
        if (value.getLongitude() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getLongitude());
        }
      }
    };
    // Deletion matches on uid alone and ignores the other fields of the passed record, so a record
    // whose uid is still 0 matches no row written by insert, since that path never stores 0.
    this.__deletionAdapterOfDiscardRecord = new EntityDeletionOrUpdateAdapter<DiscardRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `DiscardRecord` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DiscardRecord value) {
        stmt.bindLong(1, value.getUid());
      }
    };
  }

  @Override
  public void insert(DiscardRecord discardRecord) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfDiscardRecord.insert(discardRecord);
      // Marking success before endTransaction commits the insert; if insert throws, this line is
      // skipped and endTransaction rolls it back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(DiscardRecord discardRecord) {
    __db.beginTransaction();
    try {
      // handle binds the record's uid and runs the DELETE; a uid with no matching row is not an
      // error.
      __deletionAdapterOfDiscardRecord.handle(discardRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<DiscardRecord> getAll() {
    // The table name differs in case from the quoted name in the INSERT, which SQLite treats as
    // the same table. No ORDER BY is given, so rows come back in whatever order SQLite returns.
    final String _sql = "SELECT * FROM discardRecord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = DBUtil.query(__db, _statement, false);
    try {
      // Columns are looked up by name rather than position, so the mapping below does not depend
      // on the table's column order; a missing column throws.
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfBucketTagList = CursorUtil.getColumnIndexOrThrow(_cursor, "bucketTagList");
      final int _cursorIndexOfVehiclePlate = CursorUtil.getColumnIndexOrThrow(_cursor, "vehiclePlate");
      final int _cursorIndexOfTicketNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "ticketNumber");
      final int _cursorIndexOfWeight = CursorUtil.getColumnIndexOrThrow(_cursor, "weight");
      final int _cursorIndexOfPhotoPath = CursorUtil.getColumnIndexOrThrow(_cursor, "photoPath");
      final int _cursorIndexOfEventDateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "eventDateTime");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      // The list is presized to the row count; an empty table yields an empty list, never null.
      final List<DiscardRecord> _result = new ArrayList<DiscardRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final DiscardRecord _item;
        _item = new DiscardRecord();
        final int _tmpUid;
        _tmpUid = _cursor.getInt(_cursorIndexOfUid);
        _item.setUid(_tmpUid);
        final List<String> _tmpBucketTagList;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfBucketTagList);
        _tmpBucketTagList = Converters.stringToSomeObjectList(_tmp);
        _item.setBucketTagList(_tmpBucketTagList);
        final String _tmpVehiclePlate;
        _tmpVehiclePlate = _cursor.getString(_cursorIndexOfVehiclePlate);
        _item.setVehiclePlate(_tmpVehiclePlate);
        final String _tmpTicketNumber;
        _tmpTicketNumber = _cursor.getString(_cursorIndexOfTicketNumber);
        _item.setTicketNumber(_tmpTicketNumber);
        final String _tmpWeight;
        _tmpWeight = _cursor.getString(_cursorIndexOfWeight);
        _item.setWeight(_tmpWeight);
        final String _tmpPhotoPath;
        _tmpPhotoPath = _cursor.getString(_cursorIndexOfPhotoPath);
        _item.setPhotoPath(_tmpPhotoPath);
        final long _tmpEventDateTime;
        _tmpEventDateTime = _cursor.getLong(_cursorIndexOfEventDateTime);
        _item.setEventDateTime(_tmpEventDateTime);
        final String _tmpLatitude;
        _tmpLatitude = _cursor.getString(_cursorIndexOfLatitude);
        _item.setLatitude(_tmpLatitude);
        final String _tmpLongitude;
        _tmpLongitude = _cursor.getString(_cursorIndexOfLongitude);
        _item.setLongitude(_tmpLongitude);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement in finally happens even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
