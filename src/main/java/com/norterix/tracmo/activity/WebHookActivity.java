/*
 * Edits one webhook per event (connect, disconnect, click and motion) for the tracker whose id
 * comes in the "extra_id" intent extra, with one check box per event. Picking a box first saves
 * the shared method, URL and ingredient fields for the box picked before. It then marks the new
 * box with its active icon and refills the fields from trackerStore, keyed by tracker id and the
 * box's resource entry name. Pressing back saves the fields again for the checked box. A bottom
 * sheet either sets the method label or inserts an ingredient value into a text field.
 */
package com.norterix.tracmo.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.ui.ActionSheetDialog;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.Arrays;

public class WebHookActivity extends LocaleBaseActivity {

    private String logTag = WebHookActivity.class.getSimpleName();
    private ImageView toolbarImage;
    private ActionSheetDialog bottomSheet;
    private RelativeLayout methodRow;
    private RelativeLayout ingredientRow;
    private TextView deviceNameView;
    private TextView methodValueView;
    private EditText ingredientEditText;
    /**
     * Description format strings, one per box in checkBoxes order; onCheckBoxClicked also matches
     * each box's tag against them.
     */
    private String[] applyLabels;
    private EditText urlEditText;
    /**
     * Method labels from option_methods; only the index into this array is stored, so a saved
     * webhook reads back whatever label now sits at that index.
     */
    private String[] methodOptions;
    private CheckBox connectBox;
    private CheckBox disconnectBox;
    private CheckBox clickBox;
    private CheckBox motionBox;
    /**
     * Index i of activeIcons and inactiveIcons belongs to checkBoxes[i]: connect, disconnect,
     * click, motion.
     */
    private Drawable[] activeIcons;
    private Drawable[] inactiveIcons;
    private CheckBox[] checkBoxes;
    private TextView descriptionView;
    /**
     * Tracker id; onCreate finishes instead of calling initViews when it is null, so later code
     * uses it unchecked.
     */
    private String extraId = null;
    /**
     * Box whose webhook currently fills the shared fields; selectOption saves to it before
     * switching, and it stays null until the first pick.
     */
    private CheckBox selectedBox = null;

