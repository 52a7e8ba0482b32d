/*
 * Declares the Room database that holds queued discard records at schema version 2, with
 * Converters for list columns, and the step that upgrades a version 1 file.
 */
package br.com.zenmelio.emlurb.tratador.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;

@Database(entities = {DiscardRecord.class}, version = 2, exportSchema = false)
@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {

    /**
     * Version 2 added the bucket tag list to the discard record.
     */
    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Existing rows get NULL in the new column, which the converter reads back as a null
            // list. The column lands last, unlike in a fresh table, but Room's schema check
            // matches columns by name.
            database.execSQL("ALTER TABLE `DiscardRecord` ADD COLUMN `bucketTagList` TEXT");
        }
    };

    public abstract DiscardRecordDao discardRecordDao();
}
