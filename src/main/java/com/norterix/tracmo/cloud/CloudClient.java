/*
 * Wraps the app's cloud REST API for accounts, devices, locations, notifications, firmware and
 * webhooks. Nearly every call builds a Volley request against the static baseUrl, gives it the
 * shared VolleyManager retry policy and queues it; pingServer goes through ReportManager instead.
 * Session state (email, bearer token, language, logged-in flag) is loaded from the TCLOUD_SP
 * preferences when the object is built, replaced by signIn and changePassword, and wiped by
 * clearPersonalData. Each response listener first records a last-internet timestamp, then maps the
 * reply through handleFailure or handleVolleyError, which clear the session on code 704 or HTTP
 * 401. deliverResult then posts a true, false or null result to the ResultCallback, and
 * network-class errors feed the throttled notifyNoInternet alert.
 */
package com.norterix.tracmo.cloud;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.StringRequest;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.norterix.tracmo.BrandKeys;
import com.norterix.tracmo.Object.G3Log;
import com.norterix.tracmo.Object.Reports;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.constant.AdvDataUtils;
import com.norterix.tracmo.constant.ApiConstants;
import com.norterix.tracmo.constant.AppState;
import com.norterix.tracmo.event.Wrapper;
import com.norterix.tracmo.ui.notification.NotificationHelper;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.NotificationDetailVO;

import io.paperdb.Paper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Instances keep per-user session fields, but baseUrl and clientId are static and every
 * constructor call rewrites them, so all instances share whatever the most recent construction
 * computed.
 */
public class CloudClient {

    private static final String TAG = "";

    /**
     * Static API root that every request builder appends a path to, for example baseUrl +
     * "/user/sign_in". It is assigned in the constructor, so a request built before any
     * CloudClient exists has no proper root.
     */
    public static String baseUrl;

    /**
     * Used for the preference files, string resources, the image directory and the notification.
     * Listeners capture it and use it long after the call that queued them returns.
     */
    private Context context;

    /**
     * Key inside the GCM_TOKEN preferences under which signOut reads the push token it sends. It
     * is public and non-final, so other code can read it or reassign it.
     */
    public static String pushTokenPrefKey = "mobileIdFlag";

    /**
     * Returns the in-memory language. The constructor loads it from the "language" preference,
     * falling back to getDefaultLocale, and updateLocale replaces it on success. Nothing in this
     * class writes it back to preferences.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * The email and token mirror the TCLOUD_SP entries. signIn sets both, changePassword replaces
     * only the token, and clearPersonalData empties both. Every authenticated getHeaders reads
     * accessToken at the moment Volley asks for headers.
     */
    private String  email;
    private String  accessToken;
    private String  language;
    /**
     * Becomes true in the constructor when a stored token exists, or after a successful signIn.
     * Only clearPersonalData sets it back to false; changePassword leaves it unchanged.
     */
    private boolean loggedIn = false;

    /**
     * Sent as X-Client-Id by addClientIdHeader. It is set per build flavor in the constructor and
     * is static, so it is shared by all instances.
     */
    private static String clientId;

    // The reason_string key, one value shared with the stand-in cloud (standin.cloud.Locations.KEY).
    private static final byte[] keyBytes = "location-key-16b".getBytes(StandardCharsets.US_ASCII);

    /**
     * Shows the local "no internet" alert from notifyNoInternet.
     */
    private NotificationHelper notifier;

    /**
     * Stored in a field so the onConnected callback built in logoutGoogle can sign out and
     * disconnect through the same client it was registered on.
     */
    private com.google.android.gms.common.api.GoogleApiClient googleApiClient;

    public CloudClient(Context context) {

        this.context = context;

        // Both branches build the same base URL; only the client id differs, chosen by comparing
        // the app's flavor suffix with the brand key.
        if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
            baseUrl = ApiConstants.getBaseUrl() + ApiConstants.getApiVersion();
            clientId = "cubitag";
        } else {
            baseUrl = ApiConstants.getBaseUrl() + ApiConstants.getApiVersion();
            clientId = "tracmo";
        }

        TracMoUtils.logDebug(TAG, baseUrl + " my_tracmo");

        // TCLOUD_SP holds the session: email, access_token, type and language. signIn,
        // changePassword and updateDeviceTrackable write to it, and clearPersonalData clears it.
        SharedPreferences sp = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
        email = sp.getString("email", "");
        accessToken = sp.getString("access_token", "");
        language = sp.getString("language", getDefaultLocale());
        
        // The stored token is not checked with the server here; a non-empty value alone marks the
        // user as logged in. Use verifyToken to confirm it with the cloud.
        if (!accessToken.isEmpty()) {
            loggedIn = true;
        }

