/*
 * Checks how queued discard records leave the queue: on MainActivity start, on a connectivity
 * broadcast and on repeated sync calls. Other tests check that records stay queued when the server
 * is down or refuses the login. One test also writes a version 1 database file to show that the
 * queue survives the schema upgrade.
 */
package br.com.zenmelio.emlurb.tratador.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import br.com.zenmelio.emlurb.tratador.AppTest;
import br.com.zenmelio.emlurb.tratador.view.MainActivity;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PendentDeliveryServiceTest extends AppTest {

    private static void connectivityChanged() {
        // Sends the system's connectivity-change broadcast as if the network had changed; the
        // network state itself is untouched.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void mainStartSendsQueuedAndDropsWhatTheServerRejects() throws Exception {
        startServer();
        login();
        // Both records share ticket 20, so the queue can only empty if the second one is removed,
        // whatever the server answers for a ticket it already holds.
        queue(record("20"));
        queue(record("20"));

        Robolectric.buildActivity(MainActivity.class).setup();

        // Needs both an empty queue and ticket 20 stored on the server, so removing records
        // without sending them would not pass.
        waitFor(() -> pendingCount() == 0 && server.discard(20) != null);
    }

    @Test
    public void connectivityBroadcastSendsQueued() throws Exception {
        startServer();
        login();
        queue(record("21"));

        connectivityChanged();

        waitFor(() -> pendingCount() == 0 && server.discard(21) != null);
    }

    @Test
    public void syncAgainBeforeTheAnswersSendsNothingTwice() throws Exception {
        startServer();
        login();
        queue(record("25"));
        PendentDeliveryService.sync(app());
        // The main looper does not run while the test sleeps, so the server's answer waits.
        Thread.sleep(1500);
        // A fresh server holds no discard, so a second confirmation would be kept there.
        startServer();

        PendentDeliveryService.sync(app());
        Thread.sleep(1500);

        waitFor(() -> pendingCount() == 0);
        idleFor(1500);
        // The new server was started after the first send, so a discard 25 on it could only come
        // from the second sync sending the record again.
        assertNull(server.discard(25));
    }

    @Test
    public void versionOneQueueIsMigratedAndKept() {
        // Writes a version 1 file, with no bucketTagList column, at the database path the test
        // expects the app to open, before the app has opened anything.
        File path = app().getDatabasePath("emlurb-db");
        path.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL("CREATE TABLE `DiscardRecord` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                + "`vehiclePlate` TEXT, `ticketNumber` TEXT, `weight` TEXT, `photoPath` TEXT, "
                + "`eventDateTime` INTEGER NOT NULL, `latitude` TEXT, `longitude` TEXT)");
        // Only ticket and time are set; eventDateTime needs a value because that column is NOT
        // NULL.
        v1.execSQL("INSERT INTO `DiscardRecord` (`ticketNumber`, `eventDateTime`) VALUES (?, ?)", new Object[]{"24", 0});
        v1.setVersion(1);
        v1.close();

        // Counting opens the database, which runs MIGRATION_1_2; a count of 1 shows the row
        // survived instead of the file being recreated empty.
        assertEquals(1, pendingCount());
    }

    @Test
    public void noAnswerKeepsQueued() throws Exception {
        startServer();
        login();
        // Login needs the server, so the server is stopped only afterwards, leaving a stored login
        // with nothing to answer.
        stopServer();
        queue(record("22"));

        connectivityChanged();
        idleFor(1500);

        assertEquals(1, pendingCount());
    }

    @Test
    public void unauthorizedKeepsQueued() throws Exception {
        startServer();
        login();
        // The new server forgets the token and rejects the stored password, so the send is refused
        // rather than left unanswered.
        restartServerWithChangedPassword();
        queue(record("23"));

        connectivityChanged();
        idleFor(1500);

        assertEquals(1, pendingCount());
    }
}
