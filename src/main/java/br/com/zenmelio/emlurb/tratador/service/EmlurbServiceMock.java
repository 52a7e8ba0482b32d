/*
 * Stands in for the real service with fixed, in-memory answers and no network access. The only
 * state is the logged-in user: doLogin sets it, and refreshToken, getCurrentUser and
 * hasAlreadyAuthenticated read it. Every asynchronous call answers at once, on the caller's
 * thread, through its success listener. The error listener is never invoked. Update checks never
 * report a new version, and the informative and FAQ lists are rebuilt with the same two entries on
 * each call.
 */
package br.com.zenmelio.emlurb.tratador.service;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;
import br.com.zenmelio.emlurb.tratador.model.FAQ;
import br.com.zenmelio.emlurb.tratador.model.Informative;
import br.com.zenmelio.emlurb.tratador.model.User;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmlurbServiceMock implements IEmlurbService{

    /**
     * Null until a successful doLogin, and set back to null by a failed one; doLogout leaves it
     * untouched.
     */
    private User user;

    @Override
    public void doLogin(String username, String password, Response.Listener successful,
                        Response.ErrorListener error) {
        // A username or password equal to "error" simulates a failed login. For example, ("error",
        // "x") clears the user and still calls onResponse(null), after which
        // hasAlreadyAuthenticated returns false.
        if (username.equals("error") || password.equals("error")) {
            user = null;
        } else {
            user = new User();
            // Any other pair gives a fresh user with profile "Tratador".
            user.setProfile("Tratador");
        }
        successful.onResponse(user);
    }

    @Override
    public void confirmDiscard(DiscardRecord record, Response.Listener successful, Response.ErrorListener error) {
        // Every confirmation succeeds, so PendentDeliveryService deletes each pending record it
        // sends through this mock.
        successful.onResponse(null);
    }

    @Override
    public void refreshToken(Response.Listener successful, Response.ErrorListener errorListener) {
        // Echoes whatever user login left, which is null if nobody has logged in.
        successful.onResponse(getCurrentUser());
    }

    /**
     * The callback is never invoked, matching hasAppUpdate always returning false.
     */
    @Override
    public void checkForNewVersion(String appVersion, NewAppVersionCallback newAppVersionCallback) {

    }

    @Override
    public User getCurrentUser() {
        return user;
    }

    @Override
    public void doLogout() {

    }

    @Override
    public boolean hasAlreadyAuthenticated() {
        return user != null;
    }

    @Override
    public boolean hasAppUpdate() {
        return false;
    }

    @Override
    public void setHasAppUpdate(boolean hasAppUpdate) {

    }

    @Override
    public String getNewAppVersionUrl() {
        return null;
    }

    @Override
    public void cancelAllRequests() {

    }

    /**
     * Builds a new list on each call with two entries numbered 1 and 2, both stamped with the
     * current time.
     */
    @Override
    public List<Informative> getInformatives() {
        List<Informative> informatives = new ArrayList<>();
        Informative informative;

        informative = new Informative();
        informative.setAction("Action 1");
        informative.setDate(new Date(System.currentTimeMillis()));
        informative.setNumber(1);
        informative.setTitle("Title 1");
        informatives.add(informative);

        informative = new Informative();
        informative.setAction("Action 2");
        informative.setDate(new Date(System.currentTimeMillis()));
        informative.setNumber(2);
        informative.setTitle("Title 2");
        informatives.add(informative);

        return informatives;
    }

    /**
     * Builds a new list on each call with two entries, each with a title, placeholder body text
     * and a download link.
     */
    @Override
    public List<FAQ> getFAQs() {
        List<FAQ> faqs = new ArrayList<>();
        FAQ faq;

        faq = new FAQ();
        faq.setTitle("FAQ text 1");
        faq.setText("Lorem ipsum dolor sit amet, consectetur adipiscing elit. Donec condimentum mauris " +
                "non diam cursus, eget finibus ipsum commodo. Vestibulum non felis feugiat, efficitur " +
                "leo vel, fringilla ante. Sed erat libero, facilisis nec felis vel, eleifend imperdiet " +
                "ex. Nam et tempor nisl. Donec semper vel eros ac placerat. Vestibulum aliquam tellus " +
                "consequat nisi rutrum, ac faucibus magna commodo. Ut ut urna et nulla sodales ornare " +
                "ut vel diam. Lorem ipsum dolor sit amet");
        faq.setUrlDownload("https://www.faq-docs.example/faq/1.pdf");
        faqs.add(faq);

        faq = new FAQ();
        faq.setTitle("FAQ text 2");
        faq.setText("Fusce non sem at ex dictum commodo. Fusce turpis sem, vehicula viverra mollis " +
                "non, finibus sit amet nulla. Donec sit amet arcu tincidunt, fermentum erat ut, " +
                "accumsan nunc. Mauris tempor mauris eu rhoncus pretium. Integer sit amet leo et " +
                "orci euismod varius. Class aptent taciti sociosqu ad litora torquent per conubia " +
                "nostra, per inceptos himenaeos. Phasellus non ex ac sapien pellentesque pulvinar " +
                "ultricies at lacus. Morbi vulputate euismod blandit. Quisque sit amet justo " +
                "condimentum, porta elit et, facilisis urna.");
        faq.setUrlDownload("https://www.faq-docs.example/faq/2.pdf");
        faqs.add(faq);

        return faqs;
    }
}
