/*
 * Lazily creates one EmlurbService and returns that cached instance on every later call, whatever
 * context is passed.
 */
package br.com.zenmelio.emlurb.tratador.service;

import android.content.Context;

public class ServiceFactory {

    private static IEmlurbService service;

    public static IEmlurbService getEmlurbService(Context context) {
        if (service != null) {
            return service;
        }

        service = new EmlurbService(context);

        return service;
    }

}