    /**
     * One listener serves all four boxes; the clicked view is the box itself.
     */
    private View.OnClickListener checkBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCheckBoxClicked((CheckBox) v);
        }
    };

    /**
     * Returns the first checked box in array order, or null before any pick; selectOption leaves
     * exactly one box checked.
     */
    private CheckBox getCheckedBox() {
        for(CheckBox box : checkBoxes) {
            if (box.isChecked()) {
                return box;
            }
        }

        return null;
    }

    private void loadWebhookData() {

        if (getCheckedBox() != null) {
            TracMoUtils.logDebug(logTag, "get check box: " + getResources().getResourceEntryName(getCheckedBox().getId()));

            // The event key is the box's resource entry name, e.g. "motion" for R.id.motion, the
            // same key saveWebhookData and onBackPressed store under; the result holds method
            // index, URL and ingredient text.
            String[] webHookData = TracMoApp.getInstance().dataStore.trackerStore.queryWebhook(extraId, getResources().getResourceEntryName(getCheckedBox().getId()));

            if ((webHookData) != null) {

                TracMoUtils.logDebug(logTag, "query webhook data " + webHookData[1] + " " + webHookData[2]);
                TracMoUtils.logDebug(logTag, webHookData[0] + " getWebhookFromDB ");

                // The stored index picks the label back, e.g. "1" shows methodOptions[1].
                methodValueView.setText(methodOptions[Integer.valueOf(webHookData[0])]);
                urlEditText.setText(webHookData[1]);
                ingredientEditText.setText(webHookData[2]);

            } else {

                // With no stored webhook, each text field is emptied only if it holds text, and
                // the method label keeps its current value.
                if (!urlEditText.getText().toString().isEmpty()) {
                    urlEditText.setText("");
                }

                if (!ingredientEditText.getText().toString().isEmpty()) {
                    ingredientEditText.setText("");
                }
            }
        }
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The image view must be found before loadToolbarImage writes into it.
        toolbarImage = (ImageView) findViewById(R.id.toolbar_img);
        loadToolbarImage();

        deviceNameView = (TextView)findViewById(R.id.device_name);
        deviceNameView.setText(TracMoApp.getInstance().dataStore.getTrackerName(extraId));

        bottomSheet = new ActionSheetDialog();

        methodRow = (RelativeLayout)findViewById(R.id.method);
        TextView methodNameView = (TextView)methodRow.findViewById(R.id.tvName);
        methodValueView = (TextView)methodRow.findViewById(R.id.txt_state);
        methodNameView.setText(getString(R.string.method));
        methodOptions = getResources().getStringArray(R.array.option_methods);
        // A new screen starts on the first method label until a stored webhook replaces it.
        methodValueView.setText(methodOptions[0]);

        methodRow.findViewById(R.id.img_edit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOptionPicker(methodOptions, methodRow.getId());
            }
        });

        ingredientRow = (RelativeLayout)findViewById(R.id.ingredient);
        TextView ingredientNameView = (TextView)ingredientRow.findViewById(R.id.tvName);
        ingredientNameView.setText(getString(R.string.add_ingredient));
        View ingredientValueView = ingredientRow.findViewById(R.id.txt_state);
        // The ingredient row shows no value of its own; its edit icon only opens the ingredient
        // picker.
        ingredientValueView.setVisibility(View.INVISIBLE);
        final String[] ingredientOptions = getResources().getStringArray(R.array.option_ingredient);

        ingredientRow.findViewById(R.id.img_edit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOptionPicker(ingredientOptions, ingredientRow.getId());
            }
        });

        urlEditText = (EditText)findViewById(R.id.method_area);
        // The focus listener and text watcher get the same hint so focusing and typing toggle one
        // shared look.
        urlEditText.setOnFocusChangeListener(createFocusChangeListener(urlEditText, getString(R.string.enter_url)));
        urlEditText.addTextChangedListener(createHintTextWatcher(urlEditText, getString(R.string.enter_url)));

        ingredientEditText = (EditText)findViewById(R.id.ingredient_area);
        ingredientEditText.setOnFocusChangeListener(createFocusChangeListener(ingredientEditText, getString(R.string.enter_json)));
        ingredientEditText.addTextChangedListener(createHintTextWatcher(ingredientEditText, getString(R.string.enter_json)));

        descriptionView = (TextView)findViewById(R.id.boxDescription);

        connectBox = (CheckBox)findViewById(R.id.connect);
        disconnectBox = (CheckBox)findViewById(R.id.disconnect);
        clickBox = (CheckBox)findViewById(R.id.click);
        motionBox = (CheckBox)findViewById(R.id.motion);

        // This order fixes the index used by selectOption, the icon arrays and applyLabels.
        checkBoxes = new CheckBox[]{connectBox, disconnectBox, clickBox, motionBox};

        applyCheckBoxIcons();

        connectBox.setOnClickListener(checkBoxClickListener);
        disconnectBox.setOnClickListener(checkBoxClickListener);
        clickBox.setOnClickListener(checkBoxClickListener);
        motionBox.setOnClickListener(checkBoxClickListener);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private void applyCheckBoxIcons() {
        // Below Android M the icons are button drawables; from M on, selectOption sets them as the
        // foreground instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            connectBox.setButtonDrawable(getDrawable(R.mipmap.connect_icon));
            disconnectBox.setButtonDrawable(getDrawable(R.mipmap.disconnect_icon));
            clickBox.setButtonDrawable(getDrawable(R.mipmap.click_icon));
            motionBox.setButtonDrawable(getDrawable(R.mipmap.move_icon));
        }
    }

    private void loadToolbarImage() {
        // Scans every grid item without stopping, so the last item whose id matches sets the
        // image; no match leaves the toolbar image unchanged.
        for(int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {

            TObject object = (TObject) TracMoApp.gridAdapter.getItem(i);

            if (extraId.equals(object.id)) {
                toolbarImage.setImageBitmap(object.image);
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with localizedContext before attaching, so this activity's
        // resource lookups use the context it returns.
        super.attachBaseContext(LocaleBaseActivity.localizedContext(newBase));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Nothing is saved when no box has been picked; the fields are read after the default back
        // handling has run.
        if (getCheckedBox() != null) {
            TracMoUtils.logDebug(logTag, "get check box: " + getResources().getResourceEntryName(getCheckedBox().getId()));

            // indexOf maps the shown label back to its position, e.g. the third label gives 2.
            int methodIndex = Arrays.asList(methodOptions).indexOf(methodValueView.getText().toString());

            TracMoUtils.logDebug(logTag, "onBackPressed " + methodIndex);
            // Record order: tracker id, event key, method index, URL, ingredient text.
            String[] webHookData = new String[]{
                    extraId,
                    getResources().getResourceEntryName(getCheckedBox().getId()),
                    String.valueOf(methodIndex),
                    urlEditText.getText().toString(),
                    ingredientEditText.getText().toString()};

            TracMoApp.getInstance().dataStore.trackerStore.insertWebhook(webHookData);
        }
    }

    public void onButtonClick(View v) {
        // Only the powered_by_quantum view reacts, passing the R.string.quantum text to
        // TracMoUtils.openUrl.
        if (v.getId() == R.id.powered_by_quantum) {
            TracMoUtils.openUrl(this, getString(R.string.quantum));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webhook);
        extraId = getIntent().getStringExtra("extra_id");

        // initViews needs both the grid adapter (loadToolbarImage) and the tracker id (name lookup
        // and matching), so the screen closes without building its views when either is missing.
        if (TracMoApp.gridAdapter == null || extraId == null) {
            finish();
        } else {
            activeIcons = new Drawable[]{getResources().getDrawable(R.mipmap.connect_icon_over),
                    getResources().getDrawable(R.mipmap.disconnect_icon_over),
                    getResources().getDrawable(R.mipmap.click_icon_over),
                    getResources().getDrawable(R.mipmap.move_icon_over)};

            inactiveIcons = new Drawable[]{getResources().getDrawable(R.mipmap.connect_icon),
                    getResources().getDrawable(R.mipmap.disconnect_icon),
                    getResources().getDrawable(R.mipmap.click_icon),
                    getResources().getDrawable(R.mipmap.move_icon)};

            // Each template is formatted with the app name when its box is picked.
            applyLabels = new String[] {getString(R.string.apply_connect), getString(R.string.apply_disconnect),
                    getString(R.string.apply_click), getString(R.string.apply_move)};


            initViews();
        }
    }

    private TextWatcher createHintTextWatcher(final EditText view, final String hint) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Typing moves text to the top with a cursor; clearing the field restores the
                // centred hint and hides the cursor, even while it has focus.
                if(s.length() > 0) {
                    view.setGravity(Gravity.TOP);
                    view.setCursorVisible(true);
                    view.setHint("");
                } else {
                    view.setGravity(Gravity.CENTER);
                    view.setCursorVisible(false);
                    view.setHint(hint);
                }
            }
        };
    }

    private void saveWebhookData(CheckBox box) {
        // Stores the fields under the given box rather than the checked one, because selectOption
        // calls it for the previous box before checks change.
        int methodIndex = Arrays.asList(methodOptions).indexOf(methodValueView.getText().toString());
        TracMoApp.getInstance().dataStore.trackerStore.insertWebhook(new String[]{
                extraId,
                getResources().getResourceEntryName(box.getId()),
                String.valueOf(methodIndex),
                urlEditText.getText().toString(),
                ingredientEditText.getText().toString()});
    }

    private void selectOption(int option) {
        // Saving must come before the loop, since loadWebhookData overwrites the shared fields;
        // otherwise edits for the previous event would be lost. Re-picking the same box saves and
        // then reloads it.
        if (selectedBox != null) {
            saveWebhookData(selectedBox);
        }
        // E.g. option 2 formats apply_click with the app name.
        descriptionView.setText(String.format(applyLabels[option], getString(R.string.app_name)));

        for(int i = 0; i < checkBoxes.length; i++) {

            if (i == option) {

                checkBoxes[i].setChecked(true);
                selectedBox = checkBoxes[i];
                // From M on, the icon is drawn as the box's foreground; earlier versions replace
                // the button drawable, as applyCheckBoxIcons set up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkBoxes[i].setForeground(activeIcons[i]);
                } else {
                    checkBoxes[i].setButtonDrawable(activeIcons[i]);
                }

                // Boxes before this one were already unchecked in this loop, so getCheckedBox
                // returns this box even if a later box is still checked.
                loadWebhookData();

            } else {

                checkBoxes[i].setChecked(false);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    checkBoxes[i].setForeground(inactiveIcons[i]);
                } else {
                    checkBoxes[i].setButtonDrawable(inactiveIcons[i]);
                }
            }
        }
    }

    private void showOptionPicker(final String[] options, final int viewId) {
        // The single dialog instance is reused, so a second open while it is showing is ignored.
        if (bottomSheet.isAdded()) {
            return;
        }

        // Listeners are set anew on each open, so they always refer to the row that opened the
        // sheet.
        bottomSheet.setCancelListener(new ActionSheetDialog.CancelListener() {
            @Override
            public void onCancel(ActionSheetDialog dialog) {

                if (bottomSheet != null) {
                    bottomSheet.dismiss();
                }
                TracMoUtils.logDebug(logTag, "Dismiss");
            }
        });

        // Each option string fills the txt_item view of one list row.
        ArrayAdapter adapter = new ArrayAdapter<>(this,
                R.layout.item_list_bs_dialog,
                R.id.txt_item,options);

        bottomSheet.setItems(adapter, new ActionSheetDialog.ItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // viewId tells which row opened the sheet; the method row stores the label, which
                // indexOf turns into the saved index later.
                if (viewId == methodRow.getId()) {

                    methodValueView.setText(parent.getItemAtPosition(position).toString());

                } else if (viewId == ingredientRow.getId()) {

                    // ingredient_value is read by the same position as option_ingredient, so the
                    // two arrays must stay aligned.
                    String[] ingredientValues = getResources().getStringArray(R.array.ingredient_value);

                    TracMoUtils.logDebug(logTag, "ingredient value " + ingredientValues[position]);
                    // The value goes in at the caret of whichever text field has focus.
                    if (urlEditText.isFocused()) {
                        urlEditText.getText().insert(urlEditText.getSelectionStart(), ingredientValues[position]);
                    } else if (ingredientEditText.isFocused()) {
                        ingredientEditText.getText().insert(ingredientEditText.getSelectionStart(), ingredientValues[position]);
                    } else {
                        // With neither field focused, the value is prepended to the ingredient
                        // text.
                        ingredientEditText.getText().insert(0, ingredientValues[position]);
                    }
                }
            }
        });

        bottomSheet.show(getSupportFragmentManager(), bottomSheet.getTag());
    }

    /**
     * Complements createHintTextWatcher: focus always switches to editing, while losing focus
     * restores the hint only for an empty field.
     */
    private View.OnFocusChangeListener createFocusChangeListener(final EditText view, final String hint) {

        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    view.setGravity(Gravity.TOP);
                    view.setCursorVisible(true);
                    // Gaining focus puts the caret at the start of any existing text.
                    view.setSelection(0);
                    view.setHint("");
                } else {
                    if (view.getText().length() == 0) {
                        view.setGravity(Gravity.CENTER);
                        view.setCursorVisible(false);
                        view.setHint(hint);
                    }
                }
            }
        };
    }

    // Each check box's tag holds its apply label, which selects the matching option
    private void onCheckBoxClicked(CheckBox box) {

        // Labels are compared in order; a tag matching none of them leaves the selection, icons
        // and fields unchanged.
        if (box.getTag().equals(applyLabels[0])) {
            selectOption(0);
        } else if (box.getTag().equals(applyLabels[1])) {
            selectOption(1);
        } else if (box.getTag().equals(applyLabels[2])) {
            selectOption(2);
        } else if (box.getTag().equals(applyLabels[3])) {
            selectOption(3);
        }
    }
}
