/*
 * The activity reads an integer mode from the "extra" intent extra and builds one of five list
 * screens in onCreate: category picker (1), device info (2), language picker (3), license text (4)
 * or power-level picker (5). Mode 0 calls finish. The screens share one list view, the save button
 * and the selectedIndex or powerLevel fields. onButtonClick branches on the same mode to return a
 * result, send a problem report, start a firmware upgrade, open the power setup screen or push a
 * new locale. In info mode a firmware-version command goes to a connected device, and EventBus
 * events received between onResume and onPause fill infoValues before the adapter is refreshed.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.Object.CategoryConst;
import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.Object.LocaleConst;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.bluetooth.UpgradeService;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.cloud.ReportManager;
import com.norterix.tracmo.constant.AudioConstants;
import com.norterix.tracmo.event.LabeledValue;
import com.norterix.tracmo.event.Packet;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.util.TracMoUtils;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows a list screen for category, device info, language, software license or power control.
 */
public class ListActivity extends LocaleBaseActivity
{

    public static final String TAG = ListActivity.class.getSimpleName();
    /**
     * Filled from dataStore.queryM1 when the id is not an 8-character id without colons; its extra
     * field then becomes the first info value.
     */
    private ConfigEntry deviceInfo = new ConfigEntry();
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private View animationView;
    private Button saveButton, updateButton;
    private String[] categories;
    private int selectedIndex = 0;
    /**
     * Set to 2 for an 8-character id without ':' and to 4 for any other id. It is passed to
     * getActivatedAt and decides where the first info value comes from.
     */
    private int connectionType = 999;
    private TracMo device;
    /**
     * Taken from the "extra" intent extra; onCreate, onButtonClick and the event handlers all
     * branch on it.
     */
    private int mode;
    /**
     * Selected power byte in mode 5. It starts from the "key_extra_power" extra and changes on
     * each row tap; the row whose value equals it shows the check mark.
     */
    private byte powerLevel = 0x00;
    /**
     * Five slots used in mode 2: 0 address or extra, 1 activation time, 2 firmware version, 3
     * battery as "NN%", 4 long-range flag. A slot is shown only once infoLabels has a row at the
     * same position, so labels must be appended in this order.
     */
    private String[] infoValues;
    /**
     * Starts with the address and activation rows; firmware, battery and long-range rows are
     * appended later as data becomes known.
     */
    private List<String> infoLabels;
    /**
     * Set by the firmware reply handler and read when the battery value arrives, which decides
     * whether the update button appears.
     */
    private boolean firmwareUpgradeAvailable = false;
    private WaitingDialog loadingDialog;
    private ArrayAdapter<String> infoAdapter;
    private ListView listView;

    /**
     * Only request code 33 is handled, which is the code mode 5 uses to start AddG3Activity. A
     * result other than OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        TracMoUtils.logInfo(TAG, Integer.toString(requestCode) + requestCode + data);

        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 33:
                Intent intent = new Intent();
                // The chosen power byte is passed back to this screen's caller under the same key,
                // and this screen then closes.
                intent.putExtra("key_extra_power", data.getByteExtra("key_extra_power", (byte) 0x00));
                setResult(RESULT_OK, intent);
                finish();
                break;
        }
    }

    /**
     * Receives clicks and branches first on mode and, in info mode, on the clicked view's id. Each
     * branch ends the screen, opens another screen or starts a background request.
     */
    public void onButtonClick(View v) {
        if (mode == 1) {     //   Category activity
            Intent intent = new Intent();
            // The category key at selectedIndex is returned, not its displayed label.
            intent.putExtra("extra", categories[selectedIndex]);
            setResult(RESULT_OK, intent);
            finish();
        } else if (mode == 2) {       //    Info activity
            switch (v.getId()) {
                case R.id.btn_save:
                    Log.i(TAG, "REPORT PROBLEM");
                    // The report request runs asynchronously and its outcome is only logged; the
                    // email chooser below opens at once whatever the result.
                    ReportManager.sendReport(new Callback<ResponseBody>() {
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            TracMoUtils.logVerbose(TAG, "onFailure");
                        }

                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.isSuccessful()) {
                                TracMoUtils.logInfo(TAG, "OK");
                            } else {
                                try {
                                    // The error body is parsed as JSON with a "message" field; a
                                    // read or parse failure lands in the catch and is only logged.
                                    JSONObject jObjError = new JSONObject(response.errorBody().string());
                                    TracMoUtils.logVerbose(TAG, "code: " + response.code() + " /message: " + jObjError.getString("message"));
                                } catch (Exception e) {
                                    TracMoUtils.logInfo(TAG, e.toString());
                                }
                            }
                        }
                    });

