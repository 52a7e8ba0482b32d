/*
 * Runs the sign-in screen. onCreate wires the button to attemptLogin; if the service reports a
 * stored login, it asks for a fresh token and moves on to MainActivity on either outcome.
 * attemptLogin checks that both fields are filled, then passes them to the service. A non-null
 * user opens MainActivity, while a null user or a network error shows a failure toast. Every
 * answer arrives through Volley listeners, and showMain ends this screen so Back does not return
 * to it.
 */
package br.com.zenmelio.emlurb.tratador.view.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.service.IEmlurbService;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;
import br.com.zenmelio.emlurb.tratador.view.MainActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Launcher screen. With a stored login it refreshes the token and opens the main screen whatever
 * the answer, so the stored login stands offline; otherwise it asks for username and password.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getCanonicalName();

    /**
     * Fetched once in onCreate from ServiceFactory and used by both the stored-login path and
     * attemptLogin.
     */
    private IEmlurbService mEmlurbService;
    private EditText mUsernameView;
    private EditText mPasswordView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mEmlurbService = ServiceFactory.getEmlurbService(this);
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);

        Button loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        // The error path only logs the message and still opens MainActivity; nothing here clears
        // the stored login when the refresh fails.
        if (mEmlurbService.hasAlreadyAuthenticated()) {
            mEmlurbService.refreshToken(new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    showMain();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    LogWrapper.w(TAG, "Unable to refresh the token: " + error.getMessage());
                    showMain();
                }
            });
        }
    }

    private void attemptLogin() {
        View focusView = null;

        // Clearing earlier errors first means a field that is now filled loses the mark left by an
        // earlier attempt.
        mUsernameView.setError(null);
        mPasswordView.setError(null);

        String username = mUsernameView.getText().toString();
        String password = mPasswordView.getText().toString();

        // Password is checked before username so that, when both are empty, both fields show the
        // error and the later assignment leaves focus on the username field.
        if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            focusView = mPasswordView;
        }
        if (TextUtils.isEmpty(username)) {
            mUsernameView.setError(getString(R.string.error_field_required));
            focusView = mUsernameView;
        }
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        // A successful answer can still carry a null user, which counts as a failed login just as
        // a Volley error does.
        mEmlurbService.doLogin(username, password, new Response.Listener() {
            @Override
            public void onResponse(Object user) {
                if (user != null) {
                    showMain();
                } else {
                    showLoginFailed();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLoginFailed();
            }
        });
    }

    private void showLoginFailed() {
        Toast.makeText(this, R.string.error_login_failed, Toast.LENGTH_LONG).show();
    }

    private void showMain() {
        startActivity(new Intent(this, MainActivity.class));
        // finish is skipped when the activity is already finishing, for example after an earlier
        // showMain call.
        if (!isFinishing()) {
            finish();
        }
    }
}
