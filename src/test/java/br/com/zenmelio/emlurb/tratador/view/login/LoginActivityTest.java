/*
 * Robolectric tests of LoginActivity against the server provided by AppTest. They cover the
 * launcher entry, field validation, wrong and right credentials, and a start with a stored login,
 * with the server up and down. submit() builds a fresh activity, fills both fields and presses
 * login. assertOpensMain() waits for the activity to finish and checks that the next screen it
 * started is MainActivity.
 */
package br.com.zenmelio.emlurb.tratador.view.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import br.com.zenmelio.emlurb.tratador.AppTest;
import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.service.EmlurbService;
import br.com.zenmelio.emlurb.tratador.view.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends AppTest {

    private LoginActivity submit(String username, String password) {
        // Each call builds a new activity, so no state from an earlier submit carries over.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    private static void assertOpensMain(LoginActivity activity) throws Exception {
        // The login answer arrives asynchronously, so the test waits for finishing before it
        // inspects the started screen.
        waitFor(activity::isFinishing);
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherShowsLoginFormWithoutStoredLogin() {
        // The manifest's launcher Intent for the package must resolve to LoginActivity.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(LoginActivity.class.getName(), launcher.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();

        assertTrue(activity.findViewById(R.id.login_button).isShown());
        // Without a stored login, the form stays up and no other screen is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void emptyFieldGetsErrorAndNothingIsSent() throws Exception {
        startServer();
        LoginActivity activity = submit(USERNAME, "");
        // Idling gives any request time to complete. The assertions then show that only the empty
        // password got the error and that no login took place.
        idleFor(300);

        EditText password = activity.findViewById(R.id.password);
        assertEquals(activity.getString(R.string.error_field_required), password.getError().toString());
        assertNull(((EditText) activity.findViewById(R.id.username)).getError());
        assertFalse(service().hasAlreadyAuthenticated());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsMessageAndFormStays() throws Exception {
        startServer();
        LoginActivity activity = submit(USERNAME, "errada");

        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error_login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertFalse(service().hasAlreadyAuthenticated());
    }

    @Test
    public void rightLoginOpensMainAndFinishes() throws Exception {
        startServer();
        assertOpensMain(submit(USERNAME, PASSWORD));
        assertTrue(service().hasAlreadyAuthenticated());
    }

    @Test
    public void storedLoginRefreshesTokenAndOpensMain() throws Exception {
        startServer();
        login();
        String oldToken = service().getCurrentUser().getToken();
        // Clearing the static currentUser makes the new activity start as after a restart, with
        // only the stored login. A token different from the old one shows that it logged in again.
        setStatic(EmlurbService.class, "currentUser", null);

        assertOpensMain(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertNotEquals(oldToken, service().getCurrentUser().getToken());
    }

    @Test
    public void storedLoginOpensMainOffline() throws Exception {
        startServer();
        login();
        // With the server stopped, the stored login alone is enough to open MainActivity.
        stopServer();

        assertOpensMain(Robolectric.buildActivity(LoginActivity.class).setup().get());
    }
}