                    // The mail body is built from the phone name, the account email stored in
                    // "TCLOUD_SP", the OS release, fixed app-version text, and infoValues slots 0
                    // and 2. String concatenation turns an unset slot into the text null.
                    String phoneModel = "Phone model: " + TracMoUtils.getDeviceName() + "\n";
                    String email = "Account: " + getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("email", "") + "\n";
                    String androidOS = "OS version: Android " + Build.VERSION.RELEASE + "\n";
                    String appVersion = "App version: " + this.getResources().getString(R.string.app_name) + " 2.6.3(108)" + "\n";
                    String serialNumber = "Serial number: " + infoValues[0] + "\n";
                    String firmwareVersion = "Firmware version: " + infoValues[2] + "\n";
                    Intent report = new Intent(Intent.ACTION_SEND);
                    report.setType("text/plain");
                    report.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.info_email)});
                    report.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.info_email_subject));
                    report.putExtra(Intent.EXTRA_TEXT, phoneModel + email + androidOS + appVersion + serialNumber + firmwareVersion + "---\n");
                    startActivity(Intent.createChooser(report, this.getResources().getString(R.string.info_report_problem)));
                    break;
                case R.id.btn_update:
                    // The upgrade dialog opens only when a device is known and its stored battery
                    // is above 25. For example 26 passes and 25 does not; otherwise the tap does
                    // nothing.
                    if (device != null && TracMoApp.getInstance().dataStore.getBattery(device.getMajor_minor()) != -1
                            && TracMoApp.getInstance().dataStore.getBattery(device.getMajor_minor()) > 25) {
                        MessageDialog messageDialog = new MessageDialog(this);
                        messageDialog.setTitle(R.string.caution_t_fw_upgrade);
                        messageDialog.setMessage(R.string.caution_c_fw_start_upgrade);
                        messageDialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(MessageDialog dialog) {
                                dialog.dismiss();
                                // On confirm, the current firmware from infoValues[2] and the
                                // target version string are reported. UpgradeService is then
                                // started with the device id under "extra_id".
                                ReportManager.reportOadInitiate(device.getMajor_minor(), infoValues[2], "3.06.35.0214");
                                TracMoUtils.logWarning(TAG, "start upgrade!");
                                Intent intent = new Intent(ListActivity.this, UpgradeService.class);
                                intent.putExtra("extra_id", device.getMajor_minor());
                                startService(intent);

                            }
                        });
                        messageDialog.setNegativeButton(R.string.later, new MessageDialog.NegativeClickListener() {
                            @Override
                            public void onNegativeClick(MessageDialog dialog) {
                                dialog.dismiss();
                            }
                        });

                        messageDialog.show();
                    }
                    break;
            }
        } else if (mode == 5) {  //    Power control activity
            // The product, the select mode (default 3 when "extra_id" is missing), the device id
            // and the chosen power byte are forwarded. The result comes back through
            // onActivityResult with code 33.
            String mm = getIntent().getStringExtra("extra_string");
            Intent intent = new Intent(this, AddG3Activity.class);
            intent.putExtra("G3Product", getIntent().getStringExtra("G3Product"));
            intent.putExtra("G3SelectMode", getIntent().getIntExtra("extra_id", 3));
            intent.putExtra("G3MajorMinorId", mm);
            intent.putExtra("key_extra_power", powerLevel);
            intent.putExtra("extra", true);
            startActivityForResult(intent, 33);
        } else {       //    Language activity
            // The locale code at selectedIndex is sent to the cloud service while a progress
            // dialog shows. On success the code is saved under "language", which
            // LocaleBaseActivity reads when attaching a context. MainActivity is then restarted in
            // a cleared task so new screens pick up the locale; on failure resultMsg is shown.
            loadingDialog = UiUtils.showProgress(loadingDialog, this);
            TracMoApp.getInstance().cloudService.updateLocale(LocaleConst.localeCodes.get(selectedIndex), new ResultCallback() {
                @Override
                public void onResult(Boolean result, String resultMsg) {
                    UiUtils.dismissProgress(loadingDialog, ListActivity.this);
                    if (result) {
                        SharedPreferences pref = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
                        // commit writes the preference synchronously before MainActivity is
                        // started.
                        pref.edit().putString("language", LocaleConst.localeCodes.get(selectedIndex)).commit();
                        Intent intent = new Intent(ListActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                    } else {
                        UiUtils.showMessage(ListActivity.this, null, resultMsg);
                    }
                }
            });
        }
    }

    /**
     * Finds the views, reads the mode and builds the list for that mode. Modes 1 and 2 pass
     * through the first switch and are built after the id checks further down.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbarTitle = (TextView) findViewById(R.id.toolbar_title);

        listView = (ListView) findViewById(R.id.list1);
        animationView = findViewById(R.id.animation_view);
        saveButton = (Button) findViewById(R.id.btn_save);
        updateButton = (Button) findViewById(R.id.btn_update);

        Intent intent = getIntent();
        mode = intent.getIntExtra("extra", 0);
        // For modes 2 and 5 this is the device id; in mode 1 the same extra carries the current
        // category key.
        String mm = getIntent().getStringExtra("extra_string");

        switch (mode) {

            case 0x00:
                // finish only schedules closing, so onCreate still runs the id checks below.
                finish();
                break;
            case 1:   //     Category
            case 2:   //     Info
                break;
            case 3:   //     Language
                listView.setDivider(null);
                toolbarTitle.setText(R.string.edit_language);
                saveButton.setVisibility(View.VISIBLE);

                final String[] languageList = getResources().getStringArray(R.array.language);
                SharedPreferences pref = getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE);
                // The default is the first locale code. The loop has no break, so the last match
                // wins, and an unknown code leaves selectedIndex at 0.
                String languageCode = pref.getString("language", LocaleConst.localeCodes.get(0));
                for (int i = 0; i < LocaleConst.localeCodes.size(); i++) {
                    if (LocaleConst.localeCodes.get(i).equals(languageCode)) {
                        selectedIndex = i;
                    }
                }

                // Rows can be recycled, so both branches set the check image's visibility; a tap
                // stores the position and notifyDataSetChanged redraws the check marks.
                final ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(this, R.layout.item_list_radio_check, R.id.txt_item, languageList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = convertView;
                        if (row == null) {
                            LayoutInflater inflater = (LayoutInflater) ListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            row = inflater.inflate(R.layout.item_list_radio_check, null);
                        }

                        TextView carrierName = (TextView) row.findViewById(R.id.txt_item);
                        ImageView checkImg = (ImageView) row.findViewById(R.id.img_check);
                        carrierName.setText(languageList[position]);
                        if (position == selectedIndex) {
                            checkImg.setVisibility(View.VISIBLE);
                        } else {
                            checkImg.setVisibility(View.GONE);
                        }
                        return row;
                    }
                };
                listView.setAdapter(languageAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        selectedIndex = i;
                        languageAdapter.notifyDataSetChanged();
                    }
                });

                break;
            case 4:   //     Software license
                toolbarTitle.setText(R.string.software_license);
                final String[] data = getResources().getStringArray(R.array.license_array);

                ArrayAdapter<String> plainTextAdapter = new ArrayAdapter<String>(this, R.layout.item_list_license, data) {
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = convertView;
                        if (row == null) {
                            LayoutInflater inflater = getLayoutInflater();
                            row = inflater.inflate(R.layout.item_list_license, null);
                        }
                        TextView textView = (TextView) row.findViewById(R.id.txt);
                        // Each license entry is used as a format pattern with the see-more text as
                        // its argument. The link movement method lets links in the text respond to
                        // taps.
                        String formattedText = String.format(data[position], getString(R.string.seemore));
                        textView.setText(formattedText);
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        return row;
                    }
                };
                listView.setAdapter(plainTextAdapter);
                // A transparent selector keeps tapped license rows from highlighting.
                listView.setSelector(android.R.color.transparent);
                break;
            case 5:    //  Power control
                toolbarTitle.setText(R.string.power_control);
                saveButton.setVisibility(View.VISIBLE);
                saveButton.setBackground(getDrawable(R.drawable.selector_btn_blue_secondary));
                // Save stays disabled until getView draws a row whose value equals powerLevel.
                saveButton.setEnabled(false);

                powerLevel = getIntent().getByteExtra("key_extra_power", (byte) 0x00);

                // An 8-character id without colons, such as "abcd1234", is looked up as a device
                // with connection type 2. Any other id, such as "ab:cd", only sets type 4.
                if (mm != null) {
                    if (mm.length() == 8 && !mm.contains(":")) {
                        device = TracManager.getInstance().getByMajorMinor(mm);
                        TracMoUtils.logDebug(TAG, device + " TRACMO");
                        connectionType = 2;
                    } else {
                        connectionType = 4;
                    }
                }

                // Source positions 2 and 3 are skipped, and labels and powerValues are filled in
                // the same step so row n maps to the same entry in both. For example, source index
                // 4 becomes row 2.
                List<Byte> list = new ArrayList<>();
                final List<String> labels = new ArrayList<>();
                for (int i = 0; i < AdvSettingActivity.powerLabelResIds.size(); i++) {
                    if (i == 2 || i == 3) continue;
                    labels.add(getString(AdvSettingActivity.powerLabelResIds.valueAt(i)));
                    list.add(AdvSettingActivity.powerLevels.get(i));
                }

                final List<Byte> powerValues = list;

                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_list_radio_check, R.id.txt_item, labels) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = convertView;
                        if (row == null) {
                            LayoutInflater inflater = (LayoutInflater) ListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            row = inflater.inflate(R.layout.item_list_radio_check, null);
                        }

                        TextView text = (TextView) row.findViewById(R.id.txt_item);
                        ImageView checkImg = (ImageView) row.findViewById(R.id.img_check);
                        text.setText(labels.get(position));
                        // The boxed Byte is unboxed for ==, so the values compare by number. Once
                        // any row matches, save is enabled and is never disabled again here.
                        if (powerValues.get(position) == powerLevel) {
                            checkImg.setVisibility(View.VISIBLE);
                            saveButton.setEnabled(true);
                        } else {
                            checkImg.setVisibility(View.GONE);
                        }
                        return row;
                    }
                };
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        powerLevel = powerValues.get(i);
                        adapter.notifyDataSetChanged();
                    }
                });
                break;
        }
        // Modes 0, 1 and 2 need an id and finish without one. Outside category mode, an
        // 8-character id resolves a device, falling back to a new TracMo built from the stored
        // tracker address. Any other id loads deviceInfo from the data store.
        if (mode != 3 && mode != 4 && mode != 5) {
            listView.setDivider(null);
            if (mm == null) {
                finish();
                return;
            }
            TracMoUtils.logDebug(TAG, "mm : " + mm);

            if (mode != 1) {
                if (mm.length() == 8 && !mm.contains(":")) {
                    device = TracManager.getInstance().findByMajorMinor(mm);
                    if (device == null) {
                        device = new TracMo(TracMoApp.getInstance().dataStore.getTrackerMac(mm), mm);
                    }
                    connectionType = 2;
                } else {
                    deviceInfo = TracMoApp.getInstance().dataStore.queryM1(deviceInfo, mm);
                    TracMoUtils.logDebug(TAG, deviceInfo + "m1" + mm);
                    connectionType = 4;
                }
            }
        }

        if (mode == 1) {   // Category

            toolbarTitle.setText(R.string.edit_category);
            saveButton.setVisibility(View.VISIBLE);
            // The current category key from "extra_string" selects the row, and each row's label
            // comes from categoryLabelIds by key.
            categories = CategoryConst.categoryKeys;

            String currentCategory = getIntent().getStringExtra("extra_string");
            for (int i = 0; i < categories.length; i++) {
                if (categories[i].equals(currentCategory)) {
                    selectedIndex = i;
                }
            }

            final ArrayAdapter<String> categoryAdapter = new ArrayAdapter<String>(this, R.layout.item_list_radio_check, R.id.txt_item, categories) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View row = convertView;
                    if (row == null) {
                        LayoutInflater inflater = (LayoutInflater) ListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        row = inflater.inflate(R.layout.item_list_radio_check, null);
                    }

                    TextView text = (TextView) row.findViewById(R.id.txt_item);
                    ImageView checkImg = (ImageView) row.findViewById(R.id.img_check);
                    text.setText(CategoryConst.categoryLabelIds.get(categories[position]));
                    if (position == selectedIndex) {
                        checkImg.setVisibility(View.VISIBLE);
                    } else {
                        checkImg.setVisibility(View.GONE);
                    }
                    return row;
                }
            };
            listView.setAdapter(categoryAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    selectedIndex = i;
                    categoryAdapter.notifyDataSetChanged();
                }
            });

        } else if (mode == 2) {  //     Device info

            toolbarTitle.setText(R.string.edit_info);
            // Five slots match the indexes listed on the field. The label list starts with two
            // rows and grows as readings arrive.
            infoValues = new String[5];
            String[] labelArray = {getString(R.string.info_mac), getString(R.string.info_activation_date)};
            infoLabels = new ArrayList<>(Arrays.asList(labelArray));

            infoAdapter = new ArrayAdapter<String>(this, R.layout.item_list_info, infoLabels) {
                @Override
                public View getView(int position, View convertView, ViewGroup row) {
                    View listItem = convertView;
                    if (listItem == null) {
                        LayoutInflater inflater = (LayoutInflater) ListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        listItem = inflater.inflate(R.layout.item_list_info, null);
                    }

                    TextView title = (TextView) listItem.findViewById(R.id.txt_item);
                    final TextView value = (TextView) listItem.findViewById(R.id.txt_info);
                    final ImageView batteryImg = (ImageView) listItem.findViewById(R.id.battery_img);

                    title.setText(infoLabels.get(position));
                    value.setText(infoValues[position]);

                    // When a battery value is present, the row shows an image instead of text, and
                    // tapping either one swaps them. The last character is dropped before parsing:
                    // "60%" gives 60, which picks the 51–75 image. The bands are up to 25, 26–50,
                    // 51–75 and above 75.
                    if (infoLabels.get(position).equals(getString(R.string.info_battery)) && (infoValues[position] != null)) {
                        value.setVisibility(View.GONE);
                        batteryImg.setVisibility(View.VISIBLE);

                        Integer batteryLevel = Integer.valueOf(infoValues[position].substring(0, infoValues[position].length() - 1));
                        if (batteryLevel <= 25) {
                            batteryImg.setImageResource(R.drawable.battery_less);
                        } else if (batteryLevel > 25 && batteryLevel <= 50) {
                            batteryImg.setImageResource(R.drawable.battery_few);
                        } else if (batteryLevel > 50 && batteryLevel <= 75) {
                            batteryImg.setImageResource(R.drawable.battery_enough);
                        } else {
                            batteryImg.setImageResource(R.drawable.battery_full);
                        }

                        batteryImg.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                value.setVisibility(View.VISIBLE);
                                batteryImg.setVisibility(View.GONE);
                            }
                        });
                        value.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                value.setVisibility(View.GONE);
                                batteryImg.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                    return (listItem);
                }
            };
            listView.setAdapter(infoAdapter);
            listView.setSelector(android.R.color.transparent);
            // Type 4 takes deviceInfo.extra; type 2 always has a device set above and uses its BD
            // address.
            infoValues[0] = connectionType == 4 ? deviceInfo.extra : device.getBdAddress();

            // With status 1 the firmware and battery rows are added empty, the version command is
            // sent and the animation shows; the replies arrive through the event handlers.
            // Otherwise cached values are used only if a firmware query was recorded.
            if (device != null && device.getStatus() == 1) {
                infoLabels.add(getString(R.string.info_firmware));
                infoLabels.add(getString(R.string.info_battery));

                TracService.getInstance().writeCommand(device, AudioConstants.FW_VERSION_CMD);
                animationView.setVisibility(View.VISIBLE);


            } else {
                long lastOadTime = TracMoApp.getInstance().dataStore.getLastTime(mm, "firmware_ask");
                // Cached firmware and battery values are shown for one day
                if (lastOadTime != -1 && (System.currentTimeMillis() - lastOadTime) < 86400000L) {
                    infoLabels.add(getString(R.string.info_firmware));
                    infoLabels.add(getString(R.string.info_battery));
                    infoValues[2] = TracMoApp.getInstance().dataStore.getFirmware(mm).getVersion();
                    infoValues[3] = TracMoApp.getInstance().dataStore.getBattery(mm) + "%";
                }
            }

            saveButton.setText(R.string.info_report_problem);
            saveButton.setBackground(getResources().getDrawable(R.drawable.selector_btn_blue_secondary));
            saveButton.setVisibility(View.VISIBLE);

            // A stored time of 0 is shown as the "now" text; any other value is formatted as a
            // date and time.
            long lastActivationTime = TracMoApp.getInstance().dataStore.getActivatedAt(mm, connectionType);
            if (lastActivationTime == 0) {
                infoValues[1] = getString(R.string.now);
            } else {
                infoValues[1] = TracMoUtils.formatDateTime(TracMoApp.getInstance().dataStore.getActivatedAt(mm, connectionType));
            }
            infoAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only 5-byte packets are handled, and their first two bytes select the command. A firmware
     * reply starts the battery read, so the battery event always follows the firmware handling.
     * The whole data array is decoded and trimmed. An upgrade is flagged when compareVersions says
     * the target is newer, the version starts with "3" and UpgradeService is not running.
     */
    public void onEventMainThread(Packet packet) {
        if (packet == null) return;

        TracMoUtils.logDebug(TAG, "on BtEvent" + packet.size);
        if (packet.size == 5) {     //fw and battery
            if (Arrays.equals(Arrays.copyOf(packet.data, 2), AudioConstants.FW_VERSION_CMD)) {
                TracService.getInstance().readBattery(device);
                try {
                    infoValues[2] = new String(packet.data, "UTF-8").trim();
                    TracMoUtils.logDebug(TAG, infoValues[2]);
                    if ((TracMoUtils.compareVersions("3.06.35.0214", infoValues[2]) > 0) && (infoValues[2].startsWith("3"))
                            && !TracMoUtils.isServiceRunning(UpgradeService.class, this)) {
                        firmwareUpgradeAvailable = true;
                        TracMoUtils.logDebug(TAG, firmwareUpgradeAvailable + " fw and battery");
                    }
                } catch (UnsupportedEncodingException e) {
                    TracMoUtils.logError(TAG, e.toString());
                }
            } else if (Arrays.equals(Arrays.copyOf(packet.data, 2), AudioConstants.FEATURE_CMD)) {
                // For example, a feature byte of 0x04 gives (0x04 >> 2) & 1 = 1, which adds the
                // long-range row into slot 4. The animation is hidden whether or not the bit is
                // set.
                TracMoUtils.logVerbose(TAG, TracMoUtils.byteToBitString(packet.data[2]));
                // Bit 2 flags BT5 long range support
                if ((packet.data[2] >> 2 & 0x01) == 0x01) {
                    infoLabels.add(getString(R.string.info_bt5_long_range));
                    infoValues[4] = getString(R.string.enabled);
                }
                animationView.setVisibility(View.GONE);
                infoAdapter.notifyDataSetChanged();

            } else if (Arrays.equals(Arrays.copyOf(packet.data, 2), AudioConstants.MOTION_DETECTION_CMD)) {
                if (packet.data[3] != -2)
                    UiUtils.showMessage(this, getString(R.string.motion_error_t), String.format(getString(R.string.motion_error_c), getString(R.string.app_name)));
            }
        }
    }

    @Override
    protected void onPause() {
        // Unregistering here and registering in onResume means device replies update this screen
        // only while it is in the foreground.
        super.onPause();
        EventBus.getDefault().unregister(this);
        TracMoUtils.logWarning(TAG, "onPause");
    }

    @Override
    protected void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);

    }

    /**
     * A count of 1 marks a battery reading. Its value string gets a "%" appended for display and
     * is parsed again as an integer for the threshold check.
     */
    public void onEventMainThread(LabeledValue batteryEvent) {
        if (batteryEvent == null) return;

        TracMoUtils.logDebug(TAG, "on DeviceInfoEvent");
        if (batteryEvent.count == 1) {
            infoValues[3] = batteryEvent.value + "%";
            infoAdapter.notifyDataSetChanged();

            // At 25 or below, the update button is hidden and a low-battery notice is shown.
            // Otherwise the button appears only if a firmware upgrade was flagged.
            if (Integer.valueOf(batteryEvent.value) <= 25) {
                updateButton.setVisibility(View.GONE);
                UiUtils.showMessage(this, "", String.format(getString(R.string.notify_low_battery), getString(R.string.app_name)));
                TracMoUtils.logDebug(TAG, Integer.valueOf(batteryEvent.value) + " fw and battery");
            } else {
                if (firmwareUpgradeAvailable) {
                    updateButton.setVisibility(View.VISIBLE);
                }
                TracMoUtils.logDebug(TAG, "button visible fw and battery");
            }
        }
    }
}
