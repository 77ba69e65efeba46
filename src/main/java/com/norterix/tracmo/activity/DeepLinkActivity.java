/*
 * Handles an incoming deep-link URI and routes it by device readiness and login state. When
 * location permission, location services or Bluetooth are not ready, the link goes to
 * LaunchActivity. Otherwise a logged-in user is sent to MainActivity, and a logged-out user to
 * SignUpActivity. Account and password are taken from path segments 1 and 2, so a path a/b/c
 * yields account b and password c.
 */
package com.norterix.tracmo.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.util.TracMoUtils;

public class DeepLinkActivity extends LocaleBaseActivity {

    private String TAG = DeepLinkActivity.class.getSimpleName();

    /**
     * Needs at least three path segments. With fewer it returns and starts nothing.
     */
    private void openSignUp(Uri data) {
        // the path carries credentials, so only its size is logged
        TracMoUtils.logDebug(TAG, "path segments: " + data.getPathSegments().size());
        if (data.getPathSegments().size() < 3) return;

        Intent intent = new Intent(DeepLinkActivity.this, SignUpActivity.class);
        intent.putExtra("extra", 2);
        intent.putExtra("key_deep_link", "deeplink");
        intent.putExtra("account", data.getPathSegments().get(1));
        intent.putExtra("password", data.getPathSegments().get(2));
        startActivity(intent);
    }

    /**
     * Same parsing as openSignUp but targets LaunchActivity. It also accepts a null URI, which is
     * possible because onCreate calls it before checking data.
     */
    private void openLaunch(Uri data) {
        if (data == null) return;
        TracMoUtils.logDebug(TAG, "path segments: " + data.getPathSegments().size());
        if (data.getPathSegments().size() < 3) return;

        Intent intent = new Intent(DeepLinkActivity.this, LaunchActivity.class);
        intent.putExtra("extra", 2);
        intent.putExtra("key_deep_link", "deeplink");
        intent.putExtra("account", data.getPathSegments().get(1));
        intent.putExtra("password", data.getPathSegments().get(2));
        startActivity(intent);

    }

    /**
     * Returns false if coarse location is not granted, if the rationale should be shown, if
     * neither GPS nor network location is on, or if the default Bluetooth adapter is disabled.
     */
    private boolean checkBluetoothLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                || !TracMoUtils.isGpsOrNetworkEnabled(this)
                || !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return false;
        }
        TracMoUtils.logInfo(TAG, "bt& location ok");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signin_delete);

        Uri data = getIntent().getData();

        // to be sure the Bt and Location are opened
        if (!checkBluetoothLocation()) {
            openLaunch(data);
            return;
        }

        // A logged-in user goes to MainActivity with only a "link_login" marker; the link data is
        // not forwarded.
        if (TracMoApp.getInstance().cloudService.isLoggedIn()) {
            TracMoUtils.logDebug(TAG, "Already login.");
            Intent intent = new Intent(DeepLinkActivity.this, MainActivity.class);
            intent.putExtra("key_deep_link", "link_login");
            startActivity(intent);
        } else if (data != null) {
            openSignUp(data);
        }
    }
}
