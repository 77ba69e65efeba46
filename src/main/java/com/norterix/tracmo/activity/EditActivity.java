/*
 * Edits either one tracked item (mode 1, taken from the "extra" intent value) or the signed-in
 * account (mode 2), filling one shared layout differently for each. onCreate finds the item in the
 * shared grid adapter, in a Paper hand-off, or by the intent address. populateViews then sets
 * labels and visibility, and starts the customizing flows that switch off back navigation. Button
 * clicks go through onButtonClick to child screens, whose results come back by request code to
 * onActivityResult; that method writes changes to the local dataStore, the cloud service or the
 * TCLOUD_SP preferences. Photo changes go through updatePhoto, while removal or sign-out restarts
 * the app at MainActivity or FrontActivity with a cleared task, and EventBus registration lasts
 * from onResume to onPause.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.norterix.tracmo.Object.CategoryConst;
import com.norterix.tracmo.Object.ImageUrls;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.cloud.CloudClient;
import com.norterix.tracmo.constant.MainSequenceStore;
import com.norterix.tracmo.database.TrackerDatabase;
import com.norterix.tracmo.event.TextModel;
import com.norterix.tracmo.event.Wrapper;
import com.norterix.tracmo.data.ServerResponse;
import com.norterix.tracmo.ui.ActionSheetDialog;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.MainUiVO;

import io.paperdb.Paper;

/**
 * Keeps the widgets and the edited item as fields so that the dialogs, cloud callbacks and result
 * handlers that run after onCreate can reach them.
 */
public class EditActivity extends LocaleBaseActivity {

    private static final String TAG = EditActivity.class.getSimpleName();

    /**
     * Set to this activity in onCreate and used by the cloud callbacks to show messages and to
     * dismiss the progress dialog.
     */
    private Context context;
    /**
     * Reused across operations: UiUtils.showProgress gets the current dialog and its return value
     * replaces it, and each cloud callback dismisses it.
     */
    private WaitingDialog progressDialog;

    private Toolbar mToolbar;
    private TextView titleText;
    private EditText nameEdit;
    private TextView nameText, errorText;
    private TextView originalNameText;
    private TextView shareText;
    private TextView bottomProfileText;
    private ImageView profileImage;
    private ImageView profileImageBottom;
    private View divider;
    private Button button1;
    private Button button2;
    private Button button3;
    private Button button4;
    private Button button5;
    private Button bottomButton;
    private Button removeButton;
    private RelativeLayout secondLayout;

    /**
     * 1 edits a tracked item and 2 shows the account; any other value leaves populateViews with
     * nothing to fill.
     */
    private int editMode;
    /**
     * Grid index of the item, or the 9999/1000 markers from the intent. The new-item flows set it
     * to 0 after inserting at the front of the grid, and it is passed on to ShareActivity.
     */
    private int position;
    /**
     * When false, onBackPressed ignores the press entirely, so the bottom button is how these
     * flows move on; the customizing flows clear it and also remove the toolbar navigation icon.
     */
    private boolean saveOnBack = true;

    /**
     * Stays null in account mode when no position is given, so the mode-2 paths must not
     * dereference it.
     */
    private TObject trackedObject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        context = this;

