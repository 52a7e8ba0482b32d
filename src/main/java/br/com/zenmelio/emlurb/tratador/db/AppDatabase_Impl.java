/*
 * Backs AppDatabase at runtime. createOpenHelper builds the SQLite open helper with a delegate
 * that creates, drops, validates and opens the single DiscardRecord table at version 2, and
 * RoomOpenHelper runs migrations between those hooks. onOpen stores the database and starts the
 * invalidation tracker, so observers of DiscardRecord learn of writes. clearAllTables empties the
 * table, and discardRecordDao hands out one shared DAO, made on first use.
 */
package br.com.zenmelio.emlurb.tratador.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that a DAO set under the lock in discardRecordDao is seen by threads that read it
  // without the lock.
  private volatile DiscardRecordDao _discardRecordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate's version 2 must match the @Database version. The two strings are schema hashes
    // that Room compares with the one stored in the file when it opens it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `DiscardRecord` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bucketTagList` TEXT, `vehiclePlate` TEXT, `ticketNumber` TEXT, `weight` TEXT, `photoPath` TEXT, `eventDateTime` INTEGER NOT NULL, `latitude` TEXT, `longitude` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the schema hash, which RoomOpenHelper reads on later opens to tell whether
        // the file matches this schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '4b1d0d8e3c6f2a7e9e5a1c0f7d2b8a64')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Called when Room rebuilds the file instead of migrating it; each registered callback
        // then hears of the destructive migration.
        _db.execSQL("DROP TABLE IF EXISTS `DiscardRecord`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is kept and the tracker started before the user callbacks run, so a
        // callback that queries sees a working database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears full-text sync triggers before any migration runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Builds the expected shape: nine columns, with uid the only primary-key column (position
        // 1). uid and eventDateTime are the only NOT NULL columns, and there are no foreign keys
        // or indices.
        final HashMap<String, TableInfo.Column> _columnsDiscardRecord = new HashMap<String, TableInfo.Column>(9);
        _columnsDiscardRecord.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("bucketTagList", new TableInfo.Column("bucketTagList", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("vehiclePlate", new TableInfo.Column("vehiclePlate", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("ticketNumber", new TableInfo.Column("ticketNumber", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("weight", new TableInfo.Column("weight", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("photoPath", new TableInfo.Column("photoPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("eventDateTime", new TableInfo.Column("eventDateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("latitude", new TableInfo.Column("latitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDiscardRecord.put("longitude", new TableInfo.Column("longitude", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDiscardRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDiscardRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDiscardRecord = new TableInfo("DiscardRecord", _columnsDiscardRecord, _foreignKeysDiscardRecord, _indicesDiscardRecord);
        final TableInfo _existingDiscardRecord = TableInfo.read(_db, "DiscardRecord");
        // After MIGRATION_1_2, this comparison is what catches a migrated file that still lacks a
        // column. A false result makes Room refuse to open the file, with the expected and found
        // layouts in the message.
        if (! _infoDiscardRecord.equals(_existingDiscardRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "DiscardRecord(br.com.zenmelio.emlurb.tratador.model.DiscardRecord).\n"
                  + " Expected:\n" + _infoDiscardRecord + "\n"
                  + " Found:\n" + _existingDiscardRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "4b1d0d8e3c6f2a7e9e5a1c0f7d2b8a64", "a3f6c1e0b9d24e7f8c5a0b1d2e3f4a5b");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration decides the SQLite implementation. A null name gives an
    // in-memory database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only DiscardRecord is watched; there are no views or FTS shadow tables to map.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DiscardRecord");
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the delete, the checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DiscardRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally, after the transaction ends, so they happen even
      // if the delete threw. VACUUM is skipped while an outer transaction is open, because SQLite
      // cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DiscardRecordDao discardRecordDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second check under
    // the lock stops two threads from each making a DAO.
    if (_discardRecordDao != null) {
      return _discardRecordDao;
    } else {
      synchronized(this) {
        if(_discardRecordDao == null) {
          _discardRecordDao = new DiscardRecordDao_Impl(this);
        }
        return _discardRecordDao;
      }
    }
  }
}
