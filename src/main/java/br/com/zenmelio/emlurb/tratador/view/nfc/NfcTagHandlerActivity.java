package br.com.zenmelio.emlurb.tratador.view.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.os.Bundle;

/**
 * Started by the system's NFC tag intent. Hands the tag's id, as hex bytes joined by "-", to the
 * screen that is listening, then finishes. Each listening gets one tag.
 */
public class NfcTagHandlerActivity extends Activity {

    public interface NfcListeningCallback {
        void onTagFound(String message);
    }

    private static NfcListeningCallback listeningCallback;

    public static void startListening(NfcListeningCallback callback) {
        listeningCallback = callback;
    }

    public static void stopListening() {
        listeningCallback = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NfcListeningCallback callback = listeningCallback;
        if (callback != null) {
            stopListening();
            // A tag without an id reaches the callback as null, which it reports as unrecognized.
            byte[] id = getIntent().getByteArrayExtra(NfcAdapter.EXTRA_ID);
            callback.onTagFound(id == null ? null : toHex(id));
        }

        finish();
    }

    private static String toHex(byte[] id) {
        StringBuilder hex = new StringBuilder();
        for (byte b : id) {
            if (hex.length() > 0) {
                hex.append('-');
            }
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }
}
