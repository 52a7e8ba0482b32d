/*
 * Home screen. onCreate gets the shared service, starts an update check if none is known yet, and
 * starts a background sync of pending deliveries. onStart shows the update dialog and refreshes
 * the pending-count badge. onResume sends the user back to login when not authenticated. The two
 * static fields outlive the activity: the badge count is reused whenever the menu is rebuilt, and
 * the update dialog flag, once set, is never reset here.
 */
package br.com.zenmelio.emlurb.tratador.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import br.com.zenmelio.emlurb.tratador.R;
import br.com.zenmelio.emlurb.tratador.service.IEmlurbService;
import br.com.zenmelio.emlurb.tratador.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.tratador.service.ServiceFactory;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;
import br.com.zenmelio.emlurb.tratador.view.discard.DiscardActivity;
import br.com.zenmelio.emlurb.tratador.view.faq.FaqActivity;
import br.com.zenmelio.emlurb.tratador.view.informatives.InformativesActivity;
import br.com.zenmelio.emlurb.tratador.view.login.LoginActivity;
import br.com.zenmelio.emlurb.tratador.view.util.UpdateAppUtil;

public class MainActivity extends AppCompatActivity implements IEmlurbService.NewAppVersionCallback {

    private static final String TAG = MainActivity.class.getCanonicalName();

    /**
     * Read by onCreateOptionsMenu. setNotifCount writes it and then invalidates the menu so the
     * badge is redrawn.
     */
    private static int mNotifCount = 0;
    private IEmlurbService mEmlurbService;
    /**
     * Set when the update dialog is first shown. It blocks both onStart and onNewAppVersion from
     * showing the dialog again.
     */
    private static boolean mHasInformNewVersion = false;

    private Button notifCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Button confirmDiscard = findViewById(R.id.confirm_discard);

        confirmDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDiscard();
            }
        });

        mEmlurbService = ServiceFactory.getEmlurbService(this);

        // Skips the request when an update is already known, for example after the activity is
        // recreated.
        if (!mEmlurbService.hasAppUpdate()) {
            checkForNewVersion();
        }

        LogWrapper.d(TAG, "calling sync by MainActivity.onCreate");

        // Uses the application context because the worker thread can outlive this activity.
        PendentDeliveryService.sync(getApplicationContext());
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (mEmlurbService.hasAppUpdate() && !mHasInformNewVersion) {
            showNewAppUpdateDialog();
        }

        // Counts rows synchronously on the main thread, so the badge reflects records queued or
        // deleted since the last start.
        setNotifCount(PendentDeliveryService.getPendentRequestCount(getApplicationContext()));
    }

    private void showNewAppUpdateDialog() {
        mHasInformNewVersion = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false)
                .setMessage(getString(R.string.new_app_version_ask_update))
                .setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        UpdateAppUtil.updateAppDownload(MainActivity.this, 
                                mEmlurbService.getNewAppVersionUrl());
                        dialog.cancel();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs after onStart on every return to the screen, so an expired session leaves the
        // screen even when the activity was only paused.
        if (!mEmlurbService.hasAlreadyAuthenticated()) {
            logout();
        }
    }

    private void logout() {
        IEmlurbService service = ServiceFactory.getEmlurbService(this);
        service.doLogout();

        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);

        // Guards against a second finish when the activity is already closing.
        if (!isFinishing()) {
            finish();
        }
    }

    private void checkForNewVersion() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Sends the numeric versionCode as text, for example 12 becomes "12".
            String appVersion = "" + info.versionCode;
            mEmlurbService.checkForNewVersion(appVersion, MainActivity.this);
        } catch (PackageManager.NameNotFoundException e) {
            LogWrapper.e(TAG, "Unable to find the package name: " + e.getMessage());
        }
    }

    @Override
    public void onNewAppVersion() {
        // The answer can arrive after the user has left. The isFinishing guard keeps the dialog
        // off a closing activity. invalidateOptionsMenu rebuilds the menu so the update item,
        // hidden while no update was known, now appears.
        if (!isFinishing() && mEmlurbService.hasAppUpdate() && !mHasInformNewVersion) {
            showNewAppUpdateDialog();
            invalidateOptionsMenu();
        }
    }

    private void showFaq() {
        Intent intent = new Intent(this, FaqActivity.class);
        startActivity(intent);
    }

    private void showInformatives() {
        Intent intent = new Intent(this, InformativesActivity.class);
        startActivity(intent);
    }

    private void confirmDiscard() {
        Intent intent = new Intent(this, DiscardActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // Badge with the number of pending deliveries, shown only when there are any
        MenuItem item = menu.findItem(R.id.action_pendent_delivery_badge);
        item.setActionView(R.layout.feed_update_count);
        notifCount=item.getActionView().findViewById(R.id.notif_count);
        notifCount.setText(String.valueOf(mNotifCount));
        item.setVisible(mNotifCount > 0);

        // The factory caches its instance, so this gives back the same service object as onCreate
        // did.
        mEmlurbService = ServiceFactory.getEmlurbService(this);
        if (!mEmlurbService.hasAppUpdate()) {
            menu.findItem(R.id.action_update_app).setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Triggers onCreateOptionsMenu again, which hides the badge when the count is 0.
     */
    private void setNotifCount(int count){
        mNotifCount = count;
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_informatives:
                showInformatives();
                return true;
            case R.id.action_faq:
                showFaq();
                return true;
            case R.id.action_update_app:
                UpdateAppUtil.updateAppDownload(this, mEmlurbService.getNewAppVersionUrl());
                return true;
            case R.id.action_logout:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
