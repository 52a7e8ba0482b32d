/*
 * Keeps discard confirmations in a local Room database named "emlurb-db" and resends them later.
 * queueRequest stores a record on a background thread. sync starts a worker that loads every
 * stored record, sends each through confirmDiscard and waits until all have answered. A success,
 * or an error reply that carries a body, deletes the row. A missing response or a 401 keeps the
 * row for the next sync. Each method builds its own database instance with the same name and
 * migration.
 */
package br.com.zenmelio.emlurb.tratador.service;

import android.content.Context;

import androidx.room.Room;

import br.com.zenmelio.emlurb.tratador.db.AppDatabase;
import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;
import br.com.zenmelio.emlurb.tratador.util.HttpStatusCode;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PendentDeliveryService {
    private static final String TAG = PendentDeliveryService.class.getCanonicalName();

    /**
     * Set and tested only inside the synchronized sync(), and cleared by the worker thread once
     * every confirmation it sent has been answered, so only one sync runs at a time and no record
     * is sent twice. Volatile, since the clearing happens outside the lock.
     */
    private static volatile boolean isSynchronizing = false;

    /**
     * Static synchronized, so the test and set of the flag cannot interleave between two callers.
     */
    public static synchronized void sync(Context context) {
        if (isSynchronizing) {
            LogWrapper.i(TAG, "It is already synchronizing.");
            return;
        }
        isSynchronizing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    sendPendentRequests(context);
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error while sending background requests: " + e.getMessage());
                } finally {
                    // Cleared in finally so that an exception cannot block all later syncs.
                    isSynchronizing = false;
                    LogWrapper.i(TAG, "Sync has finished.");
                }
            }
        }).start();

    }

    /**
     * Inserts on a new thread because Room rejects queries on the main thread unless
     * allowMainThreadQueries is set, which only getPendentRequestCount does. The caller is not
     * told when the insert lands.
     */
    public static void queueRequest(final Context context, final DiscardRecord record){
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "emlurb-db")
                        .addMigrations(AppDatabase.MIGRATION_1_2)
                        .build();
                db.discardRecordDao().insert(record);
                db.close();
                LogWrapper.i(TAG, "New record was inserted. Ticket: " + record.getTicketNumber());
            }
        }).start();
    }

    /**
     * Runs on the caller's thread, which is why this builder allows main-thread queries. It counts
     * by loading every row and taking the list size.
     */
    public static int getPendentRequestCount(Context context) {
        int count;
        AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "emlurb-db")
                .addMigrations(AppDatabase.MIGRATION_1_2)
                .allowMainThreadQueries()
                .build();
        count = db.discardRecordDao().getAll().size();
        db.close();
        return count;
    }

    private static void sendPendentRequests(Context context) throws InterruptedException {
        IEmlurbService service = ServiceFactory.getEmlurbService(context);
        final AppDatabase db = Room.databaseBuilder(context, AppDatabase.class, "emlurb-db")
                .addMigrations(AppDatabase.MIGRATION_1_2)
                .build();
        List<DiscardRecord> records = db.discardRecordDao().getAll();

        LogWrapper.i(TAG, "Pending requests: " + records.size());
        // Sized to the number of records. Each record's listener must count down exactly once, or
        // await blocks the worker and the flag is never cleared. With zero records, await returns
        // at once.
        final CountDownLatch answers = new CountDownLatch(records.size());

        for (final DiscardRecord record : records){
            service.confirmDiscard(record, new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    deleteRecord(db, record);
                    LogWrapper.i(TAG, "Delivery sent. Ticket: " + record.getTicketNumber());
                    answers.countDown();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // No response at all, such as a lost connection, keeps the record for a later
                    // sync.
                    if (error.networkResponse == null) {
                        LogWrapper.w(TAG, "No network response.");
                    } else if (error.networkResponse.statusCode == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED) {
                        LogWrapper.w(TAG, "Unauthorized access.");
                    } else if (error.networkResponse != null && error.networkResponse.data != null) {
                        deleteRecord(db, record);
                        LogWrapper.w(TAG, "Error occurred. Ticket: " + record.getTicketNumber());
                        if (error.networkResponse.data != null) {
                            try {
                                String response = new String(error.networkResponse.data, "ISO-8859-1");
                                LogWrapper.w(TAG, "Error: " + response);
                            } catch (UnsupportedEncodingException e) {
                                LogWrapper.e(TAG, "Unable to get response's body message.");
                            }
                        }
                    }
                    answers.countDown();
                }
            });
        }
        // Confirmations answer asynchronously; the sync lasts until they all have.
        answers.await();
    }

    /**
     * Runs the delete on its own thread, away from the listener's thread. Nothing waits for it, so
     * the latch can count down before the row is gone.
     */
    private static void deleteRecord(final AppDatabase db, final DiscardRecord record) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                db.discardRecordDao().delete(record);
            }
        }).start();
    }
}
