/*
 * Reacts to connectivity broadcasts by starting PendentDeliveryService.sync when a network is
 * connected or connecting, at most once per burst of broadcasts.
 */
package br.com.zenmelio.emlurb.tratador.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import br.com.zenmelio.emlurb.tratador.service.PendentDeliveryService;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;

import java.util.Date;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final long DETECTION_INTERVAL = 5000;

    private static final String TAG = ConnectivityChangeReceiver.class.getCanonicalName();

    /**
     * Static so the timestamp survives across receiver instances; the initial 0 lets the very
     * first connected broadcast start a sync.
     */
    private static long lastNetworkConnectivityDetection = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean hasNetworkAvaliable = manager.getActiveNetworkInfo() != null &&
                manager.getActiveNetworkInfo().isConnectedOrConnecting();

        if (hasNetworkAvaliable) {
            LogWrapper.i(TAG, "Network connected.");

            // Every connected broadcast refreshes the timestamp, so a sync needs a 5000 ms gap
            // since the previous broadcast. For example, last seen at 10000 and now 13000 tests
            // 10000 < 8000, which is false, so no sync runs.
            if (lastNetworkConnectivityDetection < (new Date().getTime() - DETECTION_INTERVAL)) {
                PendentDeliveryService.sync(context);
            }
            lastNetworkConnectivityDetection = new Date().getTime();
        }
    }
}
