/*
 * Wraps a Volley POST that uploads a raw byte array labelled as JPEG and expects a JSON object
 * back. parseNetworkResponse turns the response bytes into a JSONObject off the main thread.
 * Volley then passes the result to the success listener, or passes any failure, unparsable bodies
 * included, to the error listener.
 */
package com.norterix.tracmo.cloud;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BinaryBodyRequest extends Request<JSONObject> {
    private final Response.Listener<JSONObject> listener;
    private final Response.ErrorListener errorListener;
    /**
     * May be null, in which case getHeaders falls back to the base Request headers.
     */
    private final Map<String, String> headers;
    /**
     * Returned as-is on each call to getBody, so the bytes go out exactly as supplied.
     */
    private final byte[] body;

    /**
     * Creates a new request with the given parameters.
     *
     * @param url           URL of the request to make
     * @param headers       Map of request headers
     * @param body          Raw bytes sent as the request body
     * @param listener      Receives the parsed JSON response
     * @param errorListener Receives request errors
     */
    public BinaryBodyRequest(String url, Map<String, String> headers,
                             byte[] body,
                             Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        // Always POST; the error listener goes to the base class too, while deliverError below
        // calls the stored field.
        super(Method.POST, url, errorListener);
        this.listener = listener;
        this.errorListener = errorListener;
        this.headers = headers;
        this.body = body;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        return body;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // Decodes with the charset taken from the response headers before parsing, and the
            // cache entry is derived from the same headers.
            String data = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(data),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException je) {
            return Response.error(new ParseError(je));
        }
    }

    @Override
    protected void deliverResponse(JSONObject json) {
        listener.onResponse(json);
    }

    @Override
    public void deliverError(VolleyError error) {
        errorListener.onErrorResponse(error);
    }

    @Override
    public String getBodyContentType() {
        // Fixed whatever the bytes contain, so callers must send JPEG data for the label to be
        // accurate.
        return "image/jpeg";
    }
}