        // The grid adapter is read below and by later steps, so without it the screen closes
        // before any view is touched.
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }

        // Both have defaults when absent: mode 0 fills nothing, and position 1000 means no item.
        editMode = getIntent().getIntExtra("extra", 0);
        position = getIntent().getIntExtra("position", 1000);
        // 9999: object handed over through Paper; 1000: no object given
        if (position == 9999) {
            // The entry is deleted right after reading so that a later opening does not pick up
            // the same hand-off.
            trackedObject = (TObject) Paper.book().read("TempShareTObject");
            Paper.book().delete("TempShareTObject");
        } else if (position != 1000) {
            trackedObject = (TObject) TracMoApp.gridAdapter.getItem(position);
            // The item's type is replaced by the first component of the stored sequence entry at
            // the same index, so the grid and MainSequenceStore must list items in the same order.
            trackedObject.type = ((MainUiVO) MainSequenceStore.loadSequence(this).get(position)).component1();
        }
        divider = findViewById(R.id.divider);
        profileImage = (ImageView) findViewById(R.id.img_profile);
        profileImageBottom = (ImageView) findViewById(R.id.img_profile_bottom);
        bottomProfileText = (TextView) findViewById(R.id.txt_profile_bottom);

        nameEdit = (EditText) findViewById(R.id.edit_name);
        errorText = (TextView) findViewById(R.id.txt_error);
        originalNameText = (TextView) findViewById(R.id.txt_original_name);
        nameText = (TextView) findViewById(R.id.tvName);
        shareText = (TextView) findViewById(R.id.txt_share);

        button1 = (Button) findViewById(R.id.btn_1);
        button2 = (Button) findViewById(R.id.btn_2);
        button3 = (Button) findViewById(R.id.btn_3);
        button4 = (Button) findViewById(R.id.btn_4);
        button5 = (Button) findViewById(R.id.btn_5);
        bottomButton = (Button) findViewById(R.id.btn_bottom);
        removeButton = (Button) findViewById(R.id.btn_remove);
        // OR-ing keeps the existing paint flags and adds the underline.
        removeButton.setPaintFlags(removeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        RelativeLayout noteLayout = (RelativeLayout) findViewById(R.id.layout_note);
        secondLayout = (RelativeLayout) findViewById(R.id.layout_2);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation arrow takes the same path as the hardware back key, so the validation and
        // saving in onBackPressed apply to both.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleText = (TextView) findViewById(R.id.toolbar_title);

        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Runs after every change, including the programmatic setText in populateViews;
                // text made only of spaces counts as not empty.
                if (nameEdit.getText().toString().isEmpty()) {
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    errorText.setVisibility(View.GONE);
                }

            }
        });

        // Runs last because it writes to the views bound above and reads the item resolved above.
        populateViews();
    }

    /**
     * Fills the views for the current editMode. In mode 1 it may first create or replace the item
     * (the new-address branch, then loadG3Info), so the name, image and labels are read only after
     * that.
     */
    private void populateViews() {

        switch (editMode) {
            case 1:
                titleText.setText(R.string.edit);

                // With no item from the intent, the item is queried as type 2 by the extra_addr
                // address, put at the front of the grid and the main list refreshed; position
                // becomes 0 to match.
                if (trackedObject == null) {
                    saveOnBack = false;
                    mToolbar.setNavigationIcon(null);
                    trackedObject = new TObject(2, getIntent().getStringExtra("extra_addr"));
                    trackedObject = TracMoApp.getInstance().dataStore.queryMain(trackedObject);
                    bottomButton.setVisibility(View.VISIBLE);
                    removeButton.setVisibility(View.GONE);
                    titleText.setText(R.string.customizing);

                    TracMoApp.gridAdapter.insertItem(0, trackedObject);
                    MainActivity.refreshList(this);
                    position = 0;
                }

                // loadG3Info can swap trackedObject for a freshly queried one carrying a server
                // default name, which is why it runs before the name and image are shown.
                checkG3NewShare();
                loadG3Info();

                nameEdit.setText(trackedObject.name);
                Bitmap bitmap = trackedObject.image;
                if (bitmap != null)
                    profileImage.setImageBitmap(bitmap);
                // Type 1 keeps a fixed label and locks the category button, because its label does
                // not come from the category column.
                if (trackedObject.type == 1) {
                    nameText.setText(R.string.category_phone);
                    button1.setEnabled(false);
                    button1.setCompoundDrawables(null, null, null, null);
                    button5.setVisibility(View.GONE);
                    checkNewlyAddedPhone();
                } else {
                    if (trackedObject.type == 4) {
                        secondLayout.setVisibility(View.GONE);
                    }
                    // The stored category key maps to a label resource. A null key, or one missing
                    // from categoryLabelIds, falls back to the label for "other".
                    Integer nameResId = CategoryConst.categoryLabelIds.get(
                            TracMoApp.getInstance().dataStore.getTrackerColumn(trackedObject.type, trackedObject.id, "category"));
                    if (nameResId == null)
                        nameResId = CategoryConst.categoryLabelIds.get("other");
                    nameText.setText(nameResId);
                    if (trackedObject.type == 2)
                        button4.setVisibility(View.VISIBLE);

                    shareText.setText(TracMoApp.getInstance().dataStore.getTrackerColumn(
                            trackedObject.type, trackedObject.id, "share_name"));
                    checkNewlyAddedM1();
                }

                // Items whose sharedState is shared_from show the stored note in the original-name
                // field and cannot change category or be removed; sharedState must be non-null
                // here because equals is called on it.
                if (trackedObject.sharedState.equals("shared_from")) {
                    bottomProfileText.setVisibility(View.GONE);
                    profileImageBottom.setVisibility(View.GONE);
                    originalNameText.setText(
                            TracMoApp.getInstance().dataStore.getTrackerColumn(trackedObject.type, trackedObject.id, "note"));
                    button1.setEnabled(false);
                    button1.setCompoundDrawables(null, null, null, null);
                    removeButton.setVisibility(View.GONE);
                }
                break;

            case 2:
                // Account details come from the TCLOUD_SP preferences; the fallback strings fill
                // the fields only when nothing is stored.
                SharedPreferences preferences = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE);
                String email = preferences.getString("email", "email@gmail.com");
                String name = preferences.getString("name", "name");

                String source = preferences.getString("type", "");
                // A non-empty "type" entry in the preferences hides the second button group.
                if (!source.isEmpty()) {
                    secondLayout.setVisibility(View.GONE);
                }

                bitmap = TracMoUtils.loadImageFromStorage("user.jpg");
                if (bitmap != null) {
                    // The circle copy is made before the decoded bitmap is recycled, so only the
                    // copy is shown.
                    Bitmap roundBitmap = UiUtils.toCircleBitmap(bitmap);
                    bitmap.recycle();
                    profileImage.setImageBitmap(roundBitmap);
                }

                titleText.setText(R.string.account);
                // The email is shown but cannot be edited in this mode; the buttons below are
                // relabeled for account actions.
                nameEdit.setEnabled(false);
                nameEdit.setText(email);
                nameText.setText(name);
                divider.setVisibility(View.GONE);

                button3.setVisibility(View.VISIBLE);
                button4.setVisibility(View.VISIBLE);

                button1.setText(R.string.full_name);
                button2.setText(R.string.change_psd);
                button4.setText(R.string.about);
                button5.setText(R.string.software_license);
                removeButton.setText(R.string.sign_out);
                break;
        }
    }

    /**
     * Reads a server response handed over through Paper under TempG3Info. When one is present, the
     * screen enters the customizing flow: the item for extra_addr is queried again and given the
     * response's default name and photo in the local store. It is then shown with a circular image
     * that Glide loads, and inserted at grid index 0. The stored response is deleted so it takes
     * effect once. Unlike the null-item branch of populateViews, no MainActivity.refreshList
     * follows this insert.
     */
    private void loadG3Info() {

        ServerResponse info = Paper.book().read("TempG3Info");

        if (info == null) {
            return;
        } else {
            saveOnBack = false;
            mToolbar.setNavigationIcon(null);
            trackedObject = new TObject(2, getIntent().getStringExtra("extra_addr"));
            trackedObject = TracMoApp.getInstance().dataStore.queryMain(trackedObject);
            trackedObject.name = info.getDefaultName();
            TracMoApp.getInstance().dataStore.updateName(trackedObject.type, trackedObject.id, trackedObject.name);
            TracMoApp.getInstance().dataStore.updatePicUrl(trackedObject.type, trackedObject.id, info.getPhoto());

            // Glide loads getImgUrl asynchronously with a circle crop, while the local store
            // receives getPhoto.
            RequestBuilder<Drawable> builder = Glide.with(this).load(info.getImgUrl());
            builder.apply(RequestOptions.circleCropTransform());
            builder.into(profileImage);

            bottomButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            titleText.setText(R.string.customizing);

            TracMoApp.gridAdapter.insertItem(0, trackedObject);
            position = 0;

            Paper.book().delete("TempG3Info");
        }
    }

    /**
     * The G3NewShare intent flag starts the customizing flow but, unlike the two checkNewlyAdded
     * methods, keeps the title and the remove button.
     */
    private void checkG3NewShare() {

        if (getIntent().getBooleanExtra("G3NewShare", false)) {
            saveOnBack = false;
            mToolbar.setNavigationIcon(null);
            bottomButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called only for types other than 1. The NewlyAddedM1 flag switches to customizing, and the
     * default picture set here replaces any stored image shown just before.
     */
    private void checkNewlyAddedM1() {

        if (getIntent().getBooleanExtra("NewlyAddedM1", false)) {
            saveOnBack = false;
            mToolbar.setNavigationIcon(null);
            bottomButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            titleText.setText(R.string.customizing);

            profileImage.setImageResource(R.drawable.edit_default_m1);
        }
    }

    /**
     * Counterpart of checkNewlyAddedM1 for type 1: the NewlyAddedPhone flag starts customizing and
     * puts the phone icon over any stored image.
     */
    private void checkNewlyAddedPhone() {

        if (getIntent().getBooleanExtra("NewlyAddedPhone", false)) {
            saveOnBack = false;
            mToolbar.setNavigationIcon(null);
            bottomButton.setVisibility(View.VISIBLE);
            removeButton.setVisibility(View.GONE);
            titleText.setText(R.string.customizing);

            profileImage.setImageResource(R.drawable.icon_phone);
        }
    }

    /**
     * Asks to deactivate an item whose type is neither 1 nor 4. On confirmation, and only with a
     * network, it calls deleteTracMo. Success clears the task and restarts MainActivity; this
     * method itself removes nothing from the grid or the local database. A failure shows the
     * server message.
     */
    private void showDeactivateDialog() {

        final String email =
                getSharedPreferences("TCLOUD_SP", MODE_PRIVATE).getString("email", "");
        String emailPrompt = getString(R.string.confirm_c_deactivate);
        // The email is wrapped in HTML color and bold tags. Newlines become <br /> because
        // Html.fromHtml treats a plain newline as whitespace.
        emailPrompt = String.format(
                emailPrompt, getString(R.string.app_name), "<font color=#5671a9><b>" + email + "</b></font>\n");

        MessageDialog messageDialog = new MessageDialog(EditActivity.this);
        messageDialog.setTitle(R.string.i_deactivate_tracmo);
        messageDialog.setMessage(Html.fromHtml(emailPrompt.replace("\n", "<br />")));
        messageDialog.setPositiveButton(R.string.send_email, new MessageDialog.PositiveClickListener() {
            @Override
            public void onPositiveClick(MessageDialog dialog) {

                dialog.dismiss();
                // The network check comes before the progress dialog, so going offline leaves no
                // dialog open.
                if (!TracMoUtils.isNetworkAvailable(EditActivity.this)) {
                    UiUtils.showMessage(context, 0, R.string.caution_c_no_internet);
                } else {

                    progressDialog = UiUtils.showProgress(progressDialog, EditActivity.this);

                    CloudClient cloudClient = TracMoApp.getInstance().cloudService;
                    cloudClient.deleteTracMo(trackedObject.id, new ResultCallback() {
                        @Override
                        public void onResult(Boolean flag, String message) {

                            UiUtils.dismissProgress(progressDialog, context);
                            if (flag) {

                                Intent intent = new Intent(EditActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(intent);
                                return;
                            }

                            UiUtils.showMessage(context, null, message);
                        }
                    });
                }
            }
        });
        messageDialog.setNegativeButton(R.string.cancel, new MessageDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(MessageDialog dialog) {
                dialog.dismiss();
            }
        });
        messageDialog.show();
    }

    /**
     * Signs out through the cloud service and goes to FrontActivity with a cleared task whatever
     * the result; a failure is only logged and does not keep the user on this screen.
     */
    private void showSignOutDialog() {

        MessageDialog dialog = new MessageDialog(this);
        dialog.setTitle(R.string.sign_out);
        dialog.setMessage(R.string.sign_out_content);
        dialog.setPositiveButton(R.string.sign_out, new MessageDialog.PositiveClickListener() {

            @Override
            public void onPositiveClick(MessageDialog confirmDialog) {

                confirmDialog.dismiss();
                progressDialog = UiUtils.showProgress(progressDialog, EditActivity.this);
                CloudClient cloudClient = TracMoApp.getInstance().cloudService;
                cloudClient.signOut(new ResultCallback() {
                    @Override
                    public void onResult(final Boolean flag, final String message) {

                        UiUtils.dismissProgress(progressDialog, context);
                        Intent intent = new Intent(getApplicationContext(), FrontActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                        if (!flag.booleanValue())
                            Log.i(TAG, "Error message: " + message);
                    }
                });
            }
        });
        dialog.setNegativeButton(R.string.cancel, new MessageDialog.NegativeClickListener() {
            @Override
            public void onNegativeClick(MessageDialog noDialog) {
                noDialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Offers camera, gallery and, in mode 1, the app's icon set. Mode 2 drops the icon entry, so
     * openIconActivity is never reached from the account screen.
     */
    private void showPhotoOptions() {

        String[] arr1 = new String[3];
        arr1[0] = getString(R.string.take_photo);
        arr1[1] = getString(R.string.choose_exit_photo);
        arr1[2] = String.format(getString(R.string.choose_tracmo_icon), getString(R.string.app_name));

        if (editMode == 2) {
            arr1 = new String[2];
            arr1[0] = getString(R.string.take_photo);
            arr1[1] = getString(R.string.choose_exit_photo);
        }
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                this, R.layout.item_list_bs_dialog, R.id.txt_item, arr1);
        final ActionSheetDialog actionSheet = new ActionSheetDialog();
        actionSheet.setItems(arrayAdapter, new ActionSheetDialog.ItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int which, long id) {

                if (which == 0 || which == 1) {
                    // 0 is PackageManager.PERMISSION_GRANTED. When the check fails, the request is
                    // made and the sheet stays open, and onRequestPermissionsResult then opens the
                    // crop screen without reading grantResults. Worked example: which 0 gives
                    // (0+1)*10+2 = 12, and which 1 gives 22.
                    if (ContextCompat.checkSelfPermission(
                            EditActivity.this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                            0|| ActivityCompat.shouldShowRequestPermissionRationale(EditActivity.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                        // request code 12 for the camera, 22 for the gallery
                        ActivityCompat.requestPermissions(EditActivity.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    (which + 1) * 10 + 2);
                        return;
                    } else if (which == 0) {
                        openImageCrop(1);
                    } else {
                        openImageCrop(2);
                    }
                } else if (which == 2) {
                    openIconActivity();
                }

                // Reached after a direct open or the icon screen; the permission-request path
                // returns above without dismissing the sheet.
                actionSheet.dismiss();
            }
        });
        actionSheet.show(getSupportFragmentManager(), actionSheet.getTag());
    }

    /**
     * Passes the item's stored color and the current category label text to IconActivity; the
     * chosen index returns as request 31.
     */
    private void openIconActivity() {

        Intent intent = new Intent(this, IconActivity.class);
        if (trackedObject != null) {
            String color = TracMoApp.getInstance().dataStore.getTrackerColumn(
                    trackedObject.type, trackedObject.id, "color");
            intent.putExtra("extra_string", color);
        }
        intent.putExtra("extra", nameText.getText().toString());
        startActivityForResult(intent, 31);
    }

    /**
     * Results come back keyed by the request codes used at launch: 1 from the category list or the
     * full-name editor, 12 and 22 for the photo source, 30 from ImageCropActivity, 31 from
     * IconActivity and 32 from ShareActivity. Anything other than RESULT_OK is dropped, so
     * cancelling a child screen changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        TracMoUtils.logVerbose(TAG, Integer.toString(requestCode) + requestCode + data);

        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                // In mode 1 the value is a category key: its label is looked up, then the key is
                // saved locally and sent to the cloud without a callback. In mode 2 it is the new
                // full name, kept only in the TCLOUD_SP preferences.
                String name = data.getStringExtra("extra");
                if (editMode == 1) {
                    nameText.setText(CategoryConst.categoryLabelIds.get(name));
                    TracMoApp.getInstance().dataStore
                            .updateTrackerColumn(trackedObject.type, trackedObject.id, "category", name);
                    TracMoApp.getInstance().cloudService
                            .updateDeviceContent("category", trackedObject.id, name, null);
                } else {
                    nameText.setText(name);
                    getSharedPreferences("TCLOUD_SP", MODE_PRIVATE)
                            .edit()
                            .putString("name", name)
                            .apply();
                }
                break;

            case 12:
                // Same mapping as the permission answer: 12 opens source 1 (take photo) and 22
                // opens source 2 (choose photo).
                openImageCrop(1);
                break;
            case 22:
                openImageCrop(2);
                break;
            case 30:
                String path = data.getStringExtra("image-path");
                // A cropped image path is uploaded; the index is not used on this path.
                updatePhoto(path, 0);
                break;
            case 31:
                int index = data.getIntExtra("extra", 0);
                // A null path makes updatePhoto use the built-in image at this index instead.
                updatePhoto(null, index);
                break;
            case 32:
                String names = data.getStringExtra("extra");
                shareText.setText(names);
                break;
        }
    }

    /**
     * The answer to the storage request of showPhotoOptions (12 camera, 22 album) opens the photo
     * screen, which needs no storage permission itself (newer Android versions never grant it).
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 12 || requestCode == 22) {
            // Integer division turns 12 into 1 and 22 into 2, the same source values that
            // showPhotoOptions passes to openImageCrop.
            openImageCrop(requestCode / 10);
        }
    }

    /**
     * Saves an edited name before leaving. Empty text or a name already in use blocks leaving with
     * a message. A changed name is trimmed, stored locally and sent to the cloud, and a cloud
     * failure is posted on EventBus instead of being shown here. With saveOnBack false nothing
     * happens, not even super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        if (saveOnBack) {
            if (trackedObject != null) {

                if (nameEdit.getText().toString().isEmpty()) {
                    UiUtils.showMessage(context, 0, R.string.caution_c_blank_field); return;
                }

                TracMoUtils.logDebug(TAG, trackedObject.name + " object.name " + nameEdit.getText().toString().trim());

                // The comparison uses the untrimmed text, so trailing spaces alone count as a
                // change.
                if (!nameEdit.getText().toString().equals(trackedObject.name)) {
                    if (TracMoApp.getInstance().dataStore.isNameRepeat(nameEdit.getText().toString())) {
                        UiUtils.showMessage(context, 0, R.string.caution_c_repeat_name); return;
                    } else {
                        trackedObject.name = nameEdit.getText().toString().trim();
                        TracMoUtils.logDebug(TAG, trackedObject.name + "object.name " + trackedObject.type);
                        TracMoApp.getInstance().dataStore
                                .updateName(trackedObject.type, trackedObject.id, trackedObject.name);
                        TracMoApp.getInstance().cloudService.updateDeviceContent(
                                "name",
                                trackedObject.id,
                                trackedObject.name,
                                new ResultCallback() {
                            @Override
                            public void onResult(Boolean flag, String message) {
                                TracMoUtils.logDebug(TAG, flag + "updateDeviceName " + message);
                                if (flag) {
                                    return;
                                } else {
                                    // The error goes to EventBus as a TextModel for whichever
                                    // subscriber handles that type.
                                    de.greenrobot.event.EventBus.getDefault().post(new TextModel(message));
                                }
                            }
                        });
                    }
                }
            }
            super.onBackPressed();
        }
    }

    /**
     * Shared click handler: each id behaves one way for an item (mode 1) and another for the
     * account.
     */
    public void onButtonClick(View view) {

        int id = view.getId();

        switch (id) {
            case R.id.btn_1:
                Log.i(TAG, "Btn1 is clicked! ");
                if (editMode == 1) {
                    String selected = TracMoApp.getInstance().dataStore
                            .getTrackerColumn(trackedObject.type, trackedObject.id, "category");
                    // With no stored category, the list opens with the last key of categoryKeys
                    // preselected.
                    if (selected == null) selected = CategoryConst.categoryKeys[CategoryConst.categoryKeys.length-1];
                    // openListActivity uses the type as the request code, so the pick returns as
                    // case 1 in onActivityResult.
                    openListActivity(1, selected);
                } else {
                    Intent intent = new Intent(this, EditTextActivity.class);
                    intent.putExtra("extra", 2);
                    // EditTextActivity with extra 2 returns the new full name as request 1, which
                    // the mode-2 branch of onActivityResult handles.
                    startActivityForResult(intent, 1);
                }
                break;
            case R.id.btn_2:
                if (editMode == 1) {
                    Intent intent = new Intent(this, ShareActivity.class);
                    intent.putExtra("position", position);
                    // ShareActivity receives the grid position, and its result, the share names,
                    // fills shareText through request 32.
                    startActivityForResult(intent, 32);
                } else {
                    Intent intent = new Intent(this, EditTextActivity.class);
                    intent.putExtra("extra", 3);
                    startActivity(intent);
                }
                break;
            case R.id.btn_3:
                if (editMode == 2) {
                    openListActivity(3, null);
                }
                break;
            case R.id.btn_4:
                if (editMode == 1) {
                    Intent intent = new Intent(this, AdvSettingActivity.class);
                    intent.putExtra("extra_id", trackedObject.id);
                    startActivity(intent);
                } else {
                    openActivity(AboutActivity.class);
                }
                break;
            case R.id.btn_5:
                if (editMode == 1) {
                    Intent intent = new Intent(this, G3InfoActivity.class);
                    intent.putExtra("extra_id", trackedObject.id);
                    startActivity(intent);
                } else {
                    openListActivity(4, null);
                }
                break;
            case R.id.btn_remove:
                if (editMode == 1) {
                    // Types 1 and 4 are removed directly through deleteObject; other types go
                    // through the confirmation dialog and deactivation.
                    if (trackedObject.type == 1 || trackedObject.type == 4)
                        deleteObject(trackedObject.type);
                    else
                        showDeactivateDialog();
                } else {
                    showSignOutDialog();
                }
                break;
            case R.id.img_profile_bottom:
                showPhotoOptions();
                break;
            case R.id.btn_bottom:
                // Ends the customizing flows. The first event is logged before validation and the
                // second only after success.
                Bundle bundle = new Bundle();
                TracMoApp.analytics.logEvent("trackable_phone_edited", bundle);
                // Both the name and the category label must be non-empty.
                if (nameEdit.getText().toString().isEmpty() ||
                        nameText.getText().toString().isEmpty()) {
                    UiUtils.showMessage(context, 0, R.string.caution_c_blank_field);
                } else {
                    if (!nameEdit.getText().toString().equals(trackedObject.name)) {
                        if (TracMoApp.getInstance().dataStore.isNameRepeat(nameEdit.getText().toString())) {
                            UiUtils.showMessage(context, 0, R.string.caution_c_repeat_name);
                            return;
                        } else {
                            // A changed name that is not already used is saved locally as typed,
                            // without trimming.
                            TracMoApp.getInstance().dataStore.updateName(
                                    trackedObject.type, trackedObject.id, nameEdit.getText().toString());
                        }
                    }
                    // The name is sent to the cloud even when it did not change.
                    TracMoApp.getInstance().cloudService.updateDeviceContent(
                            "name", trackedObject.id, nameEdit.getText().toString(), null);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("extra", trackedObject.id);
                    // CLEAR_TOP together with SINGLE_TOP returns to an existing MainActivity with
                    // the item id as extra and removes the screens above it, this one included.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    TracMoApp.analytics.logEvent("trackable_phone_add_succeed", bundle);
                }
                break;
        }
    }

    /**
     * EventBus calls this on the main thread for each posted Wrapper while the activity is
     * registered, that is between onResume and onPause. It treats any Wrapper as a logout and
     * restarts at FrontActivity.
     */
    public void onEventMainThread(Wrapper wrapper) {

        TracMoUtils.logDebug(TAG, "on LogoutEvent");
        Intent intent = new Intent(getApplicationContext(), FrontActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        TracMoUtils.logDebug(TAG, "onPause");
        // Pairs with the register call in onResume, so events reach this screen only while it is
        // in the foreground.
        de.greenrobot.event.EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        de.greenrobot.event.EventBus.getDefault().register(this);
    }

    /**
     * Removes an item of type 1 (marked not trackable on the cloud) or type 4 (deleteM1). Only
     * after the cloud call succeeds does it remove the item from the grid, refresh the main list,
     * delete the local row and restart MainActivity with a cleared task; on failure it shows the
     * server message and leaves everything as it was. onButtonClick calls it only with 1 or 4.
     */
    private void deleteObject(int type) {

        progressDialog = UiUtils.showProgress(progressDialog, this);
        switch (type) {
            case 1:
                TracMoApp.getInstance().cloudService.updateDeviceTrackable(false, trackedObject.id, new ResultCallback() {
                    @Override
                    public void onResult(Boolean isSuccess, String message) {

                        UiUtils.dismissProgress(progressDialog, context);
                        if (isSuccess) {
                            TracMoApp.gridAdapter.removeItem(trackedObject);
                            MainActivity.refreshList(EditActivity.this);
                            TracMoApp.getInstance().dataStore.deleteMain(trackedObject.type, trackedObject.id);
                            Intent intent = new Intent(EditActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            UiUtils.showMessage(context, null, message);
                        }
                    }
                });
                break;
            case 4:
                TracMoApp.getInstance().cloudService.deleteM1(trackedObject.id, new ResultCallback() {
                    @Override
                    public void onResult(Boolean isSuccess, String errMsg) {

                        UiUtils.dismissProgress(progressDialog, context);
                        if (isSuccess) {
                            TracMoApp.gridAdapter.removeItem(trackedObject);
                            MainActivity.refreshList(EditActivity.this);
                            TrackerDatabase database = TracMoApp.getInstance().dataStore;
                            database.deleteMain(trackedObject.type, trackedObject.id);
                            Intent intent = new Intent(EditActivity.this, MainActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        } else {
                            UiUtils.showMessage(context, null, errMsg);
                        }
                    }
                });
                break;
        }
    }

    /**
     * Source 1 or 2 picks the photo source in ImageCropActivity; its result returns as request 30
     * with an image-path extra.
     */
    private void openImageCrop(int type) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("extra", type);
        startActivityForResult(intent, 30);
    }

    /**
     * The list type is also the request code, so results come back under 1, 3 or 4.
     */
    private void openListActivity(int type, String extra) {
        Intent intent = new Intent(this, ListActivity.class);
        intent.putExtra("extra", type);
        intent.putExtra("extra_string", extra);
        startActivityForResult(intent, type);
    }

    private void openActivity(Class<?> clazz) {
        startActivity(new Intent(this, clazz));
    }

    /**
     * Sets a new picture from either a cropped file (non-null path) or the built-in image at
     * index. The preview and trackedObject.image change at once, before the upload finishes; local
     * files and stored urls change only in the success callbacks.
     */
    private void updatePhoto(String path, final int index) {
        Bitmap bitmap = null;
        if (path != null) {
            Bitmap decoded = BitmapFactory.decodeFile(path);
            // The photo is forced to 210×210 whatever its aspect ratio, for example 420×280
            // becomes 210×210, and the decoded original is recycled unless it already was 210×210.
            bitmap = Bitmap.createScaledBitmap(decoded, 210, 210, true);
            if (bitmap != decoded)
                decoded.recycle();

            // This final copy is what the callbacks save: the square 210×210 bitmap, not the round
            // one shown later.
            final Bitmap scaledBitmap = bitmap;
            TracMoUtils.logDebug(TAG, (editMode == 1) + " type edit");
            // Mode 1 uploads the photo for the item and saves it under the item's file name. Mode
            // 2 replaces the account headshot, saves user.jpg and keeps the returned url in
            // TCLOUD_SP.
            if (editMode == 1) {
                TracMoUtils.logDebug(TAG, "updateDevicePhoto" + path);
                TracMoApp.getInstance().cloudService.updateDevicePhotoBitmap(trackedObject.id, bitmap, new ResultCallback() {
                    @Override
                    public void onResult(Boolean isSuccess, String url) {

                        if (isSuccess) {
                            TracMoUtils.saveImageToStorage(TObject.buildFileName(
                                    trackedObject.type, trackedObject.id) + ".jpg", scaledBitmap);
                        } else {
                            TracMoUtils.logError(TAG, "556" + url);
                        }
                    }
                });
            } else {
                TracMoApp.getInstance().cloudService.changeUserHeadshot(bitmap, new ResultCallback() {
                    @Override
                    public void onResult(Boolean isSuccess, String url) {

                        if (isSuccess) {
                            TracMoUtils.saveImageToStorage("user.jpg", scaledBitmap);

                            getSharedPreferences("TCLOUD_SP", MODE_PRIVATE)
                                    .edit()
                                    .putString("url", url)
                                    .apply();
                        } else {
                            TracMoUtils.logError(TAG, "569" + url);
                        }
                    }
                });
            }
        } else {
            // Reached only through request 31 from IconActivity, which showPhotoOptions offers
            // only outside mode 2, so trackedObject is set here. On success the item's saved
            // custom jpg is deleted and the picture url stored, so the built-in image takes its
            // place.
            bitmap = TracMoUtils.loadBitmapFromAsset(ImageUrls.imageUrls.get(index));
            TracMoUtils.logDebug(TAG, "updateDevicePhoto" + index + " " + trackedObject.id);
            TracMoApp.getInstance().cloudService.updateDevicePhotoUrl(trackedObject.id, ImageUrls.imageUrls.get(index), new ResultCallback() {
                @Override
                public void onResult(Boolean isSuccess, String url) {
                    TracMoUtils.logDebug(TAG, "updateDevicePhoto "+ isSuccess);
                    if (isSuccess) {
                        TracMoUtils.deleteImageFromStorage(TObject.buildFileName(trackedObject.type, trackedObject.id) + ".jpg");
                        TracMoApp.getInstance().dataStore
                                .updatePicUrl(trackedObject.type, trackedObject.id, ImageUrls.imageUrls.get(index));
                    } else {
                        TracMoUtils.logError(TAG, "587" + url);
                    }
                }
            });
        }

        // Stops here when no bitmap was obtained, leaving the current picture shown.
        if (bitmap == null) return;

        bitmap = UiUtils.toCircleBitmap(bitmap);
        // Account mode has no item to update, so only the view changes.
        if (editMode != 2)
            trackedObject.image = bitmap;
        profileImage.setImageBitmap(bitmap);
    }

}
