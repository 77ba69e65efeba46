/*
 * Sends Volley requests through HurlStack unchanged, except a DELETE whose getBody is non-null,
 * which it sends itself. executeRequest chooses the path, and executeDeleteWithBody opens the
 * connection through HurlStack's createConnection, writes the merged headers and body, then builds
 * the HttpResponse from the status and headers. The connection stays open only when a body stream
 * is returned, and closing that stream disconnects it.
 */
package com.norterix.tracmo.cloud;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.HurlStack;

import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP stack of the app's Volley queue. It is a HurlStack (so HTTPS uses the socket factory and
 * host name verifier that VolleyManager.configureServerTrust installs as defaults), except that a
 * DELETE request with a body is sent with that body: the cloud API takes DELETE /device with a JSON
 * body, and HurlStack sends DELETE without one.
 */
public class CloudHttpStack extends HurlStack {

    public CloudHttpStack() {
        super();
    }

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // getBody is asked only for DELETE. Other methods, and a DELETE with a null body, go
        // through HurlStack untouched.
        byte[] body = request.getMethod() == Request.Method.DELETE ? request.getBody() : null;
        if (body == null) {
            return super.executeRequest(request, additionalHeaders);
        }
        return executeDeleteWithBody(request, additionalHeaders, body);
    }

    private HttpResponse executeDeleteWithBody(Request<?> request, Map<String, String> additionalHeaders, byte[] body)
            throws IOException, AuthFailureError {
        // Request headers are added after the additional ones, so the request's value wins when
        // both have the same key.
        HashMap<String, String> headers = new HashMap<>();
        headers.putAll(additionalHeaders);
        headers.putAll(request.getHeaders());

        final HttpURLConnection connection = createConnection(new URL(request.getUrl()));
        boolean keepConnectionOpen = false;
        try {
            int timeoutMs = request.getTimeoutMs();
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setDoInput(true);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setRequestMethod("DELETE");
            connection.setDoOutput(true);
            // The key check is case-sensitive, so only an exact "Content-Type" key stops the
            // request's body content type from being added.
            if (!headers.containsKey("Content-Type")) {
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
            }
            // Fixed-length streaming sends body.length as the Content-Length without buffering the
            // whole body first.
            connection.setFixedLengthStreamingMode(body.length);
            DataOutputStream out = new DataOutputStream(createOutputStream(request, connection, body.length));
            out.write(body);
            out.close();

            int responseCode = connection.getResponseCode();
            // getResponseCode returns -1 when no valid status line could be read.
            if (responseCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }
            List<Header> responseHeaders = new ArrayList<>();
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection keys the status line under null, so that entry is skipped.
                if (entry.getKey() != null) {
                    for (String value : entry.getValue()) {
                        responseHeaders.add(new Header(entry.getKey(), value));
                    }
                }
            }
            // 204, 304 and 1xx responses carry no body, so no stream is attached and the finally
            // block disconnects.
            if (responseCode == HttpURLConnection.HTTP_NO_CONTENT || responseCode == HttpURLConnection.HTTP_NOT_MODIFIED
                    || (responseCode >= 100 && responseCode < 200)) {
                return new HttpResponse(responseCode, responseHeaders);
            }
            // From here the returned stream owns the connection, and its close() disconnects it.
            keepConnectionOpen = true;
            return new HttpResponse(responseCode, responseHeaders, connection.getContentLength(),
                    new FilterInputStream(createInputStream(request, connection)) {
                        @Override
                        public void close() throws IOException {
                            super.close();
                            connection.disconnect();
                        }
                    });
        } finally {
            // Disconnects on the no-body return and on any exception thrown before the stream is
            // handed over.
            if (!keepConnectionOpen) {
                connection.disconnect();
            }
        }
    }
}
