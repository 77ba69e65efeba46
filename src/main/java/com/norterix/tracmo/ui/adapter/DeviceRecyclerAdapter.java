/*
 * Lists ConfigEntry devices in a RecyclerView and lets the user bind one through the cloud
 * service. Each row shows the entry name and a collapsible detail section with found-by text,
 * extra and a formatted time. A last-seen line appears when the entry's value timestamp is more
 * than three minutes old. Pressing the row's button calls bindM1 with the entry type and a name
 * made unique against allDevices. On success the device is stored and inserted at position 0 of
 * the app's grid adapter, and after a one-second timer the edit screen opens for position 0. On
 * failure the returned message is shown in a dialog.
 */
package com.norterix.tracmo.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.constant.AdvDataUtils;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.ui.M1Presenter;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.TracMoUtils;

import io.reactivex.Observable;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceRecyclerAdapter extends RecyclerView.Adapter<DeviceRecyclerAdapter.DeviceViewHolder> {
    private String TAG = "M1RecyclerViewAdapter";
    /**
     * Rows shown, indexed by adapter position. getItemCount, getItemId and onBindViewHolder read
     * it directly, so a change needs a notify call to reach the view.
     */
    private CopyOnWriteArrayList<ConfigEntry> devices;
    /**
     * A weak reference does not keep the context alive, and get() returns null once the context is
     * collected. Each use goes through get() at the moment it runs.
     */
    private WeakReference<Context> contextRef;
    /**
     * Every known device entry, separate from the rows shown. generateUniqueName scans these names
     * to choose a numeric suffix.
     */
    private ArrayList<ConfigEntry> allDevices;


    public DeviceRecyclerAdapter(M1Presenter m1Presenter, WeakReference<Context> contextRef,
                                 CopyOnWriteArrayList<ConfigEntry> devices, ArrayList<ConfigEntry> allDevices) {
        this.contextRef = contextRef;
        this.devices = devices;
        this.allDevices = allDevices;
        // Stable ids let RecyclerView match rows across data changes. Ids come from getItemId,
        // which uses the entry's hashCode.
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(final DeviceRecyclerAdapter.DeviceViewHolder holder, int position) {
        // The entry's type is the id sent to bindM1 and used to build the new TObject.
        final String m1Id = devices.get(position).type;
        Log.i(TAG, "m1ID: " + m1Id);
        final String name = devices.get(position).name;
        holder.nameView.setText(name);
        // Fills the detail fields and collapses the detail section, so a reused holder always
        // starts collapsed.
        holder.bindDevice(devices.get(position));

        // A new listener replaces the one from the holder's previous position on every bind, so
        // the captured m1Id and name always match the row shown.
        holder.toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                TracMoApp.analytics.logEvent("m1_choose_device", bundle);
                // The progress dialog stays up until the callback dismisses it, on either branch.
                final WaitingDialog progressDialog = UiUtils.showProgress(null, contextRef.get());

                // The name sent to the cloud is made unique against allDevices, while the TObject
                // stored locally keeps the plain name.
                TracMoApp.getInstance().cloudService.bindM1(m1Id, generateUniqueName(name), new ResultCallback() {
                    @Override
                    public void onResult(Boolean result, String message) {
                        if (result) {
                            Bundle bundle = new Bundle();
                            TracMoApp.analytics.logEvent("m1_device_add_succeed", bundle);
                            G3UtilsKt.registerUploadCallback(contextRef.get());

                            // A TObject built from the id is inserted into the data store. The
                            // reference is then replaced by what queryMain returns for it, and
                            // that object is placed at grid position 0.
                            TObject device = new TObject(4, m1Id);
                            device.name = name;
                            TracMoApp.getInstance().dataStore.insertMain(device, 0, null);
                            device = TracMoApp.getInstance().dataStore.queryMain(device);
                            TracMoApp.gridAdapter.insertItem(0, device);

                            // Waits one second off the main thread, then dismisses the dialog and
                            // starts the edit screen on the main thread. The intent's position 0
                            // matches the grid slot just filled.
                            Observable.timer(1, TimeUnit.SECONDS)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(t -> {
                                        UiUtils.dismissProgress(progressDialog, contextRef.get());

                                        // Goto edit activity to finish device config
                                        Intent intent = new Intent(contextRef.get(), EditActivity.class);
                                        intent.putExtra("NewlyAddedM1", true);
                                        intent.putExtra("extra", 1);
                                        intent.putExtra("position", 0);
                                        contextRef.get().startActivity(intent);
                                    });
                        } else {
                            // On failure the dialog is dismissed at once. The callback's message
                            // is shown in a non-cancelable dialog that only its OK button closes.
                            UiUtils.dismissProgress(progressDialog, contextRef.get());
                            MessageDialog dialog = new MessageDialog(contextRef.get());
                            dialog.setMessage(message);
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {
                                @Override
                                public void onPositiveClick(MessageDialog dialog) {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public DeviceRecyclerAdapter.DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflates item_list_m1 with the parent's context and attachToRoot false, because
        // RecyclerView adds the view to the parent itself.
        return new DeviceViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_m1, viewGroup, false));
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the entry's hashCode, so it follows whatever ConfigEntry.hashCode
        // computes. Entries with equal hash codes get equal ids.
        return devices.get(position).hashCode();
    }

    /**
     * Appends a number to the given name that is higher than the numbers following
     * the same name among all devices, if any device name contains it.
     */
    private String generateUniqueName(String name) throws NumberFormatException {

        // Collects every name in allDevices that contains name anywhere, not only as a prefix,
        // e.g. "My Cam" matches "Cam".
        ArrayList<String> s = new ArrayList<>();
        int n = 0;

        for (int i = 0; i < allDevices.size(); i++) {
            if (allDevices.get(i).name.contains(name)) {
                // n always equals s.size() here, so add(n, …) appends the names in scan order.
                s.add(n, allDevices.get(i).name);
                n++;
            }
        }

        // With no matching name the input is returned unchanged. Otherwise a suffix is always
        // appended, starting at 1, e.g. only "Cam" existing gives "Cam1".
        if (!s.isEmpty()) {
            int returnName = 1;
            String returnNumber = "";

            for (int i = 0; i < s.size(); i++) {
                TracMoUtils.logDebug(TAG,
                        "handleName " + s.size() + s.get(i));
                // Quoting makes regex characters in name match literally. find() stops at the
                // first occurrence, so the tail is everything after the first match.
                Pattern p = Pattern.compile(Pattern.quote(name));
                Matcher m = p.matcher(s.get(i));
                if (m.find()) {
                    int start = m.start();
                    int end = m.end();

                    String head = s.get(i).substring(0, start);
                    String tail = s.get(i).substring(end, s.get(i).length());
                    // Every tail is checked in turn. For example, "Cam2" followed by "Cam5"
                    // ends with "5".
                    returnNumber = tail;
                    // A tail that is not a plain integer, such as "" or " 2", or one too large for
                    // int, throws NumberFormatException. It is logged and skipped, so that name
                    // does not raise the suffix.
                    try {
                        // Keeps the largest parsed tail plus one. Tails 2 and 5 give 6, while a
                        // tail of 0 or a negative number leaves the starting value 1.
                        if ((Integer.parseInt(returnNumber) >= returnName))
                            returnName = Integer.parseInt(returnNumber) + 1;
                    } catch (NumberFormatException e) {
                        TracMoUtils.logError(TAG, e.toString());
                    }
                    TracMoUtils.logDebug(TAG,
                            "handleName " + returnName);
                    TracMoUtils.logDebug(TAG,
                            "handleName " + head + " : " + returnNumber);
                }
            }
            // The suffix is appended with no separator, so "Cam" with existing names "Cam", "Cam5"
            // and "My Cam" becomes "Cam6".
            name = name + returnName;
        }

        TracMoUtils.logDebug(TAG, "handleName return name" + name);

        return name;
    }


    /**
     * Holds one row's views and acts as the click listener for the name view, which expands or
     * collapses the detail section.
     */
    class DeviceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView nameView;
        Button toggleButton;
        TextView foundByView;
        TextView macView;
        TextView timeView;
        ConstraintLayout detailLayout;
        TextView lastSeenView;

        public DeviceViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.name);
            toggleButton = (Button) itemView.findViewById(R.id.toggleButton);
            foundByView = (TextView) itemView.findViewById(R.id.t4);
            macView = (TextView) itemView.findViewById(R.id.mac);
            timeView = (TextView) itemView.findViewById(R.id.time);
            detailLayout = (ConstraintLayout) itemView.findViewById(R.id.detail);
            lastSeenView = (TextView) itemView.findViewById(R.id.tvM1Lastseen);
        }

        @Override
        public void onClick(View view) {
            // Only clicks on the name view act. They switch the detail section between VISIBLE and
            // GONE, and any other visibility, such as INVISIBLE, is left as it is.
            switch (view.getId()) {
                case R.id.name:
                    // toggle the detail section
                    switch (detailLayout.getVisibility()) {
                        case View.VISIBLE:
                            detailLayout.setVisibility(View.GONE);
                            break;

                        case View.GONE:
                            detailLayout.setVisibility(View.VISIBLE);
                            break;
                    }
            }
        }

        /**
         * entry.value must be epoch milliseconds written as a decimal string, because
         * Long.parseLong throws on anything else.
         */
        private void bindDevice(ConfigEntry entry) {
            Log.i(TAG, entry.toString());
            detailLayout.setVisibility(View.GONE);
            itemView.findViewById(R.id.name).setOnClickListener(this);
            // Fills the found_by format string with the entry's description.
            foundByView.setText(String.format(
                    detailLayout.getContext().getString(R.string.found_by), entry.description));
            macView.setText(entry.extra);
            SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault());
            Date fromDate = new Date(Long.parseLong(entry.value));
            String t = sdfDate.format(fromDate);
            timeView.setText(t);
            // An entry older than 3*60*1000 = 180000 ms (three minutes) counts as stale. Its name
            // turns gray and the last-seen line is shown.
            if (System.currentTimeMillis() - Long.parseLong(entry.value) > 3 * 60 * 1000) {
                nameView.setTextColor(contextRef.get().getResources().getColor(R.color.gray));
                Log.i(TAG, AdvDataUtils.formatTimeSinceLastSeen(contextRef.get(), entry.value));
                // The formatted last-seen text is split on spaces and its first two parts fill
                // m1_last_seen. That text therefore needs at least two space-separated parts.
                String[] lastSeenText = AdvDataUtils.formatTimeSinceLastSeen(contextRef.get(), entry.value).split(" ");
                lastSeenView.setText(contextRef.get().getResources().getString(R.string.m1_last_seen, lastSeenText[0], lastSeenText[1]));
                lastSeenView.setTextColor(contextRef.get().getResources().getColor(R.color.gray_light));
                lastSeenView.setVisibility(View.VISIBLE);
            } else {
                // Recent entries show the name in blue and hide the last-seen line. Both branches
                // set the name color and the last-seen visibility, so a reused row keeps neither
                // from its previous entry.
                nameView.setTextColor(contextRef.get().getResources().getColor(R.color.blue_primary, null));
                lastSeenView.setVisibility(View.GONE);
            }
        }
    }
}
