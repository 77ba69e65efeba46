package com.norterix.tracmo.activity;

import android.content.Context;
import android.os.Bundle;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.valueObjects.MainUiVO;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Main screen. For now it only takes its intents and holds the members other screens use; the
 * grid itself is TracMoApp.gridAdapter.
 */
public class MainActivity extends LocaleBaseActivity {

    String tag = MainActivity.class.getSimpleName();

    /** Its spinner is stopped by RefreshObserver. */
    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /** Called by MainSyncTask after the main data has been parsed. */
    public void onMainParsed() {
        refreshList(this);
    }

    /**
     * Saves the order of the grid items to "main_sequence" in sp_ui, as MainSequenceStore reads it:
     * shortcut buttons (type 0) by btnCode, every other item by its id.
     */
    public static void saveMainUi(Context context) {
        if (context == null || TracMoApp.gridAdapter == null) {
            return;
        }
        LinkedHashSet<MainUiVO> sequence = new LinkedHashSet<>();
        for (Object item : TracMoApp.gridAdapter.getItems()) {
            TObject object = (TObject) item;
            String key = object.type == 0 ? String.valueOf(object.btnCode) : object.id;
            sequence.add(new MainUiVO(object.type, key));
        }
        context.getSharedPreferences("sp_ui", Context.MODE_PRIVATE).edit()
                .putString("main_sequence", new Gson().toJson(new ArrayList<>(sequence)))
                .apply();
    }

    /** Redraws the grid after items were added or removed and saves the new order. */
    public static void refreshList(Context context) {
        if (TracMoApp.gridAdapter == null) {
            return;
        }
        TracMoApp.gridAdapter.notifyDataSetChanged();
        saveMainUi(context);
    }
}
