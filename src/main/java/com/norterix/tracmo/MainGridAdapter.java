/*
 * Binds each cell of the main grid to a TObject and handles its delete button. getView inflates or
 * reuses a cell view and keeps its child views in an ItemHolder, whose bind sets the title, icons,
 * cover overlay and delete icon according to the item's type. Phone, tracker and M1 items load a
 * circle-cropped picture through Glide and may show a time-since-seen cover, while shortcut items
 * use fixed drawables. Tapping the delete icon runs ItemClickListener, which either calls the
 * cloud service or asks for confirmation, and then calls removeItem followed by
 * MainActivity.saveMainUi. The context and grid are held only through weak references.
 */
package com.norterix.tracmo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.norterix.tracmo.Object.AppConst;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.bluetooth.TracMo;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.constant.AppState;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.database.TrackerDatabase;
import com.norterix.tracmo.ui.CoverBadge;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.ui.dynamicGrid.DynamicGridAdapter;
import com.norterix.tracmo.ui.dynamicGrid.DynamicGridView;
import com.norterix.tracmo.util.DataUtil;
import com.norterix.tracmo.util.FirmwareUpgradeUtils;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.MainInfo;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MainGridAdapter extends DynamicGridAdapter {
    /**
     * Maps a shortcut button's btnCode to its drawable, and bind looks up item.btnCode here for
     * type 0 items; codes outside 0 to 5 have no entry.
     */
    private static final SparseArray<Integer> iconResByType = new SparseArray<Integer>(){
        {
            put(0, R.drawable.apps_add_device);
            put(1, R.drawable.apps_map_view);
            put(2, R.drawable.apps_cart);
            put(3, R.drawable.apps_nofitications);
            put(4, R.drawable.apps_tracmo_apps);
            put(5, R.drawable.apps_station);
        }
    };
    /**
     * Weak references let the adapter avoid keeping the context or grid alive, so each use goes
     * through get().
     */
    WeakReference<Context> contextRef;
    private WeakReference<DynamicGridView> gridRef;

    public MainGridAdapter(Context context, int columnCount, DynamicGridView grid) {
        super(context, columnCount);
        contextRef = new WeakReference<>(context);
        gridRef = new WeakReference<>(grid);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The view-holder pattern means the first call for a cell inflates item_main_grid and
        // stores the holder as the view's tag, while a recycled view reuses its holder so
        // findViewById runs once per view.
        ItemHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(contextRef.get()).inflate(R.layout.item_main_grid, null);
            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemHolder) convertView.getTag();
        }
        // bind must reset every view state it uses, because a recycled view still shows whatever
        // the previous item set.
        holder.bind((TObject) getItem(position));
        return convertView;
    }

    class ItemHolder {
        private TextView titleView;
        private ImageView picView;
        private ImageView upgradeIcon;
        private ImageView deleteIcon;
        private ImageView sharedIcon;
        private ImageView alertIcon;
        private RelativeLayout coverLayout;
        private TextView timeNumView;
        private TextView timeUnitView;
        private CoverBadge badge;

        private ItemHolder(View view){
            titleView = (TextView) view.findViewById(R.id.item_title);
            picView = (ImageView) view.findViewById(R.id.img_pic);
            upgradeIcon = (ImageView) view.findViewById(R.id.item_upgradeFw);
            deleteIcon = (ImageView) view.findViewById(R.id.item_delete);
            sharedIcon = (ImageView) view.findViewById(R.id.item_isShared);
            alertIcon = (ImageView) view.findViewById(R.id.item_isAlert);
            coverLayout = (RelativeLayout) view.findViewById(R.id.layout_cover);
            timeNumView = (TextView) view.findViewById(R.id.time_num);
            timeUnitView = (TextView) view.findViewById(R.id.time_unit);

            // The badge is drawn over picView, and bind hides it by default and shows it only for
            // the notifications shortcut.
            badge = new CoverBadge(contextRef.get(),picView);
        }

        /**
         * Shows the cover with the time since item.lastSeen. The formatted text must contain a
         * space: for a value such as "5 min", the number view gets "5" and the unit view gets
         * "min". If the formatter returns null, nothing here changes, and the cover keeps the
         * visibility the caller set.
         */
        private void showHintTime(TObject item){
            String time = TracMoUtils.formatTimeSinceScan(contextRef.get(), item.lastSeen);
            TracMoUtils.logDebug("ItemAdapter", "isHintOpen: between " + time);
            if(time != null) {
                coverLayout.setVisibility(View.VISIBLE);
                timeNumView.setVisibility(View.VISIBLE);
                timeUnitView.setVisibility(View.VISIBLE);
                String[] timeSplit = time.split(" ");
                timeNumView.setText(timeSplit[0]);
                timeUnitView.setText(timeSplit[1]);
            }
        }

        /**
         * Resets the delete icon and badge first, since the holder may be reused from another
         * item, and creates a fresh click listener bound to this item.
         */
        void bind(TObject item) {
            titleView.setText(item.name);
            deleteIcon.setVisibility(View.GONE);
            badge.hide();
            ItemClickListener clickListener = new ItemClickListener(item);
            //shared icon
            if(item.sharedState.equals("none"))
                sharedIcon.setVisibility(View.GONE);
            else
                sharedIcon.setVisibility(View.VISIBLE);
            //alert icon
            if(item.alert > 0)
                alertIcon.setVisibility(View.VISIBLE);
            else
                alertIcon.setVisibility(View.GONE);

            Log.i("ItemAdapter", item.type + " : " + item.id);

            // Types not handled here skip straight to the delete-icon setup below, without
            // changing the picture or the cover.
            switch (item.type){
                case 0: // shortcut button
                    coverLayout.setVisibility(View.GONE);
                    TracMoUtils.logDebug("ItemAdapter", "set background");
                    picView.setImageResource(iconResByType.get(item.btnCode));
                    upgradeIcon.setVisibility(View.INVISIBLE);
                    // Returning early skips the delete listener and edit-mode logic at the end of
                    // bind, so btnCodes 0, 3, 4 and 5 keep the delete icon hidden by the reset
                    // above. Only the other codes fall through to that logic.
                    if(item.btnCode == 3) {
                        // notifications button shows the unread count
                        if (item.number != 0) {
                            badge.setText(Integer.toString(item.number));
                            badge.show();
                        }
                        return;
                    }

                    if(item.btnCode == 0
                            || item.btnCode == 4
                            || item.btnCode == 5)
                        return;
                    break;
                case 3: // mode shortcut
                    coverLayout.setVisibility(View.GONE);
                    upgradeIcon.setVisibility(View.INVISIBLE);
                    // The item id is the key into both mode maps, selecting the label that
                    // replaces item.name and the matching icon.
                    titleView.setText(AppConst.modeLabelIds.get(item.id));
                    picView.setImageResource(AppConst.modeIconIds.get(item.id));
                    break;
                case 2: // tracker
                case 4: // M1
                case 1: // phone
                    // The per-type default drawable serves as both the Glide placeholder and the
                    // fallback image when loading fails.
                    int iconRes = R.drawable.default_phone;
                    if(item.type == 4)
                        iconRes = R.drawable.edit_default_m1;
                    else if(item.type == 2)
                        iconRes = R.drawable.icon_tracmo;

                    loadIcon(item, iconRes);
                    updateUpgradeVisibility(item,upgradeIcon);

                    // A pending item gets the cover with an empty number and the "pending" label
                    // instead of a time.
                    if(item.isPending) {
                        coverLayout.setVisibility(View.VISIBLE);
                        timeNumView.setVisibility(View.VISIBLE);
                        timeUnitView.setVisibility(View.VISIBLE);
                        timeNumView.setText("");
                        timeUnitView.setText(R.string.pending);
                    } else {
                        // When DataUtil.dataChanged is false, the cover is shown with both time
                        // views hidden. When it is true, the cover starts hidden and only
                        // showHintTime can reveal it again.
                        if (DataUtil.dataChanged == false) {
                            coverLayout.setVisibility(View.VISIBLE);
                            timeNumView.setVisibility(View.GONE);
                            timeUnitView.setVisibility(View.GONE);
                        } else {
                            coverLayout.setVisibility(View.GONE);
                            if (item.type == 2) {
                                TracMo tracMo = TracManager.getInstance().getByMajorMinor(item.id);
                                // With hints on and no lastSeen, a synthetic record stamped with
                                // the current time is stored on the item itself. Later binds then
                                // reuse that timestamp, and the elapsed time grows from the first
                                // bind.
                                if (TracMoApp.getInstance().uiHelper.isHintOn()){
                                    if (item.lastSeen == null) {
                                        JSONObject jLast = new JSONObject();
                                        try {
                                            jLast.put("scaned_at", System.currentTimeMillis());
                                            jLast.put("reason_code", "HINT_ON");
                                            jLast.put("sender_device_id", TracMoUtils.getDeviceIdentifier());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        item.lastSeen = jLast.toString();
                                        TracMoUtils.logDebug("ItemAdapter", "isHintOpen: " + item.lastSeen);
                                    }

                                    TracMoUtils.logDebug("ItemAdapter", "isHintOpen: true" + item.lastSeen);
                                    showHintTime(item);
                                } else if (tracMo != null && tracMo.getStatus() == 1) {
                                    return;
                                } else if (item.lastSeen != null) {
                                    TracMoUtils.logDebug("ItemAdapter", "isHintOpen: false " + item.lastSeen);
                                    showHintTime(item);
                                }

                            } else if(item.type == 4){
                                TracMoUtils.logDebug("ItemAdapter", "M1 cover " + AppState.debugMode + item.lastSeen);

                                // An empty lastSeen on an M1 is replaced by a record stamped one
                                // second in the past, and showHintTime then runs for every M1 that
                                // reaches this branch.
                                if(item.lastSeen.equals("")) {
                                    JSONObject jLast = new JSONObject();
                                    try {
                                        jLast.put("scaned_at", System.currentTimeMillis()-1000);
                                        jLast.put("reason_code", "M1");
                                        jLast.put("sender_device_id", TracMoUtils.getDeviceIdentifier());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    item.lastSeen = jLast.toString();

                                    TracMoUtils.logDebug("ItemAdapter", "isHintOpen M1: " + item.lastSeen);
                                }
                                showHintTime(item);
                            }
                        }
                    }
                    break;
            }
            deleteIcon.setOnClickListener(clickListener);
            // In edit mode the delete icon is hidden for trackers, items shared from someone else
            // and pending items, and shown for the rest. Outside edit mode it is hidden.
            if(gridRef.get().isEditMode()){
                if(item.type == 2 || item.sharedState.equals("shared_from") || item.isPending) {
                    deleteIcon.setVisibility(View.GONE);
                } else {
                    deleteIcon.setVisibility(View.VISIBLE);
                }
            } else {
                deleteIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Loads the item's picture URL from the data store by type and id, circle-cropped, with
         * iconRes as the placeholder. On failure the listener sets the fallback drawable. On
         * success it keeps an immutable ARGB_8888 copy on tObject.image and displays it. Both
         * callbacks return false, so Glide still delivers its own result to picView as well.
         */
        private void loadIcon(final TObject tObject, final int iconRes) {
            RequestBuilder<Bitmap> requestBuilder = Glide.with(contextRef.get()).asBitmap();
            requestBuilder.load(TracMoApp.getInstance().dataStore.getPicUrl(tObject.type, tObject.id));
            requestBuilder.apply(RequestOptions.circleCropTransform());
            requestBuilder.apply(new RequestOptions().placeholder(iconRes));
            requestBuilder.listener(new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    picView.setImageResource(iconRes);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    tObject.image = resource.copy(Bitmap.Config.ARGB_8888, false);
                    picView.setImageBitmap(tObject.image);
                    return false;
                }
            });
            requestBuilder.into(picView);
        }

        /**
         * Returns the device mode only when a MainInfo exists for the id and its app name equals
         * "tracmo", ignoring case; otherwise it returns -1.
         */
        private int getDeviceMode(String mid){
            MainInfo tracmo = G3UtilsKt.findMainInfo(mid);
            if(tracmo!=null && tracmo.getAppName().equalsIgnoreCase("tracmo")){
                return tracmo.getDeviceMode();
            }
            return -1;
        }

        /**
         * Because && binds tighter than ||, the icon shows for a tracker when a firmware update
         * exists, or when its mode is neither 3 nor 13 and it is not shared_from. For example, a
         * tracker with no MainInfo gets -1, so it shows the icon unless it is shared_from.
         */
        private void updateUpgradeVisibility(TObject tObject, ImageView upgradeIcon){
            if (tObject.type == 2
                    && (FirmwareUpgradeUtils.hasFirmwareUpdate(tObject)
                    || (getDeviceMode(tObject.id)!= 3 && getDeviceMode(tObject.id)!= 13) && !tObject.sharedState.equals("shared_from"))) {
                upgradeIcon.setVisibility(View.VISIBLE);
            } else {
                upgradeIcon.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Bound to one item on each bind, this listener chooses the delete action by item type.
         */
        class ItemClickListener implements View.OnClickListener {

            private final TObject item;

            ItemClickListener(TObject item) {
                this.item = item;
            }
            @Override
            public void onClick(View v) {
                // A phone is made untrackable and an M1 is deleted in the cloud, each behind a
                // progress dialog. Any other type opens a confirmation dialog whose message
                // inserts the portal_tracmo string into remove_app_shortcut_content.
                if (item.type == 1){
                    WaitingDialog dialog = UiUtils.showProgress(null, contextRef.get());
                    TracMoApp.getInstance().cloudService.updateDeviceTrackable(false, item.id, new ItemActionCallback(dialog));
                } else if(item.type == 4){
                    WaitingDialog dialog = UiUtils.showProgress(null, contextRef.get());
                    TracMoApp.getInstance().cloudService.deleteM1(item.id, new ItemErrorCallback(dialog));
                } else {
                    final MessageDialog messageDialog = new MessageDialog(contextRef.get());
                    messageDialog.setTitle(R.string.remove_app_shortcut);
                    messageDialog.setMessage(String.format(contextRef.get().getString(R.string.remove_app_shortcut_content),
                            contextRef.get().getString(R.string.portal_tracmo)));
                    messageDialog.setPositiveButton(R.string.remove, new RemoveShortcutListener());
                    messageDialog.setNegativeButton(R.string.cancel, new MessageDialog.NegativeClickListener() {
                        @Override
                        public void onNegativeClick(MessageDialog messageDialog) {
                            messageDialog.dismiss();
                        }
                    });
                    messageDialog.show();
                }
            }
            /**
             * On success the item leaves the grid, the layout is saved, and the stored row is
             * deleted. On failure the error is shown as a message.
             */
            class ItemActionCallback implements ResultCallback {
                private final WaitingDialog dialog;

                ItemActionCallback(WaitingDialog dialog) {
                    this.dialog = dialog;
                }

                /**
                 * The progress dialog is dismissed through UiUtils before anything else. On
                 * success, removeItem runs before saveMainUi, so the saved layout no longer
                 * contains the item.
                 */
                @Override
                public void onResult(Boolean success, String error) {
                    UiUtils.dismissProgress(dialog, contextRef.get());
                    if (success){
                        removeItem(item);
                        MainActivity.saveMainUi(contextRef.get());
                        TrackerDatabase database = TracMoApp.getInstance().dataStore;
                        database.deleteMain(item.type, item.id);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        UiUtils.showMessage(contextRef.get(), null, error);
                    }
                }
            }

            /**
             * Success is handled the same way as in ItemActionCallback. On failure, the error
             * appears in a non-cancelable dialog that closes only through its OK button.
             */
            class ItemErrorCallback implements ResultCallback {
                private final WaitingDialog dialog;

                ItemErrorCallback(WaitingDialog dialog) {
                    this.dialog = dialog;
                }

                @Override
                public void onResult(Boolean success, String error) {
                    if (success){
                        removeItem(item);
                        MainActivity.saveMainUi(contextRef.get());
                        TrackerDatabase database = TracMoApp.getInstance().dataStore;
                        database.deleteMain(item.type, item.id);
                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        // This local dialog shadows the progress-dialog field, which was dismissed
                        // on the previous line.
                        MessageDialog dialog = new MessageDialog(contextRef.get());
                        dialog.setMessage(error);
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.ok, new ErrorDismissListener());
                        dialog.show();
                    }
                }

                /**
                 * The OK button of the error dialog closes that dialog.
                 */
                class ErrorDismissListener implements MessageDialog.PositiveClickListener {
                    @Override
                    public void onPositiveClick(MessageDialog dialog) {
                        dialog.dismiss();
                    }
                }
            }

            /**
             * After the user confirms, the dialog closes and the shortcut leaves the grid, and the
             * layout is saved. A mode shortcut also resets the scene_mode preference to 0 when its
             * id is scene-mode, leaves preferences unchanged for silent-mode, and then deletes its
             * stored record by id.
             */
            class RemoveShortcutListener implements MessageDialog.PositiveClickListener {
                @Override
                public void onPositiveClick(MessageDialog messageDialog) {
                    messageDialog.dismiss();
                    if(item.type == 3) {
                        removeItem(item);
                        MainActivity.saveMainUi(contextRef.get());
                        SharedPreferences uiPref = contextRef.get().getSharedPreferences("sp_ui", Context.MODE_PRIVATE);
                        switch (item.id) {
                            case "scene-mode":
                                uiPref.edit().putInt("scene_mode", 0).apply();
                                break;
                            case "silent-mode":
                                break;
                        }
                        TracMoApp.getInstance().dataStore.deleteXim(item.id);
                    }
                    else {
                        removeItem(item);
                        MainActivity.saveMainUi(contextRef.get());
                    }
                }
            }
        }

    }


}
