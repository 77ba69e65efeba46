/*
 * Holds the app's single Volley request queue and a helper that installs process-wide HTTPS
 * defaults. getInstance lazily creates the manager with the application object, and the
 * constructor builds the queue at once on a CloudHttpStack, so addToRequestQueue always reuses it.
 * configureServerTrust replaces the static HttpsURLConnection socket factory and hostname
 * verifier, so it affects every HttpsURLConnection opened afterward that relies on those defaults.
 */
package com.norterix.tracmo.cloud;

import android.annotation.SuppressLint;
import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

import com.norterix.tracmo.TracMoApp;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class VolleyManager {

    private static VolleyManager instance;
    private RequestQueue requestQueue;
    /**
     * Set to the application object by getInstance; getRequestQueue still asks it for its
     * application context when building the queue.
     */
    private Context context;
    /**
     * DefaultRetryPolicy takes the initial timeout in ms, the retry count and the backoff
     * multiplier, so this gives a timeout value of 0 and no retries. It is not applied in this
     * file, and a request uses it only through setRetryPolicy.
     */
    public  static RetryPolicy retryPolicy = new DefaultRetryPolicy(0,0,1f);

    private VolleyManager(Context context) {
        this.context = context;
        requestQueue = getRequestQueue();
    }
    /**
     * synchronized so that concurrent first calls create only one manager.
     */
    public static synchronized VolleyManager getInstance() {
        if (instance == null) {
            instance = new VolleyManager(TracMoApp.getInstance());
        }
        return instance;
    }

    @SuppressLint("TrulyRandom")
    public static void configureServerTrust(){
        try {
            // Server certificates are checked against the platform's default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            // Takes the first manager from the default factory and casts it to X509TrustManager.
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            final X509TrustManager trustManager = new X509TrustManager(){
                @Override
                public void checkClientTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(chain, authType);
                }
                @Override
                public void checkServerTrusted(java.security.cert.X509Certificate[] chain, String authType) throws CertificateException {
                    // Any failure from the default check is rethrown as a CertificateException
                    // with the same fixed message, keeping the original exception as the cause.
                    try {
                        defaultTrustManager.checkServerTrusted(chain, authType);

                    }
                    catch (Exception e){
                        throw new CertificateException("Certificate not trusted. It has expired", e);
                    }
                }
                @Override
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
            };

            // Create the SSLContext with list of TrustManagers
            final TrustManager[] trustManagers = new TrustManager[] { trustManager };
            final SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustManagers, new SecureRandom());
            // Installed as the default factory, it applies only to HttpsURLConnection instances
            // created after this call. If any step throws, the empty catch below ends the method
            // quietly and leaves whatever was already set in place.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());

            // Host names are checked by the platform's default verifier
            final HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return defaultHostnameVerifier.verify(hostname, session);
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);


        }
        catch(Exception e) {

        }
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // The queue is created on the first call with a CloudHttpStack as its network stack
            // and reused afterward.
            CloudHttpStack stack = new CloudHttpStack();
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
        }
        return requestQueue;
    }

    /**
     * Volley runs the request on its worker threads and delivers the result to the main thread.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