        // Created once per client and reused by every notifyNoInternet call.
        notifier = new NotificationHelper();
    }

    /**
     * Supplies the language value from the device's default locale. It is the fallback for the
     * saved language and the Accept-Language header for signUp, signIn, resendConfirmation,
     * forgetPassword, deleteTracMo and deleteM1. The stored user language is not consulted here.
     */
    private String getDefaultLocale() {
        TracMoUtils.logVerbose(TAG,"getDefaultLocale: "+Locale.getDefault().getLanguage());

        if (Locale.getDefault().getLanguage().contains("")) {
            TracMoUtils.logVerbose(TAG, "");
            return "";
        } else if (Locale.getDefault().getLanguage().contains("")) {
            TracMoUtils.logVerbose(TAG, "");
            return "";
        } else if (Locale.getDefault().getLanguage().contains("")) {
            TracMoUtils.logVerbose(TAG, "");
            return "";
        }else if(Locale.getDefault().getLanguage().contains("")){
            TracMoUtils.logVerbose(TAG, "");
            return "";
        }else{
            TracMoUtils.logVerbose(TAG, "");
            return "";
        }

    }

    /**
     * Generate a new request id for each volley request.
     */
    private String generateRequestId() {
        // Called inside getHeaders, so each header build gets its own random UUID as X-Request-ID.
        // Two requests never share an id through this method.
        return UUID.randomUUID().toString();
    }

    /**
     * Called every time that we get a successful network response from server
     * to decide whether we should send "No Internet" notification
     */
    private void saveLastInternetTimestamp() {
        // Called at the top of every response listener, including replies whose result is false,
        // because any parsed reply shows the server was reachable. Error listeners never call it.
        // notifyNoInternet measures the offline period from this value. commit writes
        // synchronously, so the timestamp is on disk before the listener goes on.
        Long now = System.currentTimeMillis();
        // Opened through the application context rather than the stored context, under the same
        // preference name that notifyNoInternet reads and clearPersonalData clears.
        SharedPreferences internalSharedPreferences = TracMoApp.getInstance().getApplicationContext().getSharedPreferences("", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = internalSharedPreferences.edit();
        editor.putLong("last_internet_timestamp", now);
        editor.commit();
    }

    /**
     * Registers this phone's push token with the signed-in account. It POSTs the device object to
     * /user with an override header asking the server to treat the call as PATCH. The token goes
     * in the body; the Authorization header carries the current session.
     */
    public void refreshPushToken(final String gcmToken, final ResultCallback callback) {
                TracMoUtils.logWarning(TAG, "refreshPushToken");

        try {
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("platform", "android");
            deviceObj.put("identifier", TracMoUtils.getDeviceIdentifier());
            deviceObj.put("push_token", gcmToken);
            deviceObj.put("voip_token", "");

            // Additional info for diagnosis
            deviceObj.put("model", Build.MODEL);
            // Sends the OS release string here, while signIn sends the numeric SDK level as
            // os_version.
            deviceObj.put("os_version", Build.VERSION.RELEASE);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", deviceObj);

            Log.i(TAG, "refreshPushToken: "+jsonObject.toString());

            // The anonymous subclass overrides getHeaders, so headers, including the bearer token,
            // are built when Volley sends the request, not when this method runs.
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG, "refreshPushToken: "+response.toString());
                            saveLastInternetTimestamp();
                            // The result and info go straight to the callback without
                            // handleFailure, so a body code of 704 does not clear the session on
                            // this path. An HTTP 401 still does, through handleVolleyError.
                            deliverResult(response.optBoolean("result"), response.optString("info"), callback);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(TAG, "refreshPushToken: "+error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    // Tunnels a PATCH through POST; the verb actually sent is POST.
                    params.put("X-HTTP-Method-Override", "PATCH");
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Reflects the in-memory flag only; see loggedIn for what changes it.
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Ends the local Facebook SDK session without any cloud call. clearPersonalData calls it when
     * the saved account type is "facebook".
     */
    public void logoutFacebook() {
        TracMoUtils.logInfo(TAG, "logoutFacebook");

        LoginManager.getInstance().logOut();
    }

    /**
     * Signing out of Google needs a connected GoogleApiClient. This method builds one, starts an
     * asynchronous connect and does the sign-out later in onConnected, so it returns before
     * sign-out happens. clearPersonalData calls it when the saved account type is "google".
     */
    public void logoutGoogle() {
        TracMoUtils.logInfo(TAG, "logoutGoogle");

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions.Builder gsob = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        // Uses the same web client id string resource that getGoogleAccessToken sends when
        // exchanging an authorization code.
        gsob.requestIdToken(context.getString(R.string.google_oauth_web_client_id));

        GoogleSignInOptions signInOptions = gsob.build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        com.google.android.gms.common.api.GoogleApiClient.Builder temp = new com.google.android.gms.common.api.GoogleApiClient.Builder(context);
        temp.addConnectionCallbacks(new com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle bundle) {
                TracMoUtils.logDebug(TAG, "mGoogleApiClient onConnected");

                // The check guards the sign-out call. The client is disconnected right after
                // signOut so the connection does not stay open.
                if (googleApiClient.isConnected()) {
                    com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(googleApiClient);
                    googleApiClient.disconnect();
                }
            }

            @Override
            public void onConnectionSuspended(int i) {
            }
        });

        temp.addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, signInOptions);

        // Overwrites any client made by an earlier call; the field always refers to the latest
        // one, which is the client onConnected reads.
        googleApiClient = temp.build();

        googleApiClient.connect();
    }

    /**
     * Takes a complete URL from the caller instead of building on baseUrl. On success the whole
     * response JSON, as a string, goes to the callback for the caller to parse; otherwise
     * handleFailure decides the message.
     */
    public void getPathLogNextPaged(final String url, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "getPathLogNextPaged");
        TracMoUtils.logVerbose(TAG, url);

        try {
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, url,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);
                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());

                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Sends an empty POST to /user/locale with the new locale in the Accept-Language header. Only
     * when the server answers result true does the in-memory language change, so a failed call
     * leaves getLanguage returning the old value.
     */
    public void updateLocale(final String locale, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "locale");

        try {
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/locale",
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                // Updated only in memory. The "language" preference the
                                // constructor reads is not written, so a new CloudClient starts
                                // from the stored or default value again.
                                language = locale;
                                deliverResult(true, null, callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("Accept-Language", locale);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Get the access token as a Bearer authorization value
     */
    public String getBearerToken() {
        // Builds the header value from the token held at call time. A later signIn or
        // changePassword changes what the next call returns, not values already handed out.
        return "Bearer " + accessToken;
    }

    /* email: email address
     * password: password
     **/
    public void signUp(final String email, final String rawPassword, final ResultCallback callback) {
        // Creates an account with no Authorization header; the response gives no token and the
        // session is not changed. The raw password is sent as both password and confirmation, so
        // the two always match.
        TracMoUtils.logWarning(TAG, "singUp");

        try {
            JSONObject userObj = new JSONObject();
            userObj.put("email", email);
            userObj.put("password", rawPassword);
            userObj.put("password_confirmation", rawPassword);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userObj);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());
                            saveLastInternetTimestamp();

                            boolean result = response.optBoolean("result");
                            int code = response.optInt("code");

                            // Only a failed reply with code 41013 has its info prefixed. For
                            // example, info "Please confirm" becomes "41013Please confirm", so the
                            // callback can recognise the case from the string alone. A successful
                            // reply passes info unchanged.
                            if (!result && code == 41013) {
                                deliverResult(result, "41013" + response.optString("info"), callback);
                            } else {
                                deliverResult(result, response.optString("info"), callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    // Uses the device default locale, not the saved user language, because no
                    // session exists yet.
                    params.put("Accept-Language", getDefaultLocale());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    // Adds X-Client-Id so the server can tell which branded client the account
                    // belongs to.
                    addClientIdHeader(params);

                    Log.i(TAG, params.toString());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Invoke password change API with old password and new password.
     * - If successful, the new access token will be returned and saved locally
     *
     * @param oldPassword old password
     * @param newPassword new password
     * @param callback callback for pass the action result
     */
    public void changePassword(final String oldPassword, final String newPassword, final ResultCallback callback) {
        // Uses the email held in memory, so it only makes sense after signIn or after a
        // constructor that loaded a stored email. The device identifier goes in the body alongside
        // the old and new passwords.
        TracMoUtils.logWarning(TAG, "changePassword");

        try {
            JSONObject userObj = new JSONObject();
            userObj.put("email", email);
            userObj.put("password", oldPassword);
            userObj.put("new_password", newPassword);
            userObj.put("new_password_confirmation", newPassword);

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("identifier", TracMoUtils.getDeviceIdentifier());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userObj);
            jsonObject.put("device", deviceObj);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.PUT, baseUrl + "/user", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                // The server issues a new token. It replaces both the field and
                                // the stored access_token, so later requests and later CloudClient
                                // instances use it. loggedIn is left as it was.
                                accessToken = response.optString("access_token");

                                SharedPreferences.Editor editor = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit();

                                editor.putString("access_token", accessToken);
                                editor.apply();

                                deliverResult(true, null, callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    // Read when Volley sends the request, so this is still the old token. It is
                    // only swapped in the success listener above.
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    params.put("X-App-Version", "");

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Verify the token
     *
     * @param callback callback for pass the action result
     */

    public void verifyToken(final ResultCallback callback) {
        // Sends an empty POST to /user/verify using the stored token. The callback gets only the
        // result flag with null info. A false flag bypasses handleFailure, so body code 704 does
        // not clear data here, while HTTP 401 still does through handleVolleyError.
        TracMoUtils.logWarning(TAG, "tokenVerify");

        try {
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/verify",
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            deliverResult(response.optBoolean("result"), null, callback);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Update the device photo using URL
     *
     * @param photoUrl photo url
     * @param callback callback for pass the action result
     */

    public void updateDevicePhotoUrl(final String deviceId, final String photoUrl, final ResultCallback callback) {
        // Sets a device's photo from a URL: the device id goes in the path and the URL goes in the
        // body under device.photo. On success the server's "photo" value, possibly rewritten by
        // the server, is passed to the callback.
        TracMoUtils.logWarning(TAG, "updateDevicePhoto-url");
        try {
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("photo", photoUrl);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", deviceObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/device/photo/" + deviceId, jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();
                            if (response.optBoolean("result")) {
                                deliverResult(true, response.optString("photo"), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Shows the "no internet" alert at most once per day, and only after more than ten minutes
     * without any server reply. Both timestamps live in the internal preferences:
     * saveLastInternetTimestamp writes the last reply time, and this method writes the last alert
     * time.
     */
    public void notifyNoInternet() {

        Long now = System.currentTimeMillis();

        // Check not-sent period
        SharedPreferences internalSharedPreferences = context.getSharedPreferences("", Context.MODE_PRIVATE);
        // A default of 0 means no alert has been recorded, so the first check always passes.
        Long lastSentTimestamp = internalSharedPreferences.getLong("no_internet_timestamp", 0L);
        // 86400000 ms is 24 hours. Example: an alert 23 hours ago gives 82800000, which is less
        // than the limit, so the method returns without checking connectivity at all.
        if (now - lastSentTimestamp < 86400000L) {
            return;
        }

        // Check no-internet period

        Long lastNetworkTime = internalSharedPreferences.getLong("last_internet_timestamp", 0L);

        // 10 * 60 * 1000 is 600000 ms. Example: a last reply 9 minutes ago gives 540000, which is
        // at most 600000, so no alert. With no recorded reply the stored value is 0 and the gap is
        // always large enough.
        if (now - lastNetworkTime <= 10 * 60 * 1000) {
            return;
        }

        // Shows an alert notification titled with the app name and carrying the no-internet text.
        notifier.showAlertNotification(context, context.getString(R.string.app_name), context.getString(R.string.notification_no_internet), 0, true, null);

        SharedPreferences.Editor editor = internalSharedPreferences.edit();
        // Recorded only after the alert is shown, which starts the 24-hour quiet period. commit
        // writes synchronously, so a quick second call already sees it.
        editor.putLong("no_internet_timestamp", now);
        editor.commit();
    }

    /**
     * Puts X-Client-Id into the given map and returns that same map. Callers ignore the return
     * value and rely on the map being changed in place.
     */
    private HashMap<String, String> addClientIdHeader(HashMap<String, String> params) {
        params.put("X-Client-Id", clientId);

        return params;
    }

    /**
     * Unbinds a tracker with a DELETE to /device carrying a JSON body with device_id. Success
     * gives null info; failures go through handleFailure.
     */
    public void deleteTracMo(final String deviceId, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "deleteTracMo");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", deviceId);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.DELETE, baseUrl + "/device",
                    jsonObject, new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    saveLastInternetTimestamp();
                    if (response.optBoolean("result")) {
                        deliverResult(true, null, callback);
                    } else {
                        handleFailure(response, callback);
                    }
                }
            },
                    new ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    // Sends the device default locale so server messages match the phone's
                    // language.
                    params.put("Accept-Language", getDefaultLocale());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            // Add the request to the RequestQueue.
            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Sign in with email and password or Facebook Token/Google Token
     *
     * @param authString             authentication string
     * @param authServiceProvider authentication service provider
     * @param password            password/token
     */
    public void signIn(final String authString, final String authServiceProvider, final String password, final String pushToken, final ResultCallback callback) {

        // Signs in one of two ways. With an empty provider, email and password go in the body.
        // With a provider name, the body carries only the device and the provider token travels in
        // headers. Either way the device object registers the push token, so a successful sign-in
        // also ties this phone to the account.
        TracMoUtils.logWarning(TAG, "signIn " + pushToken);

        try {
            JSONObject jsonObject = new JSONObject();

            // Only email/password sign-in has a "user" object; social sign-in leaves it out and
            // relies on the OAuth headers below.
            if (authServiceProvider.isEmpty()) {
                JSONObject userObj = new JSONObject();
                userObj.put("email", authString);
                userObj.put("password", password);

                jsonObject.put("user", userObj);
            }

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("platform", "android");
            deviceObj.put("identifier", TracMoUtils.getDeviceIdentifier());
            deviceObj.put("push_token", pushToken);

            // Additional info for diagnosis
            deviceObj.put("model", TracMoUtils.getDeviceName());
            // Sent as the numeric API level turned into a string, unlike refreshPushToken, which
            // sends the release name.
            deviceObj.put("os_version", String.valueOf(Build.VERSION.SDK_INT));

            jsonObject.put("device", deviceObj);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/sign_in", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            saveLastInternetTimestamp();

                            boolean result = response.optBoolean("result");
                            String token = response.optString("access_token");
                            // Both conditions are needed. A true result without an access_token is
                            // treated as a failure, so the session is never set to an empty token.
                            if (result && !token.isEmpty()) {
                                // For social sign-in authString is still stored as the email,
                                // whatever the caller passed.
                                email = authString;
                                accessToken = token;
                                loggedIn = true;
                                SharedPreferences.Editor editor = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit();
                                editor.putString("email", email);
                                // The provider is stored as "type" so clearPersonalData can later
                                // log out of Facebook or Google. An empty string means an email
                                // account and triggers no social logout.
                                editor.putString("type", authServiceProvider);
                                editor.putString("access_token", token);
                                editor.apply();

                                // On success the callback gets the "main" section of the response
                                // rather than info, so the caller receives the user's main data in
                                // the same round trip.
                                deliverResult(true, response.optString("main"), callback);

                            } else {
                                // Failures use two result values: false with a "41013" prefix for
                                // that code, and null for every other server-side failure. Callers
                                // must treat null as a possible result.
                                int resultCode = response.optInt("code");
                                if (resultCode == 41013) {
                                    deliverResult(false, "41013" + response.optString("info"), callback);
                                } else {
                                    deliverResult(null, response.optString("info"), callback);
                                }
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accept-Language", getDefaultLocale());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    addClientIdHeader(params);

                    TracMoUtils.logDebug(TAG, params.get("X-Client-Id") + " X-Client-Id");

                    // An email sign-in stops here with only the language, request id and client id
                    // headers.
                    if (authServiceProvider.isEmpty()) {
                        return params;

                    } else {
                        String apiUrl = "";
                        // Only "facebook" picks the Graph URL; any other non-empty provider,
                        // including "google", gets the Google userinfo URL.
                        if (authServiceProvider.equals("facebook")) {
                            apiUrl = "https://graph.facebook.com/v3.2/me";

                        } else {
                            apiUrl = "https://www.googleapis.com/userinfo/v2/me";
                        }

                        // For social sign-in the password argument holds the provider's access
                        // token, sent as an OAuth header so the server can check it against the
                        // URL given in X-Auth-Service-Provider.
                        params.put("Authorization", "OAuth " + password);
                        params.put("X-Auth-Service-Provider", apiUrl);
                        params.put("X-App-Version", "");

                        return params;
                    }
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Fetches one page of the M1 list. The page string is put into the query by String.format; for
     * example page "3" gives baseUrl + "/m1?page=3". On success the full response JSON string goes
     * to the callback.
     */
    public void getM1Page(String page, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "" + page);

        try {
            String morgeUrl = "";

            morgeUrl = String.format(baseUrl + "/m1?page=%s", page);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, morgeUrl,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString() + "");

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);
                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString() + "");

                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Resend confirmation email
     *
     * @param email    email address
     * @param callback callback
     */
    public void resendConfirmation(final String email, final ResultCallback callback) {
        // Runs without a session, using only the language, request id and client id headers. The
        // result and info go straight to the callback, for true and false alike.
        TracMoUtils.logWarning(TAG, "resendConfirmation");

        try {
            JSONObject userObj = new JSONObject();
            userObj.put("email", email);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/confirmation", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();
                            deliverResult(response.optBoolean("result"), response.optString("info"), callback);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accept-Language", getDefaultLocale());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    addClientIdHeader(params);

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Asks for a device's last scan record. The id is appended to the path; on success the full
     * JSON reply is passed on, and otherwise handleFailure maps it.
     */
    public void getDeviceLastScan(final String deviceId, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "" + deviceId);

        try {
            String morgeUrl = "";

            morgeUrl = baseUrl + "/device/lastscan/" + deviceId;

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, morgeUrl,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString() + "");

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString() + "");
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Asks the cloud whether a Station has lately seen the tag. The whole JSON response
     * ({result, code, info, in_t4_range, in_t4_range_ttl}) is passed to the callback on success.
     *
     * @param deviceId major/minor id of the tag
     * @param callback callback
     */
    public void checkInT4Range(final String deviceId, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "checkInT4Range " + deviceId);

        try {
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, baseUrl + "/station/device/in_range/" + deviceId,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            // Only the result flag decides success; the in-range fields are left
                            // for the caller to read from the JSON string.
                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Get the link for password reset
     *
     * @param email    email address
     * @param callback callback
     */
    public void forgetPassword(final String email, final ResultCallback callback) {
        // Requests a password-reset mail without a session. It follows the same rule as signUp:
        // only a false result with code 41013 gets its info prefixed with "41013".
        TracMoUtils.logWarning(TAG, "forgetPassword");

        try {
            JSONObject userObj = new JSONObject();
            userObj.put("email", email);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/password", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            boolean result = response.optBoolean("result");
                            int code = response.optInt("code");

                            if (!result && code == 41013) {
                                deliverResult(result, "41013" + response.optString("info"), callback);
                            } else {
                                deliverResult(result, response.optString("info"), callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Accept-Language", getDefaultLocale());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    addClientIdHeader(params);

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Deletes the files directly inside the app-private image directory, which getDir creates if
     * it is missing. The return values of delete are ignored, so a file that cannot be removed
     * stays without any report.
     */
    private void clearImageCache() {
        ContextWrapper cw = new ContextWrapper(this.context);
        // app-private directory holding the cached images
        File dirImages = cw.getDir("imageDir", Context.MODE_PRIVATE);

        // Returns early when the path is not a directory, leaving nothing to delete.
        if (dirImages.isDirectory() == false) {
            return;
        }

        File[] children = dirImages.listFiles();
        for (File child : children) {
            child.delete();
        }
    }

    // callback을 리스너에서 콜백을 통해 반환
    public void getPathLog(final String deviceId, final String pageNumber, final ResultCallback callback) {
        // Fetches the location log for one device. The URL is built only from baseUrl and the
        // device id, so the page number does not change the request. On success the whole JSON
        // reply is passed on.
        TracMoUtils.logWarning(TAG, "getPathLog");

        try {
            String morgeUrl = "";

            morgeUrl = String.format(baseUrl + "/location/" + deviceId);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, morgeUrl,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, "getPathLog: " + response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);

                            } else {
                                int code = response.optInt("code");
                                // A body code of 503 is delivered as result null with the full
                                // JSON, so the callback can tell it apart from an ordinary
                                // failure. Other codes go through handleFailure.
                                if (code == 503) {
                                    // Delegate processing to callback (pass result null for identification)
                                    deliverResult(null, response.toString(), callback);
                                } else {
                                    handleFailure(response, callback);
                                }
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Sends a report through ReportManager's Retrofit call. Success, an error status or a
     * transport failure all end in signOut(callback), so the callback only ever receives the
     * sign-out result, never the report result.
     */
    public void pingServer(final ResultCallback callback) {
        ReportManager.sendReport(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                // Records connectivity for any HTTP response, including error statuses, because a
                // response of any status shows the server was reached.
                saveLastInternetTimestamp();

                if (response.isSuccessful()) {
                    TracMoUtils.logInfo(TAG, "");

                } else {
                    try {
                        // Reads the error body as JSON only to log its code and "message"; any
                        // parsing problem is logged and does not change the flow.
                        JSONObject jsonObj = new JSONObject(response.errorBody().string());
                        TracMoUtils.logVerbose(TAG, "code: " + response.code() + " /message: " + jsonObj.getString("message"));

                    } catch (Exception e) {
                        TracMoUtils.logInfo(TAG, e.toString());
                    }
                }

                signOut(callback);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                TracMoUtils.logVerbose(TAG, "onFailure");

                signOut(callback);
            }
        });
    }

    /**
     * Exchange a Google authorization code for an access token, then sign in with it
     *
     * @param authString authString
     * @param authCode   authCode
     */
    public void getGoogleAccessToken(final String authString, final String authCode, final String pushToken, final ResultCallback callback) {
        // Exchanges a Google authorization code for an access token at Google's token endpoint,
        // then chains into signIn with provider "google". The caller's callback therefore receives
        // signIn's result on success.
        TracMoUtils.logWarning(TAG, "getGoogleAccessToken");

        Request<String> request = new StringRequest(Request.Method.POST,
                "https://www.googleapis.com/oauth2/v4/token",

                new Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        saveLastInternetTimestamp();

                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject(response);

                            String token = jsonObject.optString("access_token");
                            // An empty access_token means Google refused the exchange. The
                            // callback gets null and Google's error_description, the same null
                            // result signIn uses for failures.
                            if (token.isEmpty()) {
                                token = jsonObject.optString("error");

                                deliverResult(null, jsonObject.optString("error_description"), callback);
                            } else {

                                // Reuses signIn with the fresh token as the "password", so it
                                // travels in the OAuth header and the session is saved exactly as
                                // for any social sign-in.
                                signIn(authString, "google", token, pushToken, callback);
                            }
                        } catch (JSONException e) {
                            TracMoUtils.logError(TAG, e.toString());
                        }
                    }
                },
                new ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        TracMoUtils.logError(TAG, error.toString());
                        handleVolleyError(error, callback);
                    }
                }) {
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> postParams = new HashMap<String, String>();

                postParams.put("grant_type", "authorization_code");
                postParams.put("code", authCode);
                postParams.put("client_id", context.getString(R.string.google_oauth_web_client_id));
                // Both client credentials come from string resources, so they ship inside the app.
                postParams.put("client_secret", context.getString(R.string.google_oauth_web_client_secret));

                return postParams;
            }
        };

        request.setRetryPolicy(VolleyManager.retryPolicy);
        VolleyManager.getInstance().addToRequestQueue(request);
    }

    /**
     * POSTs a "device" object to /device/<deviceId>. The server's result and info go directly to
     * the callback without handleFailure, so code 704 does not clear data on this path.
     */
    public void updateDeviceContent(final String deviceId, final String title,
                                    final String content, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "updateDeviceContent");

        try {
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("identifier", title);
            deviceObj.put(deviceId, content);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", deviceObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/device/" + deviceId, jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG,"updateDeviceContent " + response.toString());

                            saveLastInternetTimestamp();
                            deliverResult(response.optBoolean("result"), response.optString("info"), callback);
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Tells the cloud to end this phone's session and drop its push token. Local data is wiped
     * after any outcome: a success reply, a failure reply or a network error.
     */
    public void signOut(final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "signOut");

        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("platform", "android");
            deviceObj.put("identifier", TracMoUtils.getDeviceIdentifier());
            // The push token is read from the GCM_TOKEN preferences under pushTokenPrefKey; when
            // none is stored an empty string is sent.
            deviceObj.put("push_token", context.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE).getString(pushTokenPrefKey, ""));

            jsonObject.put("device", deviceObj);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/sign_out", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG, "signOut: " + response.toString());

                            saveLastInternetTimestamp();

                            // deliverResult only posts the callback to the Handler, so
                            // clearPersonalData below finishes first and the callback already sees
                            // the cleared session.
                            if (response.optBoolean("result")) {
                                deliverResult(true, null, callback);

                            } else {
                                handleFailure(response, callback);
                            }
                            clearPersonalData();
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(TAG, "signOut: " + error.toString());

                            // A transport error is reported as a plain internal error without
                            // going through handleVolleyError, so there is no second session wipe
                            // before the one below.
                            deliverResult(false, context.getString(R.string.caution_c_internal_error), callback);

                            clearPersonalData();

                            // The same four Volley error types as in handleVolleyError count as
                            // lost connectivity and may trigger the throttled alert.
                            if (error instanceof TimeoutError || error instanceof NoConnectionError
                                    || error instanceof ServerError || error instanceof NetworkError) {
                                notifyNoInternet();
                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    addClientIdHeader(params);

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Unbinds an M1 with a DELETE carrying device_id in a JSON body. On success the full JSON
     * reply is passed on. Failures deliver the "message" field rather than "info" and skip
     * handleFailure, so code 704 does not clear the session here.
     */
    public void deleteM1(final String deviceId, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "deleteM1 " + deviceId);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", deviceId);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.DELETE, baseUrl + "/m1",
                    jsonObject, new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    saveLastInternetTimestamp();

                    boolean result = response.optBoolean("result");

                    if (result) {
                        deliverResult(result, response.toString(), callback);
                    } else {
                        deliverResult(result, response.optString("message"), callback);

                    }
                }
            },
                    new ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("Accept-Language", getDefaultLocale());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            // Add the request to the RequestQueue.
            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * get user main info
     *
     * @param callback callback
     */

    public void getUserMain(final ResultCallback callback) {
        // Loads the signed-in user's main data with a GET that still carries a JSON body setting
        // triangulation to false. On success only the "main" value goes to the callback, as a
        // string.
        TracMoUtils.logWarning(TAG, "getUserMain");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("triangulation", false);


            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, baseUrl + "/user/main", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.optString("main"), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());

                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    String token = ("Bearer " + accessToken);
                    // Sets Content-Type explicitly for the body sent with this GET.
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", token);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    params.put("X-App-Version", "");

                    // Also sends the client id, which most other authenticated calls leave out.
                    addClientIdHeader(params);

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Asks the cloud to start or stop ringing a device; the on flag goes in the body as "ringing".
     * Code 503 in a failed reply is passed on as result null with the full JSON, like getPathLog.
     */
    public void ringDevice(final String deviceId, final boolean on, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "ring");

        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("identifier", deviceId);
            deviceObj.put("ringing", on);

            jsonObject.put("device", deviceObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/device/ring", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, null, callback);

                            } else {
                                int code = response.optInt("code");
                                if (code == 503) {
                                    // Delegate processing to callback (Pass result null for identification)
                                    deliverResult(null, response.toString(), callback);
                                } else {
                                    handleFailure(response, callback);
                                }
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Turns community search for a device on or off. The checkbox maps to status "lost" when
     * checked and "none" when cleared, and that status is sent with a PUT.
     */
    public void updateCrowdSearch(final String deviceId, final boolean isChecked, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "updateCrowdSearch");

        try {
            JSONObject jsonObject = new JSONObject();

            if (isChecked) {
                jsonObject.put("status", "lost");
            } else {
                jsonObject.put("status", "none");
            }


            TracMoUtils.logInfo(TAG, jsonObject.toString());

            // The status is reported to ReportManager before the cloud request is queued, so the
            // report happens even if the PUT later fails.
            ReportManager.reportCommunitySearchStatus(deviceId, jsonObject.getString("status"));

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.PUT, baseUrl + "/device/crowd_search/" + deviceId, jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, null, callback);

                            } else {
                                int code = response.optInt("code");

                                // Code 503 is passed on as result null with the full JSON; every
                                // other failure goes through handleFailure.
                                if (code == 503) {
                                    // Pass result null for identification
                                    deliverResult(null, response.toString(), callback);
                                } else {
                                    handleFailure(response, callback);
                                }
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Posts a sign-out for the given device identifier with an empty push token. There is no
     * callback, so deliverResult does nothing here. handleFailure still acts on code 704, and
     * clearPersonalData runs after every response or error, so this call also wipes this app's
     * local session.
     */
    public void signOutDevice(String deviceId) {
        TracMoUtils.logWarning(TAG, "signOut");

        try {
            JSONObject jsonObject = new JSONObject();

            JSONObject deviceObj = new JSONObject();
            deviceObj.put("platform", "android");
            deviceObj.put("identifier", deviceId);
            deviceObj.put("push_token", "");

            jsonObject.put("device", deviceObj);
            Log.i("APIConstant", jsonObject.toString());
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/sign_out", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG, "signOut: " + response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, null, null);

                            } else {
                                handleFailure(response, null);
                            }
                            clearPersonalData();
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i(TAG, "signOut: " + error.toString());
                            deliverResult(false, context.getString(R.string.caution_c_internal_error), null);

                            clearPersonalData();

                            if (error instanceof TimeoutError || error instanceof NoConnectionError
                                    || error instanceof ServerError || error instanceof NetworkError) {
                                notifyNoInternet();

                            }
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());
                    addClientIdHeader(params);
                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Put the result in a callback and return it
     *
     * @param result result
     * @param info   info
     */
    private static void deliverResult(final Boolean result, final String info, final ResultCallback callback) {

        // A null callback is allowed and simply drops the result, as signOutDevice relies on.
        if (callback != null) {
            // new Handler() binds to the calling thread's Looper. The callback runs as a later
            // message on that thread, after the current listener has finished, and creation fails
            // on a thread without a Looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result, info);
                }
            });
        }
    }

    /**
     * Wipes all local account state in a fixed order. It signs out of the social provider, resets
     * the session fields, keeps the FCM token, clears preferences and caches, then empties the
     * database tables, the tracker manager and the Paper store. Callers include the sign-out
     * paths, handleFailure on code 704 and handleVolleyError on HTTP 401.
     */
    public void clearPersonalData() {
        TracMoUtils.logInfo(TAG, "clearPersonalDate");


        SharedPreferences cloudSharedPreferences = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
        // The account type must be read before the TCLOUD_SP file is cleared below, or the social
        // logout would never be chosen.
        String userAccountType = cloudSharedPreferences.getString("type", "");

        switch (userAccountType) {
            case "facebook":
                logoutFacebook();
                break;

            case "google":
                logoutGoogle();
                break;

            default:
                break;
        }

        // Resets memory first, so any request that builds its headers after this point sends an
        // empty bearer token.
        loggedIn = false;
        email = "";
        accessToken = "";

        // keep the FCM token across sign-out

        String fcmToken = cloudSharedPreferences.getString("gcm_token", "");
        TracMoUtils.logWarning(TAG, fcmToken + "_fcmToken");
        // The FCM token is copied from TCLOUD_SP into the GCM_TOKEN preferences before TCLOUD_SP
        // is cleared, so it survives sign-out. If no token is stored, nothing is copied.
        if (!fcmToken.equals("")) {
            SharedPreferences gcmSP = context.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE);
            gcmSP.edit().putString("gcm_token", fcmToken).apply();
        }

        Reports.getInstance().clear();

        // Removes every session entry at once: email, token, type, tracable and language.
        cloudSharedPreferences.edit().clear().apply();

        // Clears the internal preferences, which hold the last-internet and last-alert timestamps
        // used by notifyNoInternet.
        context.getSharedPreferences("", Context.MODE_PRIVATE).edit().clear().apply();

        clearImageCache();

        // Each table is cleared only if it exists, so a store that never created it causes no
        // failure.
        if (TracMoApp.getInstance().dataStore.isTableExists("table_scene")) {
            TracMoApp.getInstance().dataStore.detailStore.clearSceneTable();
        }

        if (TracMoApp.getInstance().dataStore.isTableExists("table_indoormap")) {
            TracMoApp.getInstance().dataStore.ximStore.clearIndoorMapTable();
        }


        if (TracMoApp.getInstance().dataStore.isTableExists("table_webhook")) {
            TracMoApp.getInstance().dataStore.trackerStore.clearWebhookTable();
        }
        // Empties the in-memory caches in AppState so no drawables, history names or map markers
        // from the previous account remain.
        if (!AppState.drawableCache.isEmpty()) {
            AppState.drawableCache.clear();
        }

        if (AppState.historyNames.size() > 0) {
            AppState.historyNames.clear();
        }

        if (!AppState.markers.isEmpty()) {

            AppState.markers.clear();
        }

        // Runs after the per-table clears above to empty the rest of the data store.
        TracMoApp.getInstance().dataStore.clearTables();

        TracManager.getInstance().deleteAll();

        // Destroys the default Paper book, removing everything stored through Paper.
        Paper.book().destroy();
    }


    /**
     * POSTs the new full name under user.fullname. On success the callback gets the server's info;
     * on failure handleFailure decides the message.
     */
    public void changeUserFullName(final String fullName, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "changeUserFullName");

        try {
            JSONObject userObj = new JSONObject();
            userObj.put("fullname", fullName);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user", userObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/fullname", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.optString("info"), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Uploads a profile photo as raw JPEG bytes through BinaryBodyRequest. On success the new
     * "image_url" is passed to the callback.
     */
    public void changeUserHeadshot(final Bitmap bitmap, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "changeUserHeadshot-bitmap");

        // The conversion runs outside the try block, so an exception thrown while encoding the
        // bitmap is not caught here.
        byte[] byteArray = TracMoUtils.bitmapToJpegBytes(bitmap);

        try {
            // These headers are built now, not at send time, so the token captured is the one held
            // when this method is called.
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("Authorization", "Bearer " + accessToken);
            params.put("Content-Type", "image/jpeg");
            params.put("X-Request-ID", CloudClient.this.generateRequestId());

            Request<JSONObject> request = new BinaryBodyRequest(baseUrl + "/user/headshot", params, byteArray,

                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.optString("image_url"), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    });

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Fetches one device's details. When shouldRequestNewReport is true, it adds
     * force_location_update=1 and a URL-encoded request_from holding this phone's identifier; for
     * example an identifier "a b" is sent as "a+b". Code 503 is passed on as result null with the
     * full JSON.
     */
    public void getDeviceDetail(final String deviceId, final boolean shouldRequestNewReport, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "getDeviceDetail");

        try {
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET,
                    baseUrl + "/device" + "/" + deviceId
                            + (shouldRequestNewReport ? ("?force_location_update=1" + "&request_from=" + URLEncoder.encode(TracMoUtils.getDeviceIdentifier(), StandardCharsets.UTF_8.name())) : ""),
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, "getDeviceDetail: " + response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);

                            } else {
                                int code = response.optInt("code");
                                if (code == 503) {
                                    // Pass result null for identification
                                    deliverResult(null, response.toString(), callback);
                                } else {
                                    handleFailure(response, callback);
                                }
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Fetches the user's notifications with a limit; for example 20 gives baseUrl +
     * "/user/notifications?limit=20". On success the full JSON reply is passed on.
     */
    public void getUserNotifications(final int limit, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "getUserNotification");

        try {
            String apiURL = baseUrl + "/user/notifications";
            apiURL = String.format(apiURL + "?limit=%s", "" + limit);
            Request<JSONObject> request = new JsonBodyRequest(Request.Method.GET, apiURL,
                    new Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.toString(), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            // Add the request to the RequestQueue.
            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Posts one notification record built from the VO fields. org.json drops a key whose value is
     * put as null, so null fields are simply left out of the body.
     */
    public void addUserNotification(final NotificationDetailVO vo, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "addUserNotification");

        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", vo.getMessage());
            jsonObject.put("subject", vo.getSubject());
            jsonObject.put("type", vo.getType());
            jsonObject.put("device_id", vo.getDeviceId());
            jsonObject.put("locale", vo.getLocale());
            jsonObject.put("external_link", vo.getExternalLink());
            jsonObject.put("gps_longitude", vo.getLongitude());
            jsonObject.put("gps_latitude", vo.getLatitude());
            jsonObject.put("photo", vo.getPhoto());
            jsonObject.put("scaned_at", vo.getScannedAt());

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/user/notifications", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.optString("info"), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Binds an M1 by POSTing its device_id and name to /m1. Like deleteM1, success passes the full
     * JSON and failure passes "message", skipping handleFailure and its code 704 handling.
     */
    public void bindM1(final String deviceId, final String deviceName, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "bindM1");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device_id", deviceId);
            jsonObject.put("name", deviceName);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/m1",
                    jsonObject, new Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    TracMoUtils.logDebug(TAG, response.toString());

                    saveLastInternetTimestamp();

                    boolean result = response.optBoolean("result");

                    if (result) {
                        deliverResult(result, response.toString(), callback);
                    } else {
                        deliverResult(result, response.optString("message"), callback);

                    }
                }
            },
                    new ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            // Add the request to the RequestQueue.
            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Switches whether this device may be tracked. On success it stores the flag as "tracable" in
     * TCLOUD_SP and deletes the local picture file named from the id; for example id "abc" gives
     * "mobile_abc.jpg".
     */
    public void updateDeviceTrackable(final boolean isTrackable, final String deviceId, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "updateDeviceTracable");

        try {
            JSONObject deviceObj = new JSONObject();
            deviceObj.put("identifier", deviceId);
            deviceObj.put("trackable", isTrackable);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("device", deviceObj);

            TracMoUtils.logInfo(TAG, jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/device/trackable", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG,"updateDeviceTracable " + response.toString());

                            saveLastInternetTimestamp();

                            boolean result = response.optBoolean("result");
                            if (result) {
                                SharedPreferences.Editor editor = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).edit();
                                // The key is spelled "tracable", and any reader must use that same
                                // spelling.
                                editor.putBoolean("tracable", isTrackable);
                                editor.apply();

                                // Delete the locally stored device picture
                                TracMoUtils.deleteImageFromStorage("mobile_" + deviceId + ".jpg");

                                deliverResult(result, response.optString("info"), callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Uploads a device photo as raw JPEG bytes to /device/photo/<deviceId>, like
     * changeUserHeadshot. On success the "photo" URL is passed to the callback.
     */
    public void updateDevicePhotoBitmap(final String deviceId, final Bitmap bitmap, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "updateDevicePhoto-bitmap");

        byte[] byteArray = TracMoUtils.bitmapToJpegBytes(bitmap);

        try {
            HashMap<String, String> params = new HashMap<String, String>();
            String auth = "Bearer " + accessToken;
            params.put("Authorization", auth);
            params.put("Content-Type", "image/jpeg");
            // The request id is kept in a local so the same value can be logged with the URL
            // below.
            String uuid = generateRequestId();
            params.put("X-Request-ID", uuid);

            Log.i(TAG, "Device Id: " + deviceId);
            Log.i(TAG, "UUID: " + uuid);
            Log.i(TAG, "Url: " + baseUrl + "/device/photo/" + deviceId);

            Request<JSONObject> request = new BinaryBodyRequest(baseUrl + "/device/photo/" + deviceId, params, byteArray,

                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, response.optString("photo"), callback);
                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    });

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Reports a device's firmware version and update time with a PUT under "firmware". Success
     * gives null info; failures go through handleFailure.
     */
    public void updateFirmware(final String deviceId, final String version, final long time, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "updateFirmware");

        try {
            JSONObject firmwareObj = new JSONObject();
            firmwareObj.put("version", version);
            firmwareObj.put("update_time", time);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("firmware", firmwareObj);

            TracMoUtils.logInfo(TAG, firmwareObj.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.PUT, baseUrl + "/device/firmware/" + deviceId, jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, null, callback);
                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Reports a location sighting of a target device. The body holds this phone's identifier, the
     * target id, reason code, scan time and GPS fields, plus an encrypted reason_string. After a
     * successful reply, most reason codes also update the stored last-seen record.
     */
    public void sendLocation(final G3Log g3Log, final ResultCallback callback) {
        TracMoUtils.logWarning("LocUpdate", "location");

        try {

            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("sender_device_id", TracMoUtils.getDeviceIdentifier());

            // G3Log.message carries the target device id; the same value is used as the
            // reason_string field and as the last-seen key below.
            jsonObject.put("target_device_id", g3Log.message);
            jsonObject.put("reason_code", g3Log.reasonCode);
            jsonObject.put("scaned_at", g3Log.timeMillis);

            jsonObject.put("gps_latitude", g3Log.latitude);
            jsonObject.put("gps_longitude", g3Log.longitude);

            // Accuracy is truncated toward zero, so 12.9 is sent as 12.
            int accuracy = (int) g3Log.accuracy;
            jsonObject.put("gps_accuracy", accuracy);

            JSONObject reasonDataObj = new JSONObject();

            // Reason code 1 sends an empty reason_data object. Every other code adds the phone
            // name, and codes 6, 2, 10 and 12 also add a top-level field.
            if (g3Log.reasonCode != 1) {
                reasonDataObj.put("phone_name", TracMoUtils.getDeviceName());

                if (g3Log.reasonCode == 6) {

                    // For reason code 6, the advertising value is sent as the click count.
                    jsonObject.put("click_number", g3Log.advertising);
                } else if (g3Log.reasonCode == 2) {
                    // For reason code 2, an advertising value above 10000 means true; 10001 gives
                    // true and 10000 gives false.
                    boolean flag = g3Log.advertising > 10000 ? true : false;
                    jsonObject.put("to_third_party_platform", flag);
                } else if(g3Log.reasonCode == 10 || g3Log.reasonCode == 12){
                    jsonObject.put("push_to", g3Log.pushTo);
                }
            }
            jsonObject.put("reason_data", reasonDataObj);

            // Reason string: timestamp, target, reason code and random padding (at least 3 characters), encrypted
            int seedLen = Integer.valueOf(String.valueOf(g3Log.timeMillis).substring(9, 10));
            if (seedLen < 3) {
                seedLen = 3;
            }
            // Joined with colons as timestamp:target:reasonCode:padding, for example
            // "1234567895123:abc:6:" followed by five random characters, then encrypted and
            // hex-encoded with keyBytes.
            String input = String.valueOf(g3Log.timeMillis) + ":" + g3Log.message + ":" + g3Log.reasonCode + ":" + TracMoUtils.randomAlphanumeric(seedLen);
            String encryptInput = TracMoUtils.encryptToHex(keyBytes, input);

            jsonObject.put("reason_string", encryptInput);

            Log.i("LocUpdate1", "Location Body: " + jsonObject.toString());

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/location", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i("LocUpdate1", "Location API cloudHttp: " + response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                // Reason codes 10 and 94 never update the last-seen record. For
                                // every other code the whole body that was sent is stored as the
                                // target's last-seen data.
                                if (g3Log.reasonCode != 10
                                        && g3Log.reasonCode != 94)
                                    TracMoApp.getInstance().dataStore.updateLastSeen(g3Log.message, jsonObject.toString());
                                deliverResult(true, null, callback);
                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.i("LocUpdate", error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();

                    // The bearer header is sent only when a token is held, so a location can still
                    // be reported without a session.
                    if (!accessToken.isEmpty()) {
                        params.put("Authorization", "Bearer " + accessToken);
                    }

                    // Uses AdvDataUtils' locale tag rather than getDefaultLocale or the saved
                    // language.
                    params.put("Accept-Language", AdvDataUtils.getLocaleTag());
                    params.put("Content-Type", "application/json");
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Asks the cloud whether newer firmware exists. The body sends the MAC address as device_id
     * with check_on_cloud true and notify_user false, and on success the "new_version" string goes
     * to the callback. The version argument is not put in the body.
     */
    public void checkFirmwareVersion(final String macAddress, final String version, final String deviceType, final ResultCallback callback) {
        TracMoUtils.logWarning(TAG, "");


        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("device_id", macAddress);
            jsonObject.put("device_type", deviceType);
            jsonObject.put("check_on_cloud", true);
            jsonObject.put("notify_user", false);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/ota", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                String latestVersion = response.optString("new_version");

                                deliverResult(true, latestVersion, callback);
                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("Accept-Language", AdvDataUtils.getLocaleTag());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }

    }

    /**
     * Send a remote control message for a device to the cloud.
     *
     * @param deviceId    --- Specify the target device
     * @param payload     --- Message contents
     * @param callback    --- Deliver the result
     */

    public void sendControlMessage(final String deviceId, final JSONArray payload, final ResultCallback callback) {
        // POSTs a control payload for a Station-linked tag, with t4_id and the ctrl array. Success
        // gives null info; failures go through handleFailure.
        TracMoUtils.logWarning(TAG, "sent_control_message");

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("t4_id", deviceId);
            jsonObject.put("ctrl", payload);

            Request<JSONObject> request = new JsonBodyRequest(Request.Method.POST, baseUrl + "/station/device/remotecmd", jsonObject,
                    new Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            TracMoUtils.logDebug(TAG, response.toString());

                            saveLastInternetTimestamp();

                            if (response.optBoolean("result")) {
                                deliverResult(true, null, callback);

                            } else {
                                handleFailure(response, callback);
                            }
                        }
                    },
                    new ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            TracMoUtils.logError(TAG, error.toString());
                            handleVolleyError(error, callback);
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("Authorization", "Bearer " + accessToken);
                    params.put("Accept-Language", AdvDataUtils.getLocaleTag());
                    params.put("X-Request-ID", CloudClient.this.generateRequestId());

                    return params;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Turns a reply whose result is false into a false result for the callback. Body code 704
     * first wipes local data and posts a Wrapper event on the default EventBus so listeners can
     * react.
     */
    private void handleFailure(JSONObject response, ResultCallback callback) {
        int code = response.optInt("code");

        if (code == 704) {
            clearPersonalData();
            de.greenrobot.event.EventBus.getDefault().post(new Wrapper());
        }

        String info = response.optString("info");
        // Prefers the server's own info text and falls back to the generic internal-error string
        // when info is missing or empty.
        if (!info.isEmpty()) {

            deliverResult(false, info, callback);
        } else {

            deliverResult(false, context.getString(R.string.caution_c_internal_error), callback);
        }
    }

    /**
     * Turns a Volley error into a false result for the callback. HTTP 401 wipes the session and
     * posts a Wrapper event first. When the error body is JSON with a non-empty info, that text is
     * delivered and the method returns; otherwise a generic error is delivered and network-class
     * errors may trigger the no-internet alert.
     */
    private void handleVolleyError(VolleyError error, ResultCallback callback) {

        // Only errors that carry a response body are inspected. Timeouts and connection failures
        // usually have none and go straight to the generic message.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            TracMoUtils.logVerbose(TAG, Integer.toString(error.networkResponse.statusCode) + new String(error.networkResponse.data, StandardCharsets.UTF_8));
            // A 401 clears data even if the body below then gives a specific info message.
            if (error.networkResponse.statusCode == 401) {

                clearPersonalData();
                de.greenrobot.event.EventBus.getDefault().post(new Wrapper());
            }
            try {
                JSONObject errObj = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                String info = errObj.optString("info");
                if (!info.isEmpty()) {

                    deliverResult(false, info, callback);
                    // This early return also skips notifyNoInternet, so a server error whose body
                    // carries info never counts toward the no-internet alert.
                    return;
                }
            } catch (JSONException e) {
                TracMoUtils.logError(TAG, e.toString());
            }
        }

        // Transfer general notice
        deliverResult(false, context.getString(R.string.caution_c_internal_error), callback);

        // Timeouts, missing connections, server errors and other network errors all count as
        // possible loss of internet; notifyNoInternet decides whether to alert.
        if (error instanceof TimeoutError || error instanceof NoConnectionError
                || error instanceof ServerError || error instanceof NetworkError) {
            notifyNoInternet();
        }
    }

    /**
     * Fires the user's stored webhook for a tracker and trigger. It looks up the saved method, URL
     * and payload, fills in placeholders and sends the payload as JSON. No listener is attached,
     * so the result is neither reported nor recorded as connectivity.
     */
    public void sendWebhook(TracMo tracMo, String trigger) {
        TracMoUtils.logDebug(TAG, "doWebhook");

        // The lookup returns the HTTP method code, the URL and the payload template, in that
        // order; null means no webhook is set for this tracker and trigger.
        String[] allFields = TracMoApp.getInstance().dataStore.trackerStore.queryWebhook(tracMo.getMajor_minor(), trigger);
        if (allFields == null) return;

        String payload = allFields[2];

        // The resource array needs at least two placeholder entries, and the lookup needs three
        // fields. Both are read before the try block, so a shorter array throws out of this
        // method.
        String[] ingredients = TracService.getInstance().getResources().getStringArray(R.array.ingredient_value);

        // The first placeholder is replaced by the tracker's custom name; when no name is stored
        // the placeholder stays in the payload.
        if (payload.contains(ingredients[0])) {
            String customName = TracMoApp.getInstance().dataStore.queryTracMoName(tracMo.getMajor_minor());
            if (customName != null)
                payload = payload.replace(ingredients[0], customName);
        }

        // The second placeholder is replaced by the fixed text "gpsNewCoordinates", not by real
        // coordinates.
        if (payload.contains(ingredients[1])) {
            String coordinates = "gpsNewCoordinates";
            payload = payload.replace(ingredients[1], coordinates);
        }

        TracMoUtils.logDebug(TAG, "doWebhook " + payload);

        try {
            // The stored method string is parsed into a Volley method code. No getHeaders override
            // is given, so no Authorization or request id is sent to the external URL.
            Request<JSONObject> webhook = new JsonBodyRequest(
                    Integer.valueOf(allFields[0]),
                    allFields[1],
                    new JSONObject(payload),
                    null,
                    null);

            webhook.setRetryPolicy(VolleyManager.retryPolicy);

            VolleyManager.getInstance().addToRequestQueue(webhook);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }
}
