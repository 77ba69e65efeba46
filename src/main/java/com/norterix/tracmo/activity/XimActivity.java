/*
 * Lets the user choose, for each of three modes, what action each device or group of a cloud
 * channel takes, storing the choices locally per channel, device and mode. onCreate reads the
 * channel and device from the intent, loads the stored actions for mode 1 and requests the device
 * list; a parser fills the id lists and name map behind two adapters. After the group list lays
 * out, applyActions shows the stored actions on the rows. Choosing in a row's dialog changes its
 * label, and sendActions rebuilds the array from the visible labels and saves it. Three checkboxes
 * act as one mode choice.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.cloud.CloudClient2;
import com.norterix.tracmo.ui.ActionSheetDialog;
import com.norterix.tracmo.ui.NonScrollListView;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XimActivity extends LocaleBaseActivity {

    private static final String TAG = XimActivity.class.getSimpleName();

    private ImageView toolbarImage;
    private CheckBox firstCheck, secondCheck, thirdCheck;
    private NonScrollListView deviceList, groupList;
    private TextView lightLabel, groupLabel;
    private View animationView;

    /**
     * Cloud client for the channel named by the intent extra; its channel also keys the stored
     * actions on both read and write.
     */
    private CloudClient2 loader;
    /**
     * deviceType is "thermostat" for the nest channel and "light" for any other; stateJson is the
     * stored JSON array of actions for the current mode, which applyActions treats as empty when
     * null or blank.
     */
    private String deviceId = null, deviceType, stateJson;
    /**
     * Display name, and for thermostat devices the selectable modes, keyed by device or group id;
     * the parsers fill this map together with deviceIds and groupIds, so each listed id has an
     * entry.
     */
    private HashMap<String, DeviceEntry> entries = new HashMap<>();
    private BaseAdapter deviceAdapter, groupAdapter;
    /**
     * These list objects are the adapters' backing data; the parsers clear and refill them in
     * place, and callers then notify the adapters.
     */
    private List<String> deviceIds = new ArrayList<>();
    private List<String> groupIds = new ArrayList<>();
    /**
     * Current mode: 1, 2 or 0 for the first, second or third checkbox; it starts at 1 to match the
     * first checkbox being the selected one.
     */
    private int mode = 1;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Swaps in the localized context before the activity loads any resources.
        super.attachBaseContext(LocaleBaseActivity.localizedContext(newBase));
    }

    /**
     * Opens the URL held in the quantum string resource when the powered-by view is clicked;
     * clicks from any other id do nothing.
     */
    public void onButtonClick(View v){
        switch(v.getId()){
            case R.id.powered_by_quantum:
                TracMoUtils.openUrl(this, getString(R.string.quantum));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xim);
        // extra names the cloud channel and extra_id the device whose actions are edited.
        String extra = getIntent().getStringExtra("extra");
        deviceId = getIntent().getStringExtra("extra_id");
        // showDeviceImage reads the shared grid adapter, so the screen closes when that adapter is
        // not set, and also when either extra is missing.
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }
        if (extra == null || deviceId == null) {
            finish();
            return;
        }
        if (extra.equals("nest")) deviceType = "thermostat";
        else deviceType = "light";
        loader = new CloudClient2(this, this, extra);
        setupViews();
        showDeviceImage();
        // Stored actions for mode 1 are loaded now but only shown after a device list has been
        // parsed and laid out.
        stateJson = TracMoApp.getInstance().dataStore.queryXim(extra, deviceId, mode);
        // A null or false success counts as failure and leaves the lists as they were; the loading
        // view is hidden in every case.
        loader.lastDiscovery(new CloudClient2.Callback2() {
            @Override
            public void onResult(Boolean success, String response) {
                if (success != null && success) {
                    if (deviceType.equals("thermostat"))
                        parseThermostatDevices(response);
                    else
                        parseLightDevices(response);
                    // Notifying the adapters makes the lists lay out again, which fires the
                    // one-shot group list listener that the parser just added.
                    deviceAdapter.notifyDataSetChanged();
                    groupAdapter.notifyDataSetChanged();
                }
                animationView.setVisibility(View.GONE);
            }
        });
    }

    private void setupViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The refresh item runs a fresh discovery with the same handling as onCreate; returning
        // false leaves the menu click unconsumed.
        toolbar.inflateMenu(R.menu.menu_refresh);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                animationView.setVisibility(View.VISIBLE);
                loader.discovery(new CloudClient2.Callback2() {
                    @Override
                    public void onResult(Boolean success, String response) {
                        if (success != null && success) {
                            if (deviceType.equals("thermostat"))
                                parseThermostatDevices(response);
                            else
                                parseLightDevices(response);
                            deviceAdapter.notifyDataSetChanged();
                            groupAdapter.notifyDataSetChanged();
                        }
                        animationView.setVisibility(View.GONE);
                    }
                });
                return false;
            }
        });
        toolbarImage = (ImageView) findViewById(R.id.toolbar_img);
        animationView = findViewById(R.id.animation_view);

        firstCheck = (CheckBox) findViewById(R.id.check_button1);
        secondCheck = (CheckBox) findViewById(R.id.check_button2);
        thirdCheck = (CheckBox) findViewById(R.id.check_button3);

        // Each tag holds the state its checkbox is expected to have, so listeners can ignore the
        // callbacks that their own setChecked calls trigger; exactly one tag is true at a time.
        firstCheck.setTag(true);
        secondCheck.setTag(false);
        thirdCheck.setTag(false);
        firstCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // An equal tag means the change came from code, not from a tap, so the listener
                // returns.
                if ((Boolean) firstCheck.getTag() == b) return;
                if (b) {
                    firstCheck.setTag(true);
                    // The other boxes' tags are cleared before setChecked, so their listeners see
                    // a match and return without switching the mode again.
                    secondCheck.setTag(false);
                    secondCheck.setChecked(false);
                    thirdCheck.setTag(false);
                    thirdCheck.setChecked(false);
                    mode = 1;
                    // Reloads the stored actions for the new mode from the same channel and device
                    // key that sendActions writes.
                    stateJson = TracMoApp.getInstance().dataStore.queryXim(loader.getChannel(), deviceId, mode);
                    applyActions();
                } else {
                    // Unchecking the selected box is undone so that one mode always stays
                    // selected; the tag is set first, so the callback from setChecked(true)
                    // returns early.
                    firstCheck.setTag(true);
                    firstCheck.setChecked(true);
                }
            }
        });
        secondCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same pattern as the first box; this one selects mode 2, the only mode whose
                // light dialog offers toggle.
                if ((Boolean) secondCheck.getTag() == b) return;
                if (b) {
                    secondCheck.setTag(true);
                    firstCheck.setTag(false);
                    firstCheck.setChecked(false);
                    thirdCheck.setTag(false);
                    thirdCheck.setChecked(false);
                    mode = 2;
                    stateJson = TracMoApp.getInstance().dataStore.queryXim(loader.getChannel(), deviceId, mode);
                    applyActions();
                } else {
                    secondCheck.setTag(true);
                    secondCheck.setChecked(true);
                }
            }
        });
        thirdCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Same pattern again; this box selects mode 0.
                if ((Boolean) thirdCheck.getTag() == b) return;
                if (b) {
                    thirdCheck.setTag(true);
                    firstCheck.setTag(false);
                    firstCheck.setChecked(false);
                    secondCheck.setTag(false);
                    secondCheck.setChecked(false);
                    mode = 0;
                    stateJson = TracMoApp.getInstance().dataStore.queryXim(loader.getChannel(), deviceId, mode);
                    applyActions();
                } else {
                    thirdCheck.setTag(true);
                    thirdCheck.setChecked(true);
                }
            }
        });
        
        deviceList = (NonScrollListView) findViewById(R.id.list1);
        groupList = (NonScrollListView) findViewById(R.id.list2);
        
        lightLabel = (TextView) findViewById(R.id.txt1);
        groupLabel = (TextView) findViewById(R.id.txt2);

        // Both adapters read the activity's own lists, so parsing into deviceIds and groupIds
        // changes what they show.
        deviceAdapter = new DeviceListAdapter(deviceIds);
        groupAdapter = new DeviceListAdapter(groupIds);
        
        deviceList.setAdapter(deviceAdapter);
        groupList.setAdapter(groupAdapter);
        
        // Light channels get fixed English labels for the two lists, while thermostat screens keep
        // the layout's text.
        if (deviceType == "light") {
            lightLabel.setText("Light");
            groupLabel.setText("Group");
        }
    }

    /**
     * All state labels are hidden first. Each stateJson entry is then matched by device_id against
     * the device rows and, failing that, the group rows, and the matching label gets the action
     * text and is shown. Rows are read with getChildAt, so the lists must already be laid out with
     * one child per id. For lights, toggle takes precedence over onoff. For example,
     * [{"device_id":"a","action":{"onoff":true}}] with deviceIds ["a"] shows the turn_on string on
     * row 0. A hidden label means do nothing.
     */
    private void applyActions() {
        TracMoUtils.logInfo(TAG, "assignAction");
        for (int i = 0; i < deviceIds.size(); i++) {
            TextView txt = (TextView) deviceList.getChildAt(i).findViewById(R.id.txt_state);
            txt.setVisibility(View.GONE);
        }
        for (int i = 0; i < groupIds.size(); i++) {
            TextView txt = (TextView) groupList.getChildAt(i).findViewById(R.id.txt_state);
            txt.setVisibility(View.GONE);
        }
        if (stateJson != null && !stateJson.isEmpty()) {
            try {
                JSONArray jsonArray = new JSONArray(stateJson);
                actions:
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    JSONObject action = obj.optJSONObject("action");
                    TracMoUtils.logVerbose(TAG, action.toString());
                    for (int j = 0; j < deviceIds.size(); j++) {
                        TracMoUtils.logDebug(TAG, deviceIds.get(j));
                        // Thermostat device rows show the action's mode text, while thermostat
                        // group rows below show its homeaway text.
                        if (deviceIds.get(j).equals(obj.optString("device_id"))) {
                            TextView txt = (TextView) deviceList.getChildAt(j).findViewById(R.id.txt_state);
                            if (deviceType.equals("light")) {
                                if (action.optBoolean("toggle")) txt.setText(R.string.toggle);
                                else txt.setText(action.optBoolean("onoff") ? R.string.turn_on : R.string.turn_off);
                            } else txt.setText(action.optString("mode"));
                            txt.setVisibility(View.VISIBLE);
                            // groups are only searched when no device matched
                            continue actions;
                        }
                    }
                    for (int j = 0; j < groupIds.size(); j++) {
                        TracMoUtils.logDebug(TAG, groupIds.get(j));
                        // The labelled continue above means this group search runs only for
                        // entries that matched no device row.
                        if (groupIds.get(j).equals(obj.optString("device_id"))) {
                            TextView txt = (TextView) groupList.getChildAt(j).findViewById(R.id.txt_state);
                            if (deviceType.equals("light")) {
                                if (action.optBoolean("toggle")) txt.setText(R.string.toggle);
                                else txt.setText(action.optBoolean("onoff") ? R.string.turn_on : R.string.turn_off);
                            } else txt.setText(action.optString("homeaway"));
                            txt.setVisibility(View.VISIBLE);
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                // Labels set before a JSONException stay shown; the remaining entries are skipped.
                TracMoUtils.logError(TAG, e.toString());
            }
        }
    }

    /**
     * Sets the toolbar image from the grid item whose id equals deviceId; with several matches the
     * last one wins, and with none the image is left unchanged.
     */
    private void showDeviceImage() {
        for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
            TObject obj = (TObject) TracMoApp.gridAdapter.getItem(i);
            if (deviceId.equals(obj.id)) {
                toolbarImage.setImageBitmap(obj.image);
            }
        }
    }

    /**
     * Each visible label becomes an entry {device_id, action}, devices first and then groups, and
     * hidden rows are left out. For lights the label text is compared with the localized strings:
     * the toggle string gives toggle true, and any other text gives onoff, true only for the
     * turn_on string. Thermostat devices store the text as mode and groups store it as homeaway.
     * The result replaces the stored actions for this channel, device and mode.
     */
    private void sendActions() {
        try {
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < deviceIds.size(); i++) {
                TextView txt = (TextView) deviceList.getChildAt(i).findViewById(R.id.txt_state);
                if (txt.getVisibility() == View.VISIBLE) {
                    JSONObject obj = new JSONObject();
                    JSONObject action = new JSONObject();
                    if (deviceType.equals("light")) {
                        if (txt.getText().toString().equals(getString(R.string.toggle))) {
                            action.put("toggle", true);
                        } else {
                            action.put("onoff", txt.getText().toString().equals(getString(R.string.turn_on)));
                        }
                    } else {
                        action.put("mode", txt.getText().toString());
                    }
                    obj.put("device_id", deviceIds.get(i));
                    obj.put("action", action);
                    jsonArray.put(obj);
                }
            }
            for (int i = 0; i < groupIds.size(); i++) {
                TextView txt = (TextView) groupList.getChildAt(i).findViewById(R.id.txt_state);
                if (txt.getVisibility() == View.VISIBLE) {
                    JSONObject obj = new JSONObject();
                    JSONObject action = new JSONObject();
                    if (deviceType.equals("light")) {
                        if (txt.getText().toString().equals(getString(R.string.toggle))) {
                            action.put("toggle", true);
                        } else {
                            action.put("onoff", txt.getText().toString().equals(getString(R.string.turn_on)));
                        }
                    } else {
                        action.put("homeaway", txt.getText().toString());
                    }
                    obj.put("device_id", groupIds.get(i));
                    obj.put("action", action);
                    jsonArray.put(obj);
                }
            }
            TracMoApp.getInstance().dataStore.insertXim(loader.getChannel(), deviceId, mode, jsonArray.toString());
        } catch (Exception e) {
            // Any exception is logged, and the method returns without rethrowing.
            TracMoUtils.logError(TAG, e.toString());
        }
    }

    /**
     * Cached child views of a row, kept in the row's tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView nameView, stateView;
        ImageButton editButton;
    }

    /**
     * Row data for one id; modes is set only for thermostat devices, and then it always ends with
     * the do-nothing option.
     */
    class DeviceEntry {

        String name;
        String[] modes;

        DeviceEntry(String name) {
            this.name = name;
        }
    }

    /**
     * Maps positions in an id list to rows named from entries; getItem and getItemId carry no
     * data, and a row's chosen action lives only in its state label.
     */
    private class DeviceListAdapter extends BaseAdapter {

        List<String> ids;

        public DeviceListAdapter(List<String> ids) {
            super();
            this.ids = ids;
        }

        @Override
        public int getCount() {
            return ids.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_list_xim, viewGroup, false);
                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.tvName);
                holder.stateView = (TextView) view.findViewById(R.id.txt_state);
                holder.editButton = (ImageButton) view.findViewById(R.id.img_edit);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.nameView.setText(entries.get(ids.get(position)).name);
            // Rows are recycled, so the click listener is replaced on every bind; it captures this
            // position and holder so the dialog edits the label of the row now shown.
            final ViewHolder current = holder;
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String[] options;
                    // Every options array built here ends with the do-nothing option, which the
                    // dialog treats as clearing the row. Lights offer toggle only in mode 2, and
                    // thermostat groups, whose modes is null, fall back to home and away.
                    if (deviceType.equals("light")) {
                        if (mode == 2) {
                            options = new String[] {
                                    getString(R.string.turn_on),
                                    getString(R.string.turn_off),
                                    getString(R.string.toggle),
                                    getString(R.string.do_nothing)};
                        } else {
                            options = new String[] {
                                    getString(R.string.turn_on),
                                    getString(R.string.turn_off),
                                    getString(R.string.do_nothing)};
                        }
                    } else {
                        if (entries.get(ids.get(position)).modes == null) {
                            options = new String[]{"home", "away", getString(R.string.do_nothing)};
                        } else {
                            options = entries.get(ids.get(position)).modes;
                        }
                    }
                    showOptionDialog(current.stateView, options);
                }
            });
            return view;
        }
    }

    /**
     * Shows the options in an action sheet. For [turn_on, turn_off, do_nothing], picking index 2
     * hides the target label, and any other index shows that option's text. Either way the choice
     * is saved at once through sendActions, and then the sheet closes.
     */
    private void showOptionDialog(final TextView target, final String[] options) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.item_list_bs_dialog, R.id.txt_item, options);
        final ActionSheetDialog listDialog = new ActionSheetDialog();
        listDialog.setItems(adapter, new ActionSheetDialog.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == options.length - 1) {
                    target.setVisibility(View.GONE);
                } else {
                    target.setVisibility(View.VISIBLE);
                    target.setText(options[i]);
                }
                sendActions();
                listDialog.dismiss();
            }
        });
        listDialog.show(getSupportFragmentManager(), listDialog.getTag());
    }

    /**
     * Clears and refills entries, deviceIds and groupIds from the response's list and groups
     * arrays, so a failed parse can leave them partly filled. It returns true on success and null
     * on any exception; the callers ignore the result.
     */
    private Boolean parseLightDevices(String response) {
        deviceIds.clear();
        groupIds.clear();
        entries.clear();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject device = jsonArray.getJSONObject(i);
                entries.put(device.getString("device_id"), new DeviceEntry(device.getString("device_name")));
                deviceIds.add(device.getString("device_id"));
            }
            jsonArray = jsonObject.getJSONArray("groups");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject group = jsonArray.getJSONObject(i);
                entries.put(group.getString("group_id"), new DeviceEntry(group.getString("group_name")));
                groupIds.add(group.getString("group_id"));
            }
            // The device list listener only logs and removes itself, so it runs for one layout.
            deviceList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    TracMoUtils.logVerbose(TAG, "onLayoutChange");
                    deviceList.removeOnLayoutChangeListener(this);
                }
            });
            groupList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    TracMoUtils.logVerbose(TAG, "onLayoutChange");
                    groupList.removeOnLayoutChangeListener(this);
                    // Actions are applied only after the rebuilt group list has laid out, because
                    // applyActions reads its child views.
                    applyActions();
                }
            });
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
            return null;
        }
        return true;
    }

    /**
     * Works like parseLightDevices, but reads one list in which is_group decides which side an
     * item joins. Groups get only a name. Devices also get their modes from action_support with
     * do-nothing appended, so ["x","y"] becomes ["x","y", do-nothing].
     */
    private Boolean parseThermostatDevices(String response) {
        deviceIds.clear();
        groupIds.clear();
        entries.clear();
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray jsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                DeviceEntry entry;
                if (json.getBoolean("is_group")) {
                    entry = new DeviceEntry(json.getString("device_name"));
                    groupIds.add(json.getString("device_id"));
                } else {
                    entry = new DeviceEntry(json.getString("device_name"));
                    JSONArray modeArray = json.getJSONObject("action_support").getJSONArray("mode");
                    // One extra slot holds the do-nothing option at the end, which the option
                    // dialog treats as clearing the action.
                    entry.modes = new String[modeArray.length() + 1];
                    for (int j = 0; j < modeArray.length(); j++) {
                        entry.modes[j] = modeArray.getString(j);
                    }
                    entry.modes[modeArray.length()] = getString(R.string.do_nothing);
                    deviceIds.add(json.getString("device_id"));
                }
                entries.put(json.getString("device_id"), entry);
            }
            deviceList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    TracMoUtils.logVerbose(TAG, "onLayoutChange");
                    deviceList.removeOnLayoutChangeListener(this);
                }
            });
            groupList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
                    TracMoUtils.logVerbose(TAG, "onLayoutChange");
                    groupList.removeOnLayoutChangeListener(this);
                    // As with lights, the stored actions are applied once the group list has laid
                    // out its new rows.
                    applyActions();
                }
            });
        } catch (Exception e) {
            TracMoUtils.logError(TAG, e.toString());
            return null;
        }
        return true;
    }
}
