/*
 * Loads a paged device list from the cloud service into a RecyclerView and keeps loading pages as
 * the user scrolls. The constructor wires an adapter that shares m1Items and displayItems, then
 * calls refresh with the first-page marker "0". Each successful response goes to parseM1List,
 * which appends entries, stores the next page url and refills displayItems from the local data
 * store; a failed request puts its url back into nextPage and shows the error. loadM1 first sends
 * a scan command to all devices and fetches the page twelve seconds later.
 */
package com.norterix.tracmo.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norterix.tracmo.R;
import com.norterix.tracmo.Object.ConfigEntry;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.Repository.M1ApiRepository;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.ui.adapter.DeviceRecyclerAdapter;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.CmdInfo;
import com.norterix.tracmo.valueObjects.M1ControlMessage;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class M1Presenter {

    final String tag = M1Presenter.class.getSimpleName();

    /**
     * Shared with the adapter; each parsed page appends here, and a first-page request clears it.
     */
    private final CopyOnWriteArrayList<ConfigEntry> m1Items = new CopyOnWriteArrayList<>(); //All main model list
    /**
     * Value of the first-page url; a request for this url clears the list first.
     */
    private String filter = "0";
    /**
     * null means there is no further page or a request is already in flight, which blocks the
     * scroll listener.
     */
    private String nextPage = "0";//Next url parsed from Json

    /**
     * Also shared with the adapter, but filled from the data store rather than from the parsed
     * JSON.
     */
    private ArrayList<ConfigEntry> displayItems = new ArrayList<>();
    View progressView;
    private TextView emptyView;
    /**
     * Held weakly; get() returns null once the context has been collected.
     */
    WeakReference<Context> contextRef;
    private DeviceRecyclerAdapter adapter;
    private M1ApiRepository repository;


    public M1Presenter(Context context, RecyclerView dynamicGridView, View progressView, TextView emptyView) {
        this.progressView = progressView;
        this.emptyView = emptyView;
        contextRef = new WeakReference<>(context);
        adapter = new DeviceRecyclerAdapter(this, contextRef, m1Items, displayItems);
        LinearLayoutManager layoutManager = new LinearLayoutManager(contextRef.get());
        dynamicGridView.setLayoutManager(layoutManager);
        dynamicGridView.setAdapter(adapter);
        dynamicGridView.addItemDecoration(
                new DividerItemDecoration(dynamicGridView.getContext(),
                        layoutManager.getOrientation()));
        dynamicGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Bottom reached. nextPage is cleared before the request so repeated state
                // callbacks don't refetch; parsing or a failed request sets it again.
                if (!recyclerView.canScrollVertically(1) && nextPage!=null) {
                    TracMoUtils.logWarning(tag, "onScroll: ask next url");
                    String pageUrl = nextPage;
                    nextPage=null;
                    refresh(pageUrl);
                }

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        repository = new M1ApiRepository(context);
        // Initial load of the first page, which clears any items first.
        refresh("0");
    }

    /**
     * taxes is the raw response body handed over by refresh on success.
     */
    final void parseM1List(String taxes) {
        Log.i(tag, taxes);
        try {
            JSONObject responseData = new JSONObject(taxes);
            // A missing M1List array throws JSONException, which ends paging below.
            JSONArray addresses = responseData.getJSONArray("M1List");
            for (int i = 0; i < addresses.length(); i++) {
                JSONObject jsonObject = addresses.getJSONObject(i);
                TracMoUtils.logDebug(tag, jsonObject.toString() + " parseM1List");
                ArrayList<String> strings = new ArrayList<>();
                // The stored MAC list is queried again for every element of the array.
                TracMoApp.getInstance().dataStore.queryM1Macs(strings);
                ConfigEntry entry = new ConfigEntry();
                // optString yields an empty string for missing keys, so entries never hold null
                // fields.
                entry.type = jsonObject.optString("device_id");
                entry.description = jsonObject.optString("t4_name");
                entry.name = jsonObject.optString("name");
                entry.value = jsonObject.optString("scanned_at");
                entry.extra = jsonObject.optString("Macaddress");
                // An entry is enabled when its MAC exactly matches one in the data store.
                entry.enabled = containsMac(strings, jsonObject.optString("Macaddress"));
                TracMoUtils.logDebug(tag, entry.enabled + " _MAC_ " + entry.extra);
                m1Items.add(entry);
            }
            if (responseData.has("nextPage")) {
                TracMoUtils.logDebug(tag, responseData.getString("nextPage") + " next page");
                nextPage = responseData.getString("nextPage");
            } else {
                nextPage = null;
            }

        } catch (JSONException e) {
            // Paging stops; entries added before the error stay in m1Items.
            nextPage=null;
            TracMoUtils.logError(tag, e.toString());
        }
        TracMoUtils.logDebug(tag, nextPage+" next page");
        TracMoUtils.logDebug(tag, m1Items.size() + " m1 size");
        // With nothing loaded only the empty view changes; displayItems and the adapter are left
        // as they were.
        if (m1Items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            displayItems.clear();
            TracMoApp.getInstance().dataStore.queryM1s(displayItems);
            adapter.notifyDataSetChanged();
        }
    }

    public void loadM1(String url, Boolean scan) {
        progressView.setVisibility(View.VISIBLE);
        // Same first-page rule as refresh: "0" clears the list before loading.
        if (url.equals(filter)) {
            m1Items.clear();
            adapter.notifyDataSetChanged();
        }
        List<CmdInfo> m1Message = new ArrayList<>();
        // One m1scan command with argument "60", addressed to ALL devices.
        CmdInfo cmdInfo = new CmdInfo("m1scan", "60");
        m1Message.add(cmdInfo);
        M1ControlMessage m1ControlMessage = new M1ControlMessage("ALL", m1Message);
        repository.sendM1ControlMessage(m1ControlMessage);
        // The timer emits once after 12 seconds, on the main thread, and then the page is fetched.
        Observable.timer(12L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    TracMoApp.getInstance().cloudService.getM1Page(url, new ErrorMessageListener(this));
                });
    }

    public void refresh(String url) {
        progressView.setVisibility(View.VISIBLE);
        if (url.equals(filter)) {
            m1Items.clear();
            adapter.notifyDataSetChanged();
        }
        TracMoApp.getInstance().cloudService.getM1Page(url, new ResultCallback() {
            @Override
            public void onResult(Boolean isSuccess, String errors) {
                TracMoUtils.logDebug(tag, errors);
                if (isSuccess) {
                    parseM1List(errors);
                } else {
                    // Putting the url back lets the next bottom-of-list scroll retry the same
                    // page.
                    nextPage = url;
                    MessageDialog dialog = new MessageDialog(contextRef.get());
                    dialog.setMessage(errors);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {

                        @Override
                        public void onPositiveClick(MessageDialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
                // The progress view is hidden after success and failure alike.
                if (progressView.getVisibility() == View.VISIBLE) {
                    progressView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Linear scan with equals, so any case or format difference counts as no match.
     */
    private boolean containsMac(ArrayList<String> list, String mac) {
        for (String macAdd : list) {
            if (macAdd.equals(mac)) {
                return true;
            }
        }
        return false;
    }


}
