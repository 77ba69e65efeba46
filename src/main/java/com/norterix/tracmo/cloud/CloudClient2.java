/*
 * Wraps a cloud service's channel endpoints in asynchronous Volley POST calls for one linked
 * channel. The constructor reads a stored access token and builds a shared JSON body. Each public
 * call sends that body, or a copy extended with extra keys, to a path under baseUrl, with the
 * token as a bearer header and the shared retry policy. Each outcome, including an exception while
 * building the request, ends in notifyResult, which posts the callback to the main thread.
 * oauthRedirect also opens a web page for the returned authorization URL, so it needs the Activity
 * passed in at construction.
 */
package com.norterix.tracmo.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norterix.tracmo.activity.WebActivity;
import com.norterix.tracmo.util.TracMoUtils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import com.norterix.tracmo.constant.ApiConstants;

/**
 * After construction no field is reassigned and requestBody is only copied, so one instance can
 * run several calls at once; all of them send the token and body fixed when the client was built.
 */
public class CloudClient2 {

    private static final String TAG = "";

    private static String baseUrl = ApiConstants.cloudUrl("https://cloud.example/v1");
    private String accessToken;
    private String channel;

    private Context context;
    private Activity activity;
    /**
     * Base body shared by every call; it stays null if building it in the constructor throws.
     */
    private JSONObject requestBody;
    private Handler handler = null;

