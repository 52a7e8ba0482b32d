/*
 * Base for the Robolectric tests. Before each test it clears static fields that would otherwise
 * carry over between tests, and after each test it stops any StandInServer the test started.
 * Helpers log in through the app's own service, queue DiscardRecords and count them, and build a
 * full record with a real JPEG file. Others pump the main looper until a condition holds, since
 * app answers only run when that looper is idled. Tests call startServer before login, because the
 * app reaches the server on the port taken from the server URL system property.
 */
package br.com.zenmelio.emlurb.tratador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;
import br.com.zenmelio.emlurb.tratador.receiver.ConnectivityChangeReceiver;
import br.com.zenmelio.emlurb.tratador.service.EmlurbService;
import br.com.zenmelio.emlurb.tratador.service.IEmlurbService;
import br.com.zenmelio.emlurb.tratador.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;
import br.com.zenmelio.emlurb.tratador.view.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Shared by the tests: a fresh process state for each test, the stand-in server of stubs/ on the
 * address that the build gives the app, and waiting on the main looper for the app's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Credentials that the server's data file must contain; restartServerWithChangedPassword
     * relies on PASSWORD appearing in that file.
     */
    protected static final String USERNAME = "tratador";
    protected static final String PASSWORD = "senha123";

    /**
     * Null until startServer runs; stopServer checks for that, so tests without a server still
     * tear down.
     */
    protected StandInServer server;

    @Before
    public void resetProcessState() throws Exception {
        // Static state that a new process would not have; the sandbox keeps it between tests.
        setStatic(ServiceFactory.class, "service", null);
        setStatic(EmlurbService.class, "currentUser", null);
        setStatic(MainActivity.class, "mNotifCount", 0);
        setStatic(MainActivity.class, "mHasInformNewVersion", false);
        setStatic(PendentDeliveryService.class, "isSynchronizing", false);
        setStatic(ConnectivityChangeReceiver.class, "lastNetworkConnectivityDetection", 0L);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    protected void startServer() throws IOException {
        startServer(StandInServer.DATA_FILE);
    }

    protected void startServer(Path dataFile) throws IOException {
        // Stopping first frees the port, so a test can call startServer again to swap in a fresh
        // server with no stored discards.
        stopServer();
        // Only the port of the URL the build gives the app is used, so the app's requests reach
        // this server.
        server = new StandInServer(URI.create(System.getProperty("emlurb.server.url")).getPort(), dataFile);
    }

    /** Restarts the stand-in, which forgets its tokens, with the user's password changed. */
    protected void restartServerWithChangedPassword() throws IOException {
        // Every occurrence of PASSWORD in the temp copy of the data file is replaced, so the
        // stored credentials no longer match on the new server.
        Path dataFile = Files.createTempFile("stand-in", ".properties");
        Files.writeString(dataFile, Files.readString(StandInServer.DATA_FILE).replace(PASSWORD, "nova-senha"));
        startServer(dataFile);
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static IEmlurbService service() {
        return ServiceFactory.getEmlurbService(app());
    }

    /** Logs in through the app's service, which stores the login. */
    protected static void login() throws Exception {
        // Null listeners: the test reads the result by polling getCurrentUser instead of waiting
        // for a callback.
        service().doLogin(USERNAME, PASSWORD, null, null);
        waitFor(() -> service().getCurrentUser() != null);
    }

    protected static int pendingCount() {
        return PendentDeliveryService.getPendentRequestCount(app());
    }

    protected static void queue(DiscardRecord record) throws Exception {
        // Counting before and after keeps the wait independent of rows left by earlier steps; for
        // example, with 1 queued before, the wait is for 2.
        int count = pendingCount();
        PendentDeliveryService.queueRequest(app(), record);
        waitFor(() -> pendingCount() == count + 1);
    }

    /** A complete record, as DiscardActivity sends it. */
    protected static DiscardRecord record(String ticketNumber) throws IOException {
        DiscardRecord record = new DiscardRecord();
        record.setVehiclePlate("ABC1D23");
        record.setTicketNumber(ticketNumber);
        record.setWeight("1,234");
        // Points at a real file written by photo(), so code that reads the photo finds an image.
        record.setPhotoPath(photo().getAbsolutePath());
        record.setLatitude("-8.05");
        record.setLongitude("-34.9");
        record.setEventDateTime(System.currentTimeMillis());
        // One tag in the hyphenated hex form that NfcTagHandlerActivity produces, so the list
        // column is filled as in real use.
        record.setBucketTagList(Collections.singletonList("04-A1-FF"));
        return record;
    }

    protected static File photo() throws IOException {
        File photo = File.createTempFile("photo", ".jpg", app().getCacheDir());
        // An 8 by 8 all-black JPEG: a new RGB BufferedImage starts with every pixel zero.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        return photo;
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        waitFor(10, condition);
    }

    /** Runs the main looper until the condition holds. */
    protected static void waitFor(int seconds, Callable<Boolean> condition) throws Exception {
        // Deadline in milliseconds: 10 seconds gives now plus 10000.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            // Idling runs every message already posted to the main looper, which is where Volley
            // delivers responses.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is tested after each idle and before the deadline check, so a result
            // that arrives late still counts; fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting for the app.");
            }
            // The short sleep gives background threads time to post their results before the next
            // idle.
            Thread.sleep(20);
        }
    }

    /** Runs the main looper for a while, for answers that must not change anything. */
    protected static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Unlike waitFor there is no condition here; the caller asserts afterwards that nothing
        // changed during the window.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets the reset reach private fields; primitive fields take the boxed value
        // unwrapped, so 0 and false work for int and boolean fields.
        field.setAccessible(true);
        field.set(null, value);
    }
}
