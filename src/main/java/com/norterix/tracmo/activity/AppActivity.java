/*
 * Shows a list of app features and smart-home integrations, picking its rows by whether the
 * build's brand key matches the app's flavour suffix. onCreate turns a fixed array of item ids
 * into two parallel lists, visibleItemIds and items, where row position i describes id i of the
 * array. It then reads the saved main-screen sequence from shared preferences and flags rows that
 * are already on the main screen. The adapter draws each row with an "open" or "add" button from
 * that flag. onAddClick maps the tapped row's id either to a screen or external page to open, or
 * to an "extra" sent back to MainActivity to add the feature there.
 */
package com.norterix.tracmo.activity;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.BrandKeys;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends LocaleBaseActivity {

    public static final String TAG = AppActivity.class.getSimpleName();
    private ListView listView;
    /**
     * Ids for the non-brand build; their order is the row order. Values are ids understood by
     * createItem and onAddClick, not positions.
     */
    private Integer[] defaultItemIds = new Integer[]{1, 3, 2, 12, 6, 7};
    /**
     * Ids used when the brand key matches the flavour suffix.
     */
    private Integer[] flavorItemIds = new Integer[]{1, 2, 3, 6};
    /**
     * Row position to item id, kept parallel to items so that index i in both lists refers to the
     * same row.
     */
    private List<Integer> visibleItemIds = new ArrayList<Integer>();
    private int itemCount;
    /**
     * Sent as the "position" extra when an id-0 row opens MapPathActivity.
     */
    private int selectedPosition;
    private ArrayList<ItemInfo> items;
    /**
     * Draws rows from items, so it must only be attached after onCreate has filled that list,
     * which happens at the end of onCreate.
     */
    BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the item click listener does not use the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a new view is inflated and its child views are cached in a
            // ViewHolder tag only once, and later calls reuse that holder.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.item_list_apps, parent, false);
                holder = new ViewHolder();
                holder.picView = (ImageView) convertView.findViewById(R.id.img_pic);
                holder.iconView = (ImageView) convertView.findViewById(R.id.item_icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.txt_title);
                holder.infoView = (TextView) convertView.findViewById(R.id.txt_info);
                holder.detailView = (TextView) convertView.findViewById(R.id.txt_detail);
                holder.button = (TextView) convertView.findViewById(R.id.btn);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Each field is set on every call, so a recycled view never keeps the picture, icon or
            // button state of its previous row.
            holder.picView.setVisibility(View.GONE);
            holder.iconView.setImageResource(items.get(position).iconRes);
            holder.iconView.setVisibility(View.VISIBLE);

            // Ids 2, 6 and 7 are always labelled "open" whatever their enabled flag. In the
            // non-brand build onAddClick opens an external page for these ids from both of its
            // branches.
            if (visibleItemIds.get(position) == 2 || visibleItemIds.get(position) == 6 || visibleItemIds.get(position) == 7) {
                holder.button.setText(R.string.open);
                holder.button.setBackgroundResource(R.drawable.selector_btn_blue_primary);
            } else if (items.get(position).enabled) {
                Log.i(TAG, position+"_POSITION_inmain");
                holder.button.setText(R.string.open);
                holder.button.setBackgroundResource(R.drawable.selector_btn_blue_primary);
            } else {
                // Rows not on the main screen get the secondary "add" style.
                Log.i(TAG, position+"_POSITION" );
                holder.button.setText(R.string.add);
                holder.button.setBackgroundResource(R.drawable.selector_btn_blue_secondary);
            }

            holder.titleView.setText(items.get(position).title);

            // category holds a string resource id, so the int overload of setText resolves it to
            // text.
            holder.infoView.setText(items.get(position).category);

            holder.detailView.setText(items.get(position).detail);

            // The button's tag stores the row position, which onAddClick reads to find both the
            // item and its id.
            holder.button.setTag(position);

            return convertView;
        }
    };

    /**
     * Caches a row's child views so findViewById runs only when a row view is inflated.
     */
    static class ViewHolder {
        ImageView picView;
        ImageView iconView;
        TextView titleView;
        TextView infoView;
        TextView detailView;
        TextView button;
    }

    /**
     * On API 23 and later it asks NotificationManager whether notification-policy access is
     * granted and builds the settings intent if not. It returns true in every case, and onCreate
     * ignores the result.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean requestNotificationPolicyAccess() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !nm.isNotificationPolicyAccessGranted()) {
            Intent api19 = new Intent(
                    Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        }
        return true;
    }

    /**
     * Display data for one row; enabled stays false until onCreate finds the row's feature in the
     * saved main-screen sequence.
     */
    private class ItemInfo {

        int iconRes;
        String title;
        /**
         * A string resource id, not text.
         */
        int category;
        String detail;
        boolean enabled = false;

        ItemInfo(int iconRes, String title, int category, String detail) {
            this.iconRes = iconRes;
            this.title = title;
            this.category = category;
            this.detail = detail;
        }
    }

    /**
     * The parameter is an item id from visibleItemIds, not a list position. Each brand has its own
     * id table, and the same id can mean different features: id 6 is LIFX in the brand table but
     * Alexa in the other.
     */
    private ItemInfo createItem(int position) {
        // The same brand test appears in onCreate and onAddClick, and all three must agree, since
        // an id is read against this brand's table everywhere.
        if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
            switch (position) {
                case 0:
                    return new ItemInfo(R.drawable.default_phone, TracMoUtils.getDeviceName(), R.string.device, getString(R.string.phone_detail));
                case 1:
                    return new ItemInfo(R.drawable.apps_map_view, getString(R.string.btn_map_view), R.string.feature,
                            String.format(getString(R.string.map_view_detail), getString(R.string.app_name)));
                case 2:
                    return new ItemInfo(R.drawable.apps_cart, String.format(getString(R.string.btn_buy_tracmo), getString(R.string.portal_tracmo)), R.string.feature,
                            String.format(getString(R.string.buy_tracmo_detail), getString(R.string.portal_tracmo)));
                case 3:
                    return new ItemInfo(R.drawable.xim_amazon_alexa, getString(R.string.alexa), R.string.smart_home, String.format(getString(R.string.alexa_detail), getString(R.string.app_name)));
                case 4:
                    return new ItemInfo(R.drawable.xim_nest, getString(R.string.nest), R.string.smart_home, String.format(getString(R.string.nest_detail), getString(R.string.app_name)));
                case 5:
                    return new ItemInfo(R.drawable.xim_hue, getString(R.string.hue), R.string.smart_home, String.format(getString(R.string.hue_detail),getString(R.string.app_name)));
                case 6:
                    return new ItemInfo(R.drawable.xim_lifx, getString(R.string.lifx), R.string.smart_home, String.format(getString(R.string.lifx_detail),  getString(R.string.app_name)));
                // Any id outside 0–6 gets the LIFX entry.
                default:
                    return new ItemInfo(R.drawable.xim_lifx, getString(R.string.lifx), R.string.smart_home, String.format(getString(R.string.lifx_detail), getString(R.string.app_name)));
            }
        } else {
            // This table has no case 4, so id 4 falls through to the default LIFX entry.
            switch (position) {
                case 0:
                    return new ItemInfo(R.drawable.default_phone, TracMoUtils.getDeviceName(), R.string.device, getString(R.string.phone_detail));
                case 1:
                    return new ItemInfo(R.drawable.apps_map_view, getString(R.string.btn_map_view), R.string.feature,
                            String.format(getString(R.string.map_view_detail), getString(R.string.portal_tracmo)));
                case 2:
                    return new ItemInfo(R.drawable.apps_cart, String.format(getString(R.string.btn_buy_tracmo), getString(R.string.portal_tracmo)), R.string.feature,
                            String.format(getString(R.string.buy_tracmo_detail), getString(R.string.portal_tracmo)));
                case 3:
                    return new ItemInfo(R.drawable.apps_scene, getString(R.string.scenes_mode), R.string.feature, String.format(getString(R.string.scenes_detail), getString(R.string.portal_tracmo)));
                case 5:
                    // Webhook rows use their own title string as the category and have an empty
                    // detail.
                    return new ItemInfo(R.drawable.apps_webhook, getString(R.string.webhook_mode), R.string.webhook_mode, "");
                case 6:
                    return new ItemInfo(R.drawable.xim_amazon_alexa, getString(R.string.alexa), R.string.smart_home, String.format(getString(R.string.alexa_detail), getString(R.string.app_name)));
                case 7:
                    return new ItemInfo(R.drawable.xim_ifttt, getString(R.string.ifttt), R.string.platform, String.format(getString(R.string.ifttt_detail), getString(R.string.portal_tracmo)));
                case 8:
                    return new ItemInfo(R.drawable.xim_nest, getString(R.string.nest), R.string.smart_home, String.format(getString(R.string.nest_detail), getString(R.string.app_name)));
                case 9:
                    return new ItemInfo(R.drawable.xim_hue, getString(R.string.hue), R.string.smart_home, String.format(getString(R.string.hue_detail),getString(R.string.app_name)));
                case 10:
                    return new ItemInfo(R.drawable.xim_lifx, getString(R.string.lifx), R.string.smart_home, String.format(getString(R.string.lifx_detail), getString(R.string.portal_tracmo)));
                case 11:
                    // Both format arguments are fixed literals rather than resources.
                    return new ItemInfo(R.drawable.xim_m1, getString(R.string.m1_mode), R.string.feature, String.format(getString(R.string.m1_detail), "Tracmo", "Station"));
                case 12:
                    // The detail text is the same "feature" string that other rows use as a
                    // category.
                    return new ItemInfo(R.drawable.apps_faq, getString(R.string.faq_btn), R.string.feature, getString(R.string.feature));
                default:
                    return new ItemInfo(R.drawable.xim_lifx, getString(R.string.lifx), R.string.smart_home, String.format(getString(R.string.lifx_detail), getString(R.string.portal_tracmo)));
            }
        }
    }

    /**
     * Reads the row position from the button tag and then the item id from visibleItemIds. The
     * enabled flag picks the branch: open the feature, or send it to MainActivity to be added.
     */
    public void onAddClick(View view) {
        // Items already on the main screen are opened directly, others are added to it
        if (items.get((Integer) view.getTag()).enabled) {
            Intent intent = null;
            if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
                // The switch is on the item id, not the position. With the default list
                // {1,3,2,12,6,7}, tapping row 3 switches on id 12.
                switch (visibleItemIds.get((Integer) view.getTag())) {
                    case 0:
                        intent = new Intent(AppActivity.this, MapPathActivity.class);
                        intent.putExtra("position", selectedPosition);
                        break;
                    case 1:
                        intent = new Intent(AppActivity.this, MapViewActivity.class);
                        break;
                    case 2:
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.cubitag_cart_url)));
                        break;
                    case 3:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "alexa-skill");
                        break;
                    case 4:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "nest");
                        break;
                    case 5:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "hue");
                        break;
                    case 6:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "lifx");
                        break;
                }
            } else {
                switch (visibleItemIds.get((Integer) view.getTag())) {
                    case 0:
                        intent = new Intent(AppActivity.this, MapPathActivity.class);
                        intent.putExtra("position", selectedPosition);
                        break;
                    case 1:
                        intent = new Intent(AppActivity.this, MapViewActivity.class);
                        break;
                    case 2:
                        // The language saved in the "TCLOUD_SP" preferences, or "en-us" when none
                        // is stored, is appended as the lang query parameter.
                        final SharedPreferences sp = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE);
                        final String lang = sp.getString("language", "en-us");
                        TracMoUtils.openUrl(this,"https://shop.example?lang=" + lang);
                        // Returning here skips the startActivity call below, because the page has
                        // already been handed to openUrl.
                        finish();
                        return;
                    case 3:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "scene-mode");
                        break;
                    case 5:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "webhook-mode");
                        break;
                    case 6:
                        TracMoUtils.openUrl(this, "https://skills-store.amazon.ca/deeplink/dp/B079N7VXHZ?deviceType=app&share&refSuffix=ss_copy");
                        finish();
                        return;
                    case 7:
                        TracMoUtils.openUrl(this, "https://ifttt.com/search/query/tracmo?tab=services");
                        finish();
                        return;
                    case 8:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "nest");
                        break;
                    case 9:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "hue");
                        break;
                    case 10:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "lifx");
                        break;
                    case 11:
                        intent = new Intent(AppActivity.this, ChooseTracActivity.class);
                        intent.putExtra("extra", "M1-mode");
                        break;
                    case 12:
                        final SharedPreferences sharedPreferences = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE);
                        final String language = sharedPreferences.getString("language", "en-us");
                        TracMoUtils.openUrl(this, "https://help.example/faq/?lang=" + language);
                        finish();
                        return;
                }
            }
            // Each id in both visible arrays either sets intent above or returns early, so intent
            // is set whenever a listed row reaches this line.
            startActivity(intent);
            // Opening a feature closes this list. The add branch instead relies on the clear-top
            // flags.
            finish();
        } else {
            // The "extra" tells MainActivity which feature to add. It is an int for id 1 (and id 2
            // in the brand build) and a String for every other id, so its type depends on the row.
            Intent intent = new Intent(AppActivity.this, MainActivity.class);
            if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
                switch (visibleItemIds.get((Integer) view.getTag())) {
                    case 0:
                        intent.putExtra("extra", "phone");
                        break;
                    case 1:
                        intent.putExtra("extra", 1);
                        break;
                    case 2:
                        intent.putExtra("extra", 2);
                        break;
                    case 3:
                        intent.putExtra("extra", "alexa-skill");
                        break;
                    case 4:
                        intent.putExtra("extra", "nest");
                        break;
                    case 5:
                        intent.putExtra("extra", "hue");
                        break;
                    case 6:
                        intent.putExtra("extra", "lifx");
                        break;
                }
            } else {
                switch (visibleItemIds.get((Integer) view.getTag())) {
                    case 0:
                        intent.putExtra("extra", "phone");
                        break;
                    case 1:
                        intent.putExtra("extra", 1);
                        break;
                    case 2:
                        // Ids 2, 6 and 7 open an external page even in the add branch, instead of
                        // going back to MainActivity.
                        final SharedPreferences sp = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE);
                        final String lang = sp.getString("language", "en-us");
                        TracMoUtils.openUrl(this, "https://shop.example?lang=" + lang);
                        finish();
                        return;
                    case 3:
                        intent.putExtra("extra", "scene-mode");
                        break;
                    case 5:
                        intent.putExtra("extra", "webhook-mode");
                        break;
                    case 6:
                        TracMoUtils.openUrl(this, "https://skills-store.amazon.ca/deeplink/dp/B079N7VXHZ?deviceType=app&share&refSuffix=ss_copy");
                        finish();
                        return;
                    case 7:
                        TracMoUtils.openUrl(this, "https://ifttt.com/search/query/tracmo?tab=services");
                        finish();
                        return;
                    case 8:
                        intent.putExtra("extra", "nest");
                        break;
                    case 9:
                        intent.putExtra("extra", "hue");
                        break;
                    case 10:
                        intent.putExtra("extra", "lifx");
                        break;
                    case 11:
                        intent.putExtra("extra", "M1-mode");
                        break;
                    case 12:
                        intent.putExtra("extra", "faq");
                        break;
                }
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // Opens up previous instance of main instead of creating a new one
            // setFlags replaces any earlier flags, so it must come before addFlags. Done the other
            // way round, SINGLE_TOP would be lost. CLEAR_TOP also closes activities above an
            // existing MainActivity in the task, this list included.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Unlike the open branch, there is no finish() call here.
            AppActivity.this.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toolbar and title are set before the early exit below, so they exist even when the
        // activity finishes at once.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's navigation icon acts like the back key.
                onBackPressed();
            }
        });
        TextView mToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        mToolbarTitle.setText(getString(R.string.tracmo_app));
        requestNotificationPolicyAccess();
        // Without the grid adapter the activity finishes before any list is built or the adapter
        // is attached, so getView never runs against a null items list.
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }
        // Brand builds show ids {1,2,3,6}; others show {1,3,2,12,6,7}, in that row order.
        if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
            visibleItemIds.addAll(Arrays.asList(flavorItemIds));
        } else {
            visibleItemIds.addAll(Arrays.asList(defaultItemIds));
        }
        itemCount = visibleItemIds.size();
        items = new ArrayList<ItemInfo>();
        // items is filled in the same order as visibleItemIds, which keeps the two lists parallel.
        // createItem receives the id, not i.
        for (int i = 0; i < itemCount; i++) {
            items.add(createItem(visibleItemIds.get(i)));
        }

        // main_sequence is a JSON array of screen objects saved in the "sp_ui" preferences. Each
        // object's "type" and "key" tell which feature is already on the main screen.
        final String mainScreens = getSharedPreferences("sp_ui", MODE_PRIVATE).getString("main_sequence", null);
        // Any JSONException, such as malformed text or a non-object element, ends the scan. Rows
        // flagged before the error stay enabled, and the rest keep showing "add".
        try {
            final JSONArray screens = new JSONArray(mainScreens);
            for (int i = 0; i < screens.length(); i++) {
                final JSONObject screen = screens.getJSONObject(i);
                // optInt returns 0 when "type" is missing or not numeric, so such an entry is
                // handled as type 0.
                if (screen.optInt("type") == 0) {
                    if (screen.optInt("key") == 1) {
                        // Type 0 with key 1 marks the id-1 map-view row. Id 1 comes first in both
                        // arrays, so indexOf returns 0.
                        items.get(visibleItemIds.indexOf(1)).enabled = true;
                    }
                } else if (screen.optInt("type") == 3) {
                    // Type-3 keys are feature names. optString returns an empty string when the
                    // key is missing, and that matches none of the names below.
                    if (BrandKeys.brandKey.equals(TracMoApp.flavorSuffix)) {
                        // Don't check for map_view, phone, buy tracmo, faq
                        if (screen.optString("key").equals("alexa-skill")) {
                            // In the brand list {1,2,3,6}, "alexa-skill" maps to id 3 at index 2,
                            // and "lifx" to id 6 at index 3.
                            items.get(visibleItemIds.indexOf(3)).enabled = true;
                        } else if (screen.optString("key").equals("hue") && visibleItemIds.contains(5)) {
                            items.get(visibleItemIds.indexOf(5)).enabled = true;
                        } else if (screen.optString("key").equals("lifx")) {
                            items.get(visibleItemIds.indexOf(6)).enabled = true;
                        }
                    } else {
                        // In the default list {1,3,2,12,6,7}, "scene-mode" maps to id 3 at index
                        // 1, "alexa-skill" to id 6 at index 4, "ifttt" to id 7 at index 5 and
                        // "faq" to id 12 at index 3.
                        if (screen.optString("key").equals("scene-mode")) {
                            items.get(visibleItemIds.indexOf(3)).enabled = true;
                        } else if (screen.optString("key").equals("webhook-mode") && visibleItemIds.contains(5)) {
                            items.get(visibleItemIds.indexOf(5)).enabled = true;
                        } else if (screen.optString("key").equals("alexa-skill")) {
                            items.get(visibleItemIds.indexOf(6)).enabled = true;
                        } else if (screen.optString("key").equals("ifttt")) {
                            items.get(visibleItemIds.indexOf(7)).enabled = true;
                        } else if (screen.optString("key").equals("faq")) {
                            items.get(visibleItemIds.indexOf(12)).enabled = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            TracMoUtils.logError(TAG, e.toString());
        }

        listView = (ListView) findViewById(R.id.list1);
        // Attached only now, after items and the enabled flags are final, so the first layout pass
        // already shows the correct buttons.
        listView.setAdapter(adapter);
        // A tap on the row body only shows or hides the detail text. The row's button is handled
        // separately, using the position stored in its tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView detailView = (TextView) view.findViewById(R.id.txt_detail);
                // Switches the tapped row's detail between GONE and VISIBLE each time it is
                // tapped.
                if (detailView.getVisibility() == View.GONE) {
                    detailView.setVisibility(View.VISIBLE);
                } else {
                    detailView.setVisibility(View.GONE);
                }
            }
        });
    }

}
