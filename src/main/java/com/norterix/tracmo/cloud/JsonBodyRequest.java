/*
 * Volley JSON-object request whose only change is the Content-Type header, sent as plain
 * "application/json" with no charset parameter; JsonObjectRequest still serializes the body and
 * parses the response.
 */
package com.norterix.tracmo.cloud;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class JsonBodyRequest extends JsonObjectRequest {
    public JsonBodyRequest(int method, String url,
                           JSONObject jsonRequest,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

    }

    public JsonBodyRequest(int method, String url,
                           Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Passes a null body, so this form suits requests that send nothing, such as GET.
        super(method, url, null, listener, errorListener);
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }
}
