package br.com.zenmelio.emlurb.tratador.view.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands the new version's download address to the system, which downloads it.
 */
public class UpdateAppUtil {

    public static void updateAppDownload(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        activity.startActivity(intent);
    }
}
