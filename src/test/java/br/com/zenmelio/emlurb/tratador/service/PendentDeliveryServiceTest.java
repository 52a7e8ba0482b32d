package br.com.zenmelio.emlurb.tratador.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.ConnectivityManager;

import br.com.zenmelio.emlurb.tratador.AppTest;
import br.com.zenmelio.emlurb.tratador.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PendentDeliveryServiceTest extends AppTest {

    private static void connectivityChanged() {
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void mainStartSendsQueuedAndDropsWhatTheServerRejects() throws Exception {
        startServer();
        login();
        queue(record("20"));
        queue(record("20"));

        Robolectric.buildActivity(MainActivity.class).setup();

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
    public void noAnswerKeepsQueued() throws Exception {
        startServer();
        login();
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
        restartServerWithChangedPassword();
        queue(record("23"));

        connectivityChanged();
        idleFor(1500);

        assertEquals(1, pendingCount());
    }
}
