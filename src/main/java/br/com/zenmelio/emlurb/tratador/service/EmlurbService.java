/*
 * Talks to the remote server over Volley for login, app-version checks and discard confirmation,
 * and keeps the login state those calls need. doLogin stores the returned user in a static field,
 * and every later request sends that user's token as a Bearer header. doLogin also saves the
 * username and password in private SharedPreferences, so refreshToken and the retry in
 * confirmDiscard can log in again. Every network call is asynchronous: it builds a request, adds
 * it to this instance's queue and reports through the listener or callback it was given.
 */
package br.com.zenmelio.emlurb.tratador.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import br.com.zenmelio.emlurb.tratador.model.DiscardRecord;
import br.com.zenmelio.emlurb.tratador.model.FAQ;
import br.com.zenmelio.emlurb.tratador.model.Informative;
import br.com.zenmelio.emlurb.tratador.model.User;
import br.com.zenmelio.emlurb.tratador.util.HttpStatusCode;
import br.com.zenmelio.emlurb.tratador.util.LogWrapper;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmlurbService implements IEmlurbService {

    private static final String TAG = IEmlurbService.class.getCanonicalName();

    /**
     * Preferences file name; the stored credentials live under the two keys below.
     */
    private static final String SHARED_PREFERENCES_NAME = IEmlurbService.class.getCanonicalName();

    private static final String SHARED_PREFERENCES_USERNAME_KEY = "user.username";

    private static final String SHARED_PREFERENCES_PASSWORD_KEY = "user.password";

    /**
     * Sent as the versionType query parameter in checkForNewVersion.
     */
    private static final String VERSION_TYPE = "2";

    /**
     * The emlurb.server.url system property points the app at another server, such as the
     * stand-in in stubs/.
     */
    private static final String SERVER_URL = System.getProperty("emlurb.server.url", "https://www.server.example");

    private static final String LOGIN_ENDPOINT = "/service/login";

    private final static String VERSION_VALIDATE_ENDPOINT = "/service/version/validate/";

    private static final String CONFIRM_DISCARD_ENDPOINT = "/service/bucket/confirm_discard";

    /**
     * newAppVersionUrl and currentUser are static, so every instance of this class sees the same
     * value. hasAppUpdate below differs: each instance keeps its own copy, starting as false.
     */
    private static String newAppVersionUrl;

    private static User currentUser;

    private final Context context;

    private final RequestQueue queue;

    private SharedPreferences sharedPref;

    private boolean hasAppUpdate;

    public EmlurbService(Context context) {
        this.context = context;
        this.sharedPref = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Each instance creates its own request queue.
        queue = Volley.newRequestQueue(context);
    }

    @Override
    public void doLogin(final String username, final String password, final Response.Listener listener,
                        final Response.ErrorListener errorListener) {
        // Username and password go in the query string, each passed through Uri.encode so
        // characters such as & or = cannot split the parameters.
        String url = SERVER_URL + LOGIN_ENDPOINT + "?";
        url += "username=" + Uri.encode(username);
        url += "&";
        url += "password=" + Uri.encode(password);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The response carries the auth token, so it is not logged
                LogWrapper.d(TAG, "doLogin response received.");

                // getString throws when a key is missing, so any absent field lands in the catch;
                // the credentials are saved only after all six fields were read.
                User user = new User();
                try {
                    user.setName(response.getString("userName"));
                    user.setEmail(response.getString("email"));
                    user.setProfile(response.getString("perfil"));
                    user.setAccessType(response.getString("accessType"));
                    user.setCompanyName(response.getString("companyName"));
                    user.setToken(response.getString("token"));

                    setAuthPassword(password);
                    setAuthUsername(username);
                } catch (Exception e) {
                    user = null;
                    LogWrapper.e(TAG, "Error while requesting login: " + e.getMessage());
                }

                // currentUser is replaced even when parsing failed, so a failed parse also clears
                // any previous login, and the listener then receives null.
                currentUser = user;

                if (listener != null) {
                    listener.onResponse(user);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error, currentUser and the stored credentials are left
                // unchanged.
                LogWrapper.e(TAG, "Error while requesting login: " + error.getMessage());

                if (errorListener != null) {
                    errorListener.onErrorResponse(error);
                }
            }
        });

        queue.add(jsonObjectRequest);
    }

    @Override
    public void checkForNewVersion(final String appVersion, final NewAppVersionCallback callback) {
        String url = SERVER_URL + VERSION_VALIDATE_ENDPOINT + "?";
        url += "versionType=" + VERSION_TYPE;
        url += "&";
        url += "intVersion=" + appVersion;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogWrapper.d(TAG, "checkForNewVersion response: " + response);

                try {
                    // A blank body means no update; any other body is taken as the URL of the new
                    // version without further checks.
                    if (response == null || response.trim().isEmpty()) {
                        LogWrapper.i(TAG, "There is no new app version.");
                        setHasAppUpdate(false);
                    } else {
                        setNewAppVersionUrl(response);
                        setHasAppUpdate(true);
                    }
                } catch (Exception e) {
                    LogWrapper.e(TAG, "Error while parsing new app version response: " + e.getMessage());
                }

                // The callback runs after any response, including one that failed to parse. On a
                // request error it is never called, and the update flag keeps its old value.
                if (callback != null) {
                    callback.onNewAppVersion();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogWrapper.e(TAG, "Error while requesting new app version: " + error.getMessage());
                if (error.networkResponse != null) {
                    int code = error.networkResponse.statusCode;
                    LogWrapper.e(TAG, "Response status code: " + code);
                }
            }
        }) {

            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // With no logged-in user the token is empty, and the header becomes just "Bearer
                // ".
                headers.put("Authorization", "Bearer " + getCurrentUserToken());

                return headers;
            }
        };

        queue.add(stringRequest);
    }

    @Override
    public User getCurrentUser() {
        return currentUser;
    }

    private String getCurrentUserToken() {
        return (currentUser != null) ? currentUser.getToken() : "";
    }

    @Override
    public boolean hasAlreadyAuthenticated() {
        // True whenever a username is stored. The username is written only by doLogin after a full
        // parse and cleared by doLogout, and this does not check that the token is still valid.
        return !getAuthUsername().isEmpty();
    }

    @Override
    public void refreshToken(Response.Listener listener, Response.ErrorListener errorListener) {
        // Logs in again with the stored credentials; after doLogout both are empty strings.
        doLogin(getAuthUsername(), getAuthPassword(), listener, errorListener);
    }

    @Override
    public void doLogout() {
        currentUser = null;
        setAuthPassword("");
        setAuthUsername("");
    }

    @Override
    public void confirmDiscard(final DiscardRecord record, final Response.Listener listener,
                               final Response.ErrorListener errorListener) {
        // The public entry allows exactly one re-login on a 401; the private overload carries that
        // flag.
        confirmDiscard(record, listener, errorListener, true);
    }

    private void confirmDiscard(final DiscardRecord record, final Response.Listener listener, final Response.ErrorListener errorListener,
                                final boolean shouldRetry) {

        JSONObject jsonRequest = new JSONObject();
        String bodyJson = null;

        try {
            jsonRequest.put("registrationNumber", record.getVehiclePlate());
            // ticketNumber, weight, latitude and longitude are stored as text and parsed here,
            // with the weight's comma turned into a dot, so "12,5" is sent as 12.5. Text that does
            // not parse throws NumberFormatException out of this method, since only JSONException
            // is caught.
            jsonRequest.put("ticketNumber", Long.valueOf(record.getTicketNumber()));
            jsonRequest.put("weight", Double.valueOf(record.getWeight().replace(',', '.')));
            jsonRequest.put("dateEvent", record.getEventDate().getTime());
            jsonRequest.put("latitude", Double.valueOf(record.getLatitude()));
            jsonRequest.put("longitude", Double.valueOf(record.getLongitude()));
            // Tags go in as the long values from getBucketTagListAsUnsignedLong, one array entry
            // per tag.
            jsonRequest.put("internalSerialNumber", new JSONArray(record.getBucketTagListAsUnsignedLong().toArray()));

            LogWrapper.d(TAG, "jsonRequest: " + jsonRequest);

            bodyJson = jsonRequest.toString();

            if (record.getPhotoPath() != null) {
                String photoAsString = record.getPhotoAsString();
                // The photo is spliced in by cutting the closing brace off the serialized object
                // and appending the field by hand. This needs no escaping because base64 text plus
                // the "jpg;" prefix holds no quotes or backslashes.
                bodyJson = bodyJson.substring(0, bodyJson.length() - 1);
                bodyJson += ", \"ticketImage\": \"" + photoAsString + "\" }";
            }

        } catch (JSONException ex) {
            LogWrapper.e(TAG, "Unable to build json request body.");
        }

        LogWrapper.d(TAG, "bodyJson: " + bodyJson);

        String url = SERVER_URL + CONFIRM_DISCARD_ENDPOINT;

        // Copied to a final local so the anonymous request below can read it in getBody.
        final String finalBodyJson = bodyJson;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogWrapper.d(TAG, "confirmDiscard response: " + response);

                if (listener != null) {
                    // The listener gets null rather than the server's response text.
                    listener.onResponse(null);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogWrapper.e(TAG, "Error while requesting confirmDiscard: " + error.getMessage());
                // -1 marks an error that carried no HTTP response, so such errors never take the
                // re-login branch.
                int code = -1;
                if (error.networkResponse != null) {
                    code = error.networkResponse.statusCode;
                    LogWrapper.i(TAG, "Response status code: " + code);
                }

                if (code == HttpStatusCode.HTTP_STATUS_CODE_UNAUTHORIZED && shouldRetry) {
                    LogWrapper.d(TAG, "Trying authenticate again.");
                    // The retry starts once doLogin gets any response, even one whose parse left
                    // currentUser null. It passes false, so a second 401 goes straight to
                    // errorListener instead of looping.
                    doLogin(getAuthUsername(), getAuthPassword(), new Response.Listener() {
                        @Override
                        public void onResponse(Object response) {
                            LogWrapper.d(TAG, "Authenticate retry was successful. Confirm discard again.");
                            confirmDiscard(record, listener, errorListener, false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            LogWrapper.d(TAG, "Authenticate retry was failed.");
                            if (error.networkResponse != null) {
                                int code = error.networkResponse.statusCode;
                                LogWrapper.i(TAG, "Response status code: " + code);
                            }

                            if (errorListener != null) {
                                errorListener.onErrorResponse(error);
                            }
                        }
                    });
                } else {
                    if (errorListener != null) {
                        errorListener.onErrorResponse(error);
                    }
                }
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // Same header rule as checkForNewVersion; the retried request reads the token set
                // by the re-login.
                headers.put("Authorization", "Bearer " + getCurrentUserToken());

                return headers;
            }

            @Override
            public byte[] getBody() {
                try {
                    return finalBodyJson.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    LogWrapper.e(TAG, "Error while building body: " + uee.getMessage());
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };

        queue.add(stringRequest);
    }

    private String getAuthPassword() {
        // Missing keys read as an empty string, which hasAlreadyAuthenticated treats as logged
        // out.
        return this.sharedPref.getString(SHARED_PREFERENCES_PASSWORD_KEY, "");
    }

    private String getAuthUsername() {
        return this.sharedPref.getString(SHARED_PREFERENCES_USERNAME_KEY, "");
    }

    private void setAuthPassword(String password) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putString(SHARED_PREFERENCES_PASSWORD_KEY, password);
        // commit writes synchronously, so the values are in place before the login listener runs.
        editor.commit();
    }

    private void setAuthUsername(String username) {
        SharedPreferences.Editor editor = this.sharedPref.edit();
        editor.putString(SHARED_PREFERENCES_USERNAME_KEY, username);
        editor.commit();
    }

    @Override
    public List<Informative> getInformatives() {
        return new ArrayList<>();
    }

    @Override
    public List<FAQ> getFAQs() {
        return new ArrayList<>();
    }

    @Override
    public void cancelAllRequests() {
        queue.cancelAll(this.context);
    }

    @Override
    public String getNewAppVersionUrl() {
        return newAppVersionUrl;
    }

    /**
     * Written through the static field, so every instance's getNewAppVersionUrl returns it.
     */
    private void setNewAppVersionUrl(String newAppVersionUrl) {
        EmlurbService.newAppVersionUrl = newAppVersionUrl;
    }

    @Override
    public boolean hasAppUpdate() {
        return hasAppUpdate;
    }

    @Override
    public void setHasAppUpdate(boolean hasAppUpdate) {
        this.hasAppUpdate = hasAppUpdate;
    }
}
