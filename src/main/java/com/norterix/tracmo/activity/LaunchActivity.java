/*
 * Onboarding screen that either forwards a signed-in user straight to MainActivity or makes a new
 * user turn on location and Bluetooth before moving on. A two-row list handles each tap by showing
 * a disclosure dialog, asking for the permission, or opening a settings screen. The results come
 * back through onRequestPermissionsResult and onActivityResult, which both end in
 * setPermissionStatus. That method ticks the row's check image, sets its warning image and picks
 * the Next button background. The check images are found only once the list has laid out its rows,
 * and their selected state is what onButtonClick reads to decide whether the user may continue.
 */
package com.norterix.tracmo.activity;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.GoogleApiClient;
import com.norterix.tracmo.R;
import com.norterix.tracmo.constant.AccessTokenHelper;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.util.TracMoUtils;

public class LaunchActivity extends Activity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener{
    /**
     * Set to this activity in onCreate and used for permission checks, drawables and messages.
     */
    private Context context;

    private ListView permissionList;
    private BaseAdapter permissionAdapter;
    private TextView termsText;
    private Button nextButton;
    /**
     * Found in onWindowFocusChanged from the list rows, so these stay null until the rows exist;
     * onResume checks for that before refreshing.
     */
    private ImageView locationCheck;
    private ImageView bluetoothCheck;
    private ImageView locationWarning;
    private ImageView bluetoothWarning;

    /**
     * Cached on each row with setTag so that a recycled row can reuse its text views without
     * looking them up again.
     */
    private static class ViewHolder {
        TextView titleView;
        TextView infoView;
    }

    private String tag = LaunchActivity.class.getSimpleName();

    /**
     * Builds a fixed adapter where position 0 is location and position 1 is Bluetooth, and sets
     * the click handling for each row.
     */
    private void setupPermissionList() {
        permissionAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // The list always has exactly two rows; their content comes only from the
                // position, so getItem has no backing object to return.
                return 2;
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                ViewHolder viewHolder;

                if (view == null) {

                    viewHolder = new ViewHolder();

                    view = getLayoutInflater().inflate(R.layout.item_list_permission, null);

                    viewHolder.titleView = view.findViewById(R.id.txt_title);
                    viewHolder.infoView = view.findViewById(R.id.txt_info);

                    ImageView checkView = view.findViewById(R.id.img_check);
                    ImageView warningView = view.findViewById(R.id.img_warning);

                    view.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) view.getTag();
                }

                // Row 0 is the location permission, row 1 is Bluetooth
                switch (i) {
                    case 0:
                        viewHolder.titleView.setText(getString(R.string.location));
                        viewHolder.infoView.setText(getString(R.string.location_explain));
                        break;
                    case 1:
                        viewHolder.titleView.setText(getString(R.string.bluetooth));
                        // The Bluetooth explanation string takes the app name as a format
                        // argument.
                        viewHolder.infoView.setText(String.format(getString(R.string.bluetooth_explain), getString(R.string.app_name)));
                        break;
                    default:
                        break;
                }

