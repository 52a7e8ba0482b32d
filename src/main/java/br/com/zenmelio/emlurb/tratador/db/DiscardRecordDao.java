/*
 * Room data access for the queued discard records: read every row, add one, remove one.
 */
package br.com.zenmelio.emlurb.tratador.db;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;

import java.util.List;

@Dao
public interface DiscardRecordDao {

    /**
     * SQLite matches table names without regard to case, so this reaches the DiscardRecord table;
     * with no ORDER BY the rows come in no set order.
     */
    @Query("SELECT * FROM discardRecord")
    List<DiscardRecord> getAll();

    @Insert
    void insert(DiscardRecord discardRecord);

    @Delete
    void delete(DiscardRecord discardRecord);
}