    public CloudClient2(Context context, Activity activity, String channel) {
        TracMoUtils.logDebug(TAG, "channel: " + channel);

        this.context = context;
        this.activity = activity;
        // TracService builds clients on Bluetooth callback threads, which have no looper of their own
        handler = new Handler(Looper.getMainLooper());
        this.channel = channel;

        SharedPreferences sp = context.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
        // The token is read once here, so a token saved later is not seen by this instance; a
        // missing key gives an empty string, and the header then carries "Bearer " followed by
        // nothing.
        accessToken = sp.getString("access_token", "");

        try {
            JSONObject post = new JSONObject();
            // Only the listed channel names add a category value, and lifx and hue both map to
            // light; any other name skips it, while a null channel throws here and leaves
            // requestBody null.
            switch (channel) {
                case "lifx":
                case "hue":
                    post.put("", "light");
                    break;
                case "nest":
                    post.put("", "thermostat");
                    break;
                case "alexa-skill":
                    post.put("", "voice");
                    break;
                case "ifttt":
                    post.put("", "automation");
                    break;
            }
            post.put("xim_channel", channel);
            post.put("xim_channel_set", 0);
            post.put("quantum_token", accessToken);

            requestBody = post;

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Truncates milliseconds to whole seconds and places them straight after the parameter name:
     * 12,345,678 ms gives "?timeStamp12345".
     */
    private String buildTimestampQuery() {

        return "?timeStamp" + TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Fetches the last discovered list; the raw response is passed to the callback.
     */
    public void lastDiscovery(final CloudClient2.Callback2 callback) {

        TracMoUtils.logInfo(TAG, "lastDiscovery");

        try {
            String url = baseUrl + "/lastDiscoveredList" + buildTimestampQuery();

            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    // data carries the whole response text even when status is false, so callers
                    // can read the server's reply; only transport errors and exceptions give a
                    // null status and null data.
                    Boolean status = parseResult(response.optString("result"));
                    notifyResult(status, toUtf8(response.toString()), callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());

                    notifyResult(null, null, callback);
                }
            }) {
                // Volley asks for headers when it sends the request; every method builds the same
                // single Authorization header from the token read at construction.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            // An exception while building or queuing the request still reaches the callback with a
            // null status, so a failure before sending is reported the same way as a network
            // error.
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    /**
     * Requests an OAuth authorization URL and opens it in the web page.
     */
    public void oauthRedirect(final CloudClient2.Callback2 callback) {

        TracMoUtils.logInfo(TAG, "oauthRedirect");

        try {
            // Copies the shared body through its string form so redirect_url does not leak into
            // later calls; a null requestBody throws here and the catch reports a null status.
            JSONObject post = new JSONObject(requestBody.toString());
            post.put("redirect_url", "tracmo://");
            String url = baseUrl + "/oauthUrl";

            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    Boolean status = null;

                    // A missing or empty authorization_url gives status null, the same as a
                    // network error, and opens no page; this call never reports false.
                    if (!response.optString("authorization_url").isEmpty()) {
                        openAuthorizationPage(response.optString("authorization_url"));
                        status = true;
                    }

                    notifyResult(status, null, callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());

                    notifyResult(null, null, callback);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    /**
     * Unlinks the channel.
     */
    public void unlink(final CloudClient2.Callback2 callback) {

        TracMoUtils.logInfo(TAG, "unlink");

        try {
            String url = baseUrl + "/unlink" + buildTimestampQuery();

            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    Boolean status = parseResult(response.optString("result"));
                    notifyResult(status, null, callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());

                    notifyResult(null, null, callback);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    /**
     * Checks whether the channel is activated.
     */
    public void isActivated(final CloudClient2.Callback2 callback) {

        TracMoUtils.logInfo(TAG, "isActivated");

        try {
            String url = baseUrl + "/activated";
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    // The activated flag is reported only when err_no is 0; optBoolean gives false
                    // if activated is absent or not convertible, while a failed result gives null
                    // instead.
                    if (parseResult(response.optString("result"))) {

                        Boolean status = response.optBoolean("activated");
                        notifyResult(status, null, callback);
                    } else {
                        notifyResult(null, null, callback);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());
                    logNetworkError(error);

                    notifyResult(null, null, callback);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    /**
     * Runs discovery; the raw response is passed to the callback.
     */
    public void discovery(final CloudClient2.Callback2 callback) {

        TracMoUtils.logInfo(TAG, "discovery");

        try {
            String url = baseUrl + "/discovery" + buildTimestampQuery();

            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    // Reported as in lastDiscovery: the raw response text is passed along whatever
                    // the status.
                    Boolean status = parseResult(response.optString("result"));
                    notifyResult(status, toUtf8(response.toString()), callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());

                    notifyResult(null, null, callback);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    public String getChannel() {
        return channel;
    }

    /**
     * The intent carries the URL, the class name of the stored activity and the channel, and is
     * started from that activity, so the client must have been built with a non-null Activity.
     */
    private void openAuthorizationPage(String url) {

        TracMoUtils.logInfo(TAG, "authorizationPage");

        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("class", activity.getClass().getName());
        intent.putExtra("channel", channel);
        activity.startActivity(intent);

        TracMoUtils.logInfo(TAG, "go to authorization page");
    }

    // The result field holds a JSON string; err_no 0 means success.
    private Boolean parseResult(String result) {

        // Any failure, such as an empty or non-JSON result string or a missing or non-integer
        // err_no, returns false, so false covers both server errors and unreadable replies; a
        // result of {"err_no":3} also gives false.
        try {
            if (new JSONObject(result).getInt("err_no") == 0) {
                return true;
            }

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
        }

        return false;
    }

    /**
     * Encodes the text to UTF-8 bytes and decodes them back, which gives the same characters for
     * well-formed input; a null argument throws, and the encoding exception path returns null.
     */
    public static String toUtf8(String string) {
        String out = null;
        try {
            out = new String(string.toString().getBytes("UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Authenticates the channel.
     */
    public void authenticate(final CloudClient2.Callback2 callback) {

        TracMoUtils.logInfo(TAG, "authenticate");

        try {
            String url = baseUrl + "/authenticate" + buildTimestampQuery();

            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, requestBody, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    Boolean status = parseResult(response.optString("result"));
                    notifyResult(status, null, callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());

                    notifyResult(null, null, callback);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    /**
     * Sends a control action; its keys are merged into the request body.
     *
     * @param action action fields to send
     * @param callback receives the result
     */
    public void performAction(JSONObject action, final CloudClient2.Callback2 callback) {

        // action is read here, before the try, so a null action throws to the caller instead of
        // reaching the callback.
        TracMoUtils.logInfo(TAG, "action: " + action.toString());

        try {
            JSONObject post = new JSONObject(requestBody.toString());

            // Action keys overwrite base keys of the same name; an action containing xim_channel
            // replaces the channel that would otherwise be sent.
            Iterator<?> keys = action.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                post.put(key, action.get(key));
            }

            String url = baseUrl + "/action";
            Request<JSONObject> request = new JsonObjectRequest(Request.Method.POST, url, post, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    TracMoUtils.logDebug(TAG, response.toString());

                    Boolean status = parseResult(response.optString("result"));
                    notifyResult(status, null, callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    TracMoUtils.logError(TAG, error.toString());
                    logNetworkError(error);

                    notifyResult(null, null, callback);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {

                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + accessToken);
                    return headers;
                }
            };

            request.setRetryPolicy(VolleyManager.retryPolicy);
            VolleyManager.getInstance().addToRequestQueue(request);

        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.getMessage());

            notifyResult(null, null, callback);
        }
    }

    // Logs the status code and body of a failed response.
    private void logNetworkError(VolleyError error) {

        // Only failures that got a server reply carry networkResponse; timeouts and connection
        // errors have none and log nothing here. The status code and body are joined with no
        // separator, e.g. 404 directly followed by the body text.
        NetworkResponse response = error.networkResponse;
        if (response != null && response.data != null) {

            TracMoUtils.logVerbose(TAG, Integer.toString(response.statusCode) +
                    new String(response.data, StandardCharsets.UTF_8));

            String data = new String(response.data, StandardCharsets.UTF_8);
            try {
                // The body is parsed only so that a non-JSON body shows up as a logged
                // JSONException.
                new JSONObject(data);

            } catch (JSONException e) {
                TracMoUtils.logError(TAG, e.toString());
            }
        }
    }

    /**
     * Posting through the main-looper handler runs the callback on the UI thread whichever thread
     * reports; a null callback drops the result. Status has three values: true on success, false
     * for a reply whose err_no is nonzero or unreadable, null for transport or build failures.
     */
    private void notifyResult(final Boolean status, final String data, final CloudClient2.Callback2 callback) {
        if (callback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(status, data);
                }
            });
        }
    }

    /**
     * data holds the response text only for discovery and lastDiscovery; every other call passes
     * null.
     */
    public interface Callback2 {
        void onResult(Boolean status, String data);
    }
}
