/*
 * Compile-time switches for logging and for mocking NFC reads, the service and photo data.
 */
package br.com.zenmelio.emlurb.tratador.util;

public class BuildSettings {

    public static final boolean IS_LOGCAT_ENABLED = true;
    public static final boolean IS_NFC_TAG_READ_MOCKING = false;
    public static final boolean IS_EMLURB_SERVICE_MOCKING = false;
    public static final boolean IS_PHOTO_DATA_MOCKING = false;

}
