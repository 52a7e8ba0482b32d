/*
 * Drives MainActivity and the screens it opens through Robolectric: logout, the pending-delivery
 * badge, the new-version dialog and download, and the FAQ and informatives screens. Most tests
 * start the StandInServer and log in first, so MainActivity runs against the app's real service.
 * The last two put EmlurbServiceMock into ServiceFactory instead, to get fixed data without a
 * server.
 */
package br.com.zenmelio.emlurb.tratador.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import br.com.zenmelio.emlurb.tratador.AppTest;
import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.service.EmlurbServiceMock;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;
import br.com.zenmelio.emlurb.tratador.view.faq.FaqActivity;
import br.com.zenmelio.emlurb.tratador.view.faq.FaqDetailActivity;
import br.com.zenmelio.emlurb.tratador.view.informatives.InformativesActivity;
import br.com.zenmelio.emlurb.tratador.view.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

public class MainActivityTest extends AppTest {

    /**
     * Login comes before building the activity, so MainActivity starts with a stored user; setup
     * takes it through create, start and resume to visible.
     */
    private MainActivity startMain() throws Exception {
        startServer();
        login();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static MenuItem menuItem(Activity activity, int id) {
        // Reads the menu Robolectric recorded for the activity; a null result means the id is not
        // in that menu.
        return shadowOf(activity).getOptionsMenu().findItem(id);
    }

    /** Opens the menu item's screen as MainActivity starts it. */
    private static <T extends Activity> T openFromMenu(Activity main, int id, Class<T> screen) {
        // The click goes through the activity's menu handling, and the assert fails if it started
        // any screen other than the one expected.
        shadowOf(main).clickMenuItem(id);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The new screen is built from the exact intent MainActivity fired, so any extras it added
        // reach that screen.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void logoutClearsStoredLoginAndOpensLogin() throws Exception {
        MainActivity activity = startMain();

        shadowOf(activity).clickMenuItem(R.id.action_logout);

        assertFalse(service().hasAlreadyAuthenticated());
        assertTrue(activity.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void badgeShowsQueuedCountAndHidesAtZero() throws Exception {
        MainActivity activity = startMain();
        // Right after login the queue is empty, so the badge starts hidden.
        assertFalse(menuItem(activity, R.id.action_pendent_delivery_badge).isVisible());
        // Stopping the server keeps the two records queued, since a MainActivity start sends
        // queued records.
        stopServer();

        queue(record("1"));
        queue(record("2"));
        // A second MainActivity is built so that its menu is made while the queue holds two
        // records.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        MenuItem badge = menuItem(activity, R.id.action_pendent_delivery_badge);
        assertTrue(badge.isVisible());
        // The count sits on a Button inside the badge item's action view.
        assertEquals("2", ((Button) badge.getActionView().findViewById(R.id.notif_count)).getText().toString());
    }

    @Test
    public void newerVersionOnServerOffersUpdate() throws Exception {
        MainActivity activity = startMain();

        // The update dialog appears only after the server answers, hence the wait before reading
        // it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(menuItem(activity, R.id.action_update_app).isVisible());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits until an intent has been started, then checks that it is a plain VIEW of the APK
        // address, the shape UpdateAppUtil produces.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1:18089/download/tratador-2.apk", download.getDataString());
    }

    @Test
    public void sameVersionAsServerOffersNothing() throws Exception {
        // Setting versionCode to 2 makes the installed app match the server's version, so no offer
        // should follow.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionCode = 2;
        MainActivity activity = startMain();
        // Idling for a second gives the version answer time to arrive before the test asserts that
        // nothing happened.
        idleFor(1000);

        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(menuItem(activity, R.id.action_update_app).isVisible());
    }

    @Test
    public void faqMenuShowsEmptyViewWhenServiceHasNone() throws Exception {
        // Runs against the server's data, which this test expects to hold no FAQ.
        FaqActivity faq = openFromMenu(startMain(), R.id.action_faq, FaqActivity.class);

        assertEquals(View.GONE, faq.findViewById(R.id.faq_list).getVisibility());
        assertEquals(View.VISIBLE, faq.findViewById(R.id.no_faq_found_view).getVisibility());
    }

    @Test
    public void informativesMenuShowsEmptyViewWhenServiceHasNone() throws Exception {
        InformativesActivity informatives =
                openFromMenu(startMain(), R.id.action_informatives, InformativesActivity.class);

        assertEquals(View.GONE, informatives.findViewById(R.id.informatives_list).getVisibility());
        assertEquals(View.VISIBLE, informatives.findViewById(R.id.no_informative_found_view).getVisibility());
    }

    @Test
    public void faqDetailShowsTheChosenFaqAndDownloadsItsFile() throws Exception {
        // Replacing the factory's cached service skips the server; the mock supplies the two FAQs
        // and two informatives these tests count.
        setStatic(ServiceFactory.class, "service", new EmlurbServiceMock());
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView list = faq.findViewById(R.id.faq_list);
        assertEquals(2, list.getCount());
        // Clicks the second row, index 1, so the detail screen must show that entry and not the
        // first.
        shadowOf(list).performItemClick(1);

        FaqDetailActivity detail = Robolectric.buildActivity(FaqDetailActivity.class,
                shadowOf(faq).getNextStartedActivity()).setup().get();
        assertEquals("FAQ text 2", ((TextView) detail.findViewById(R.id.faq_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.faq_description)).getText().toString().startsWith("Fusce"));

        detail.findViewById(R.id.faq_download_url_button).performClick();
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // The FAQ file goes through the system DownloadManager, unlike the app update, which hands
        // its address to a VIEW intent.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(0));
        assertEquals("FAQ text 2", request.getTitle().toString());
        assertEquals("https://www.faq-docs.example/faq/2.pdf", request.getUri().toString());

        detail.findViewById(R.id.faq_detail_go_back).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void informativesListShowsEachWithNumberTitleDateAndAction() throws Exception {
        setStatic(ServiceFactory.class, "service", new EmlurbServiceMock());
        InformativesActivity activity = Robolectric.buildActivity(InformativesActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.informatives_list);
        assertEquals(2, list.getCount());

        // getView is called directly with no recycled view, which is enough because the adapter
        // inflates its own row each time.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2 - Title 2", ((TextView) row.findViewById(R.id.informative_title)).getText().toString());
        String detail = ((TextView) row.findViewById(R.id.informative_detail)).getText().toString();
        // The date part depends on the locale, so the pattern only requires a digit somewhere
        // before the action text.
        assertTrue(detail, detail.matches(".*\\d.* - Action 2"));
    }
}
