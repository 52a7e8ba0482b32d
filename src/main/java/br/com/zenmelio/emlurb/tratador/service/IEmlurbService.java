/*
 * Contract for authentication, discard confirmation, update checks and content lists. Network
 * calls report back through Volley success and error listeners, while state queries such as
 * getCurrentUser and hasAppUpdate return directly. ServiceFactory hands out one shared
 * implementation.
 */
package br.com.zenmelio.emlurb.tratador.service;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;
import br.com.zenmelio.emlurb.tratador.model.FAQ;
import br.com.zenmelio.emlurb.tratador.model.Informative;
import br.com.zenmelio.emlurb.tratador.model.User;

import com.android.volley.Response;

import java.util.List;

public interface IEmlurbService {

    void doLogin(String username, String password, Response.Listener successful, Response.ErrorListener error);

    void confirmDiscard(DiscardRecord discard, Response.Listener successful, Response.ErrorListener error);

    void refreshToken(Response.Listener successful, Response.ErrorListener error);

    /**
     * The implementation decides whether and when to call back. MainActivity re-checks
     * hasAppUpdate inside the callback before acting on it.
     */
    void checkForNewVersion(String appVersion, NewAppVersionCallback newAppVersionCallback);

    User getCurrentUser();

    void doLogout();

    boolean hasAlreadyAuthenticated();

    boolean hasAppUpdate();

    void setHasAppUpdate(boolean hasAppUpdate);

    String getNewAppVersionUrl();

    void cancelAllRequests();

    List<Informative> getInformatives();

    List<FAQ> getFAQs();

    /**
     * Implemented by MainActivity, which shows the update dialog when this is called.
     */
    interface NewAppVersionCallback {
        public void onNewAppVersion();
    }
}