                return view;
            }
        };

        permissionList.setAdapter(permissionAdapter);
        permissionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        // If either location permission is missing, a disclosure dialog comes
                        // first, and the break skips the location service check below.
                        if (ContextCompat
                                .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                                != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat
                                        .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                                        != PackageManager.PERMISSION_GRANTED) {

                            final AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                            // The dialog cannot be cancelled, so its single positive button is the
                            // only way to close it.
                            builder.setCancelable(false);
                            builder.setPositiveButton(R.string.prominent_disclosure_location_button, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // Permission was denied before: open the app settings instead of asking again
                                    if (androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(LaunchActivity.this,
                                            Manifest.permission.ACCESS_COARSE_LOCATION) &&
                                            androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(LaunchActivity.this,
                                            Manifest.permission.ACCESS_FINE_LOCATION) ){
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                                        intent.setData(uri);
                                        // Uses request code 1 like the location settings screen,
                                        // so onActivityResult treats both the same way and updates
                                        // row 0.
                                        startActivityForResult(intent, 1);
                                    } else {
                                        androidx.core.app.ActivityCompat.requestPermissions(LaunchActivity.this,
                                                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
                                                Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                    }
                                }
                            });

                            AlertDialog alertDialog = builder.create();

                            alertDialog.setTitle(getString(R.string.prominent_disclosure_location_title));
                            alertDialog.setMessage(String.format(getString(R.string.prominent_disclosure_location_content), getString(R.string.app_name)));

                            alertDialog.show();

                            break;
                        }

                        // Both permissions are held, so only the system location toggle is left:
                        // mark the row done or send the user to location settings.
                        if (TracMoUtils.isLocationServiceOn(context)) {
                            setPermissionStatus(0, true);
                        } else {
                            startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                        }

                        break;
                    case 1:
                        // Asks to enable Bluetooth with request code 2. If Bluetooth is already
                        // on, the tap does nothing, because refreshPermissionStatus has already
                        // ticked the row.
                        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Maps request code 1 to row 0 and code 2 to row 1, where RESULT_OK marks the row granted
        // and any other result marks it missing. onResume runs after this and checks the real
        // state again with refreshPermissionStatus.
        switch (requestCode) {
            case 1:
                if (resultCode != RESULT_OK) {
                    setPermissionStatus(0, false);
                    break;
                }
                setPermissionStatus(0, true);
                break;

            case 2:
                if (resultCode != RESULT_OK) {
                    setPermissionStatus(1, false);
                    break;
                }
                setPermissionStatus(1, true);
                break;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Moves on only when both check images are selected; otherwise it shows a caution message with
     * an empty title.
     */
    public void onButtonClick(View view) {

        if(bluetoothCheck.isSelected() && locationCheck.isSelected()){
            Intent intent;

            // When the "key_deep_link" extra equals "deeplink", the account and password extras
            // are passed on to SignUpActivity with "extra" set to 2. Otherwise the user goes to
            // FrontActivity. This activity is not finished, so Back returns here.
            if(getIntent().getStringExtra("key_deep_link") != null &&
                    getIntent().getStringExtra("key_deep_link").equals("deeplink")) {
                intent = new Intent(this, SignUpActivity.class);
                intent.putExtra("extra",2);
                intent.putExtra("key_deep_link", getIntent().getStringExtra("key_deep_link"));
                intent.putExtra("account", getIntent().getStringExtra("account"));
                intent.putExtra("password", getIntent().getStringExtra("password"));
            } else {
                intent = new Intent(this, FrontActivity.class);
            }

            startActivity(intent);

       }else{
            UiUtils.showMessage(context, "", getString(R.string.caution_c_permission));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_launch);

        context = this;

        // Session data is read from the private "TCLOUD_SP" preferences: "email" defaults to empty
        // and "access_token" defaults to null.
        SharedPreferences prefs = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE);
        String login = prefs.getString("email", "");

        // Without a stored token, AccessTokenHelper is asked to upload one. The next check reads
        // the preference again instead of reusing this lookup.
        if(prefs.getString("access_token", null) == null){
            AccessTokenHelper.uploadAccessToken(this);
        }

        if (!login.isEmpty() && prefs.getString("access_token", null) != null) {
            Intent intent = new Intent(this, MainActivity.class);
            // NEW_TASK plus CLEAR_TASK clears the task, so Back from MainActivity does not return
            // here. The return skips all view setup, so the permission list is never built for a
            // signed-in user.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // Only the list, terms text and Next button are found here; the check and warning images
        // live inside list rows that do not exist yet.
        permissionList = findViewById(R.id.list_permission);
        termsText = findViewById(R.id.txt_terms);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        setTermsText(termsText);
        nextButton = findViewById(R.id.btn_next);

        setupPermissionList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array is ignored, so no row state changes.
        if (grantResults.length == 0) {
            return;
        }
        switch (requestCode) {
            case 1:
                // Only grantResults[0] is checked, which is coarse location, the first permission
                // requested. Denied with no rationale left leads to app settings. Denied while a
                // rationale can still be shown only reveals the warning. Granted leads to the
                // location service check.
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    // No prompt can be shown any more, so the app settings are the only way left
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                    startActivityForResult(intent, 1);
                } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    // Only the warning image changes here; the check image and button keep their
                    // current state.
                    locationWarning.setVisibility(View.VISIBLE);
                } else if (TracMoUtils.isLocationServiceOn(context)) {
                    setPermissionStatus(0, true);
                } else {
                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        TracMoUtils.logDebug(tag, "onResume");

        // On the first resume the images are still null, because onWindowFocusChanged has not run
        // yet, so the refresh is skipped until focus binds them.
        if (locationCheck != null && bluetoothCheck != null) {
            refreshPermissionStatus();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        TracMoUtils.logDebug(tag, "onWindowFocusChanged");

        // Both rows must be attached before the check and warning images can be found. If either
        // one is missing, nothing is bound and no refresh happens.
        View locationRow = permissionList.getChildAt(0);
        View bluetoothRow = permissionList.getChildAt(1);

        if (locationRow != null && bluetoothRow != null) {
            // The same view IDs exist in each row, so every lookup is scoped to its own row.
            locationCheck = locationRow.findViewById(R.id.img_check);
            bluetoothCheck = bluetoothRow.findViewById(R.id.img_check);
            locationWarning = locationRow.findViewById(R.id.img_warning);
            bluetoothWarning = bluetoothRow.findViewById(R.id.img_warning);

            refreshPermissionStatus();
        }
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * Fills the terms string with four arguments in order: the opening anchor for the terms link,
     * the opening anchor for the privacy link, a closing anchor and a line break. Html.fromHtml
     * turns the anchors into spans that open when tapped, through the LinkMovementMethod set in
     * onCreate.
     */
    private void setTermsText(TextView view) {
        String termsText = getString(R.string.terms_and_conditions,
                buildLink(getString(R.string.terms_url)),
                buildLink(getString(R.string.privacy_url)),
                "</a>", "<br>");
        view.setText(Html.fromHtml(termsText));
    }

    private String buildLink(String url) {
        // Returns only the opening tag; setTermsText passes the matching closing tag as a separate
        // argument.
        return "<a href=\"" + url + "\">";
    }

    /**
     * Checks both rows against the device's actual state. Location counts as done only when coarse
     * location is granted, no rationale is pending and the location service is on. Bluetooth
     * counts as done when the default adapter is enabled.
     */
    private void refreshPermissionStatus() {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && !androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) && TracMoUtils.isLocationServiceOn(context)) {
            TracMoUtils.logError(tag, "location ok");
            setPermissionStatus(0, true);
        } else {
            // A failed check clears the tick and switches Next to the secondary background, but
            // leaves the warning image as it is.
            locationCheck.setSelected(false);
            nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_secondary));
        }

        if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            TracMoUtils.logError(tag, "bt ok");
            setPermissionStatus(1, true);
        } else {
            bluetoothCheck.setSelected(false);
            nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_secondary));
        }
    }

    /**
     * Index 0 is location and 1 is Bluetooth. Next gets the primary background only when the
     * updated row is granted and the other row is already ticked; in every other case it falls
     * through to the secondary background. For example, setPermissionStatus(0, true) while
     * Bluetooth is unticked ticks location and hides its warning, but leaves Next on the secondary
     * background.
     */
    private void setPermissionStatus(int index, boolean status) {
        switch (index) {
            case 0:
                if (status) {
                    locationCheck.setSelected(true);
                    locationWarning.setVisibility(View.GONE);
                    if (bluetoothCheck.isSelected()) {
                        nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_primary));
                        // This break skips the secondary background set just below, which every
                        // other path through this case reaches.
                        break;
                    }
                } else {
                    locationCheck.setSelected(false);
                    locationWarning.setVisibility(View.VISIBLE);
                }
                nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_secondary));
                break;
            case 1:
                if (status) {
                    bluetoothCheck.setSelected(true);
                    bluetoothWarning.setVisibility(View.GONE);
                    if (locationCheck.isSelected()) {
                        nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_primary));
                        break;
                    }
                } else {
                    bluetoothCheck.setSelected(false);
                    bluetoothWarning.setVisibility(View.VISIBLE);
                }
                nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_secondary));
                break;
            default:
                // Any index other than 0 or 1 changes no row and only switches Next to the
                // secondary background.
                nextButton.setBackground(ContextCompat.getDrawable(context, R.drawable.selector_btn_blue_secondary));
                break;
        }
    }
}
