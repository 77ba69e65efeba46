/*
 * Shows one shared tracker item and lets the user manage who it is shared with. onCreate finds the
 * item in the grid adapter, binds the views and shows a progress dialog. It then branches on
 * sharedState. Items shared from another person fetch the share-from details and wire accept,
 * decline and remove. All other items fetch the share-to details and allow inviting by email,
 * typed in or picked from a contact. Results come back through LiveData observers on
 * ShareViewModel, which use the shared shareItem, shareId and loadingDialog fields, and errors
 * from the view model's exception subject show a dialog and close the screen.
 */
package com.norterix.tracmo.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.constant.G3UtilsKt;
import com.norterix.tracmo.fragments.ShareListFragment;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.valueObjects.DeviceIdVO;
import com.norterix.tracmo.valueObjects.G3ShareToVO;
import com.norterix.tracmo.valueObjects.ShareIdVO;
import com.norterix.tracmo.valueObjects.ShareToInfoVO;
import com.norterix.tracmo.viewModel.ShareViewModel;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.paperdb.Paper;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

public class ShareActivity extends LocaleBaseActivity {

    private String TAG = ShareActivity.class.getSimpleName();
    private ShareViewModel shareViewModel;
    /**
     * Holds the error subscription so onDestroy can dispose it; the LiveData observers are tied to
     * the activity lifecycle instead.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private LinearLayout layoutTwoPic; //layout for two photo device-person
    private ImageView profileImage, profileImage1;
    private TextView nameText, name1Text;
    private View emailLayout;
    private EditText emailEdit;
    private TextView errorText;

    public ImageView sharedImage, contactsImage;
    private ImageView sendInvitationImage;
    private TextView sharedNameText;
    private TextView sharedText;

    private Button acceptButton, bottomButton, removeButton;

    /**
     * Set by loadShareItem before any other step reads it, and changed in place by the accept and
     * invitation results.
     */
    private TObject shareItem;
    /**
     * Only set when share-from details arrive; setupButtons is called after that, so decline and
     * remove always send a loaded id.
     */
    private String shareId;
    private Context context;

    /**
     * Reused across requests: each request passes the current dialog to UiUtils.showProgress and
     * keeps the one it returns.
     */
    private WaitingDialog loadingDialog;

    /**
     * Opens EditActivity after a share is accepted. If no "position" extra was passed, getIntExtra
     * yields 9999, so the item is looked up again from the data store by "extra_id" and written to
     * Paper under "TempShareTObject".
     */
    private void openEditActivity() {
        Intent intent = new Intent( this, EditActivity.class );
        intent.putExtra( "extra", 1 );
        intent.putExtra( "position", getIntent().getIntExtra( "position", 9999 ) );

        if (getIntent().getIntExtra( "position", 9999 ) == 9999) {
            String id = getIntent().getStringExtra( "extra_id" );
            int type = 2;
            if (id.contains( "@" )) {
                type = 1;
            }
            TObject newShare = new TObject( type, id );
            newShare = TracMoApp.getInstance().dataStore.queryMain( newShare );
            Paper.book().write( "TempShareTObject", newShare );
        }

        intent.putExtra( "G3NewShare", true );

        startActivity( intent );
    }

    /**
     * Shared by decline and remove. The network check comes first, so no progress dialog is opened
     * when offline; the outcome arrives in observeRemoveResult.
     */
    private void cancelShare() {
        if (!TracMoUtils.isNetworkAvailable( context )) {
            UiUtils.showMessage( context, 0, R.string.caution_c_no_internet );
            return;
        }
        loadingDialog = UiUtils.showProgress( loadingDialog, context );
        shareViewModel.deleteShareTo( new ShareIdVO( shareId ) );
    }

    /**
     * READ_CONTACTS is requested at runtime; if it is denied, nothing happens and the picker is
     * not opened.
     */
    private void pickContact() {
        new RxPermissions( this )
                .request( new String[]{Manifest.permission.READ_CONTACTS} )
                .subscribe( hasPermissions -> {
                    if (hasPermissions) {
                        // request code 99 is handled in onActivityResult
                        startActivityForResult(
                                new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI ),
                                99 );
                    }
                } );
    }

    /**
     * On success, the pending controls are hidden and the pending flag is cleared both in memory
     * and in the data store. Then the edit screen opens and this one finishes. On failure, the
     * server's info message is shown and the screen stays open.
     */
    private void observeAcceptResult() {
        shareViewModel.getAcceptSharingResponse().observe( this, result -> {
            UiUtils.dismissProgress( loadingDialog, context );
            if ( result.getResult() ) {
                sharedText.setVisibility(View.GONE);
                acceptButton.setVisibility(View.GONE);
                bottomButton.setVisibility(View.GONE);

                shareItem.isPending = false;
                TracMoApp.getInstance().dataStore.cancelPending(shareItem.type, shareItem.id);

                Log.i(TAG, "Accept Obj: " + shareItem.toString() );

                // Only type 2 items are registered with TracService, using the MAC address stored
                // for the item in the data store.
                if (shareItem.type == 2) {
                    String mac = TracMoApp.getInstance().dataStore
                            .getTrackerColumn( shareItem.type, shareItem.id, "mac_address" );
                    TracService.getInstance().addTracMo(mac, shareItem.id, false, shareItem.type);
                }


                openEditActivity();
                finish();
            }else{
                UiUtils.showMessage( context, null, result.getInfo() );
            }

        } );
    }

    /**
     * Called from observeShareFrom once shareId is known. Accept sends the device id, decline
     * cancels straight away, and remove first asks for confirmation in a MessageDialog.
     */
    private void setupButtons() {
        acceptButton.setOnClickListener( v -> {
            if (!TracMoUtils.isNetworkAvailable( context )) {
                UiUtils.showMessage( context, 0, R.string.caution_c_no_internet );
                return;
            }
            loadingDialog = UiUtils.showProgress( loadingDialog, context );
            shareViewModel.acceptSharing( new DeviceIdVO( shareItem.id ) );
        } );

        bottomButton.setOnClickListener( v -> {
            cancelShare();
        } );

        removeButton.setOnClickListener( v -> {
            MessageDialog dialog = new MessageDialog( context );
            dialog.setTitle( getString( R.string.remove_sharing ) );
            dialog.setMessage( getString( R.string.share_remove_hint2, shareItem.name ) );
            dialog.setNegativeButton( getString( R.string.cancel ),
                    myDialog -> myDialog.dismiss() );
            dialog.setPositiveButton( getString( R.string.confirm ),
                    myDialog -> {
                        cancelShare();
                    } );
            dialog.show();
        } );
    }

    /**
     * Resolves shareItem from the grid adapter and finishes the activity if it cannot. A missing
     * "position" extra defaults to 1000, which means "look up by extra_id" instead.
     */
    private void loadShareItem() {
        if (TracMoApp.gridAdapter == null) {
            finish();
            return;
        }
        int position = getIntent().getIntExtra( "position", 1000 );
        if (position != 1000) {
            shareItem = (TObject) TracMoApp.gridAdapter.getItem( position );
        } else {
            String id = getIntent().getStringExtra( "extra_id" );
            if( id != null ) {
                // The loop keeps scanning after a match, so if ids repeat, the last matching entry
                // is used.
                for (int i = 0; i < TracMoApp.gridAdapter.getCount(); i++) {
                    TObject obj = (TObject) TracMoApp.gridAdapter.getItem(i);
                    if (id.equals(obj.id)) {
                        shareItem = obj;
                    }
                }

                // If the id is not in the grid, the item is built with type 2 and filled from the
                // data store through queryMain.
                if (shareItem == null) {
                    shareItem = new TObject( 2, id );
                    shareItem = TracMoApp.getInstance().dataStore.queryMain( shareItem );
                }
            }
        }
        // Both the null-id path and the lookup can leave shareItem null. onCreate checks for null
        // after this returns, because finish() does not stop its own code.
        if (shareItem == null) {
            finish();
            return;
        }
        Log.i(TAG, "objToStr: "+ shareItem.toString() );
    }

    /**
     * take(1) means only the first error shows a dialog. observeOn moves delivery to the main
     * thread, because the dialog touches the UI. Closing the dialog finishes the activity.
     */
    private void observeErrors() {
        Disposable subscription = shareViewModel.getShareExceptionSubject()
                .take( 1L )
                .observeOn( AndroidSchedulers.mainThread() )
                .subscribe( messageVO -> {

                    G3UtilsKt.showErrorDialog( messageVO.getMessage(), this, null, () -> {
                        finish();
                        return null;
                    } );

                } );
        disposables.add( subscription );
    }

    /**
     * On success, the item is removed from the grid and the main UI is saved. A non-pending type 2
     * or 4 item is then removed through TracManager, and every other item is deleted from the data
     * store directly. The progress dialog is only dismissed while the activity is not destroyed.
     */
    private void observeRemoveResult() {
        shareViewModel.getDeleteShareToResponse().observe( this, response -> {
            if (!isDestroyed()) {
                UiUtils.dismissProgress(loadingDialog, context);
            }
            if (response.getResult()) {
                TracMoApp.gridAdapter.removeItem(shareItem);
                MainActivity.saveMainUi(context);

                if (!shareItem.isPending) {
                    if (shareItem.type == 2 ||
                            shareItem.type == 4) {
                        TracManager.getInstance().remove( shareItem.id, shareItem.type );
                    }else {
                        TracMoApp.getInstance().dataStore.deleteMain(shareItem.type, shareItem.id);
                    }
                }else {
                    TracMoApp.getInstance().dataStore.deleteMain( shareItem.type, shareItem.id );
                }

                Intent mainIntent = new Intent( this, MainActivity.class );
                // NEW_TASK with CLEAR_TASK empties the current task, so MainActivity starts fresh
                // with this screen no longer behind it.
                mainIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity( mainIntent );
            } else {
                UiUtils.showMessage( context, null, response.getInfo() );
            }
        } );
    }

    /**
     * Only a successful response changes the screen, and it reads just the first entry of the
     * share-from list. On failure, only the progress dialog is dismissed.
     */
    private void observeShareFrom() {
        shareViewModel.getShareFromResponse().observe( this, response -> {
            UiUtils.dismissProgress( loadingDialog, context );
            if (response.getResult()) {
                ShareToInfoVO shareInfo = response.getShareFrom().get(0);
                shareId = shareInfo.getId();
                toolbarTitle.setText(R.string.sharing_from);

                // The device photo goes into profileImage1 and the sharer's headshot into
                // sharedImage, both circle-cropped with the app icon as placeholder.
                RequestBuilder<Drawable> deviceRequest = Glide.with( this ).load( response.getDevicePhoto() );
                deviceRequest.apply( RequestOptions.circleCropTransform() );
                deviceRequest.apply( new RequestOptions().placeholder( R.drawable.icon_tracmo ) );
                deviceRequest.into( profileImage1 );
                name1Text.setText( response.getDeviceName() );

                RequestBuilder<Drawable> headShotRequest = Glide.with( this ).load( shareInfo.getHeadShot() );
                headShotRequest.apply( RequestOptions.circleCropTransform() );
                headShotRequest.apply( new RequestOptions().placeholder( R.drawable.icon_tracmo ) );
                headShotRequest.into( sharedImage );
                sharedNameText.setText( shareInfo.getFullName() );

                layoutTwoPic.setVisibility(View.VISIBLE);

                // A pending share shows accept, relabels the bottom button as decline and shows
                // the invitation text. An accepted share shows only the remove button.
                if (shareInfo.isPending()) {
                    acceptButton.setVisibility(View.VISIBLE);

                    bottomButton.setText(R.string.decline);
                    bottomButton.setVisibility(View.VISIBLE);

                    sharedText.setVisibility(View.VISIBLE);
                    sharedText.setText( getString(
                            R.string.invitation_content_from,
                            shareInfo.getFullName(), response.getDeviceName() ) );
                    removeButton.setVisibility( View.GONE );
                }else {
                    bottomButton.setVisibility( View.GONE );
                    removeButton.setVisibility( View.VISIBLE );
                }

                // Saves the sharer's name and headshot for the item before wiring the buttons,
                // which rely on shareId set above.
                TracMoApp.getInstance().dataStore.updateSharing( shareItem, "", shareInfo.getFullName(), shareInfo.getHeadShot() );
                setupButtons();
            }
        } );
    }

    /**
     * Unlike the share-from path, the result flag is not checked here. The device photo and name
     * are shown, the email input is revealed, and ShareListFragment is hosted with the device name
     * under "SharedDeviceName".
     */
    private void observeShareTo() {
        shareViewModel.getShareToResponseMulti().observe( this, response -> {
            UiUtils.dismissProgress( loadingDialog, context );
            toolbarTitle.setText( R.string.sharing_to );

            RequestBuilder<Drawable> deviceRequest = Glide.with( this ).load( response.getDevicePhoto() );
            deviceRequest.apply( RequestOptions.circleCropTransform() );
            deviceRequest.apply( new RequestOptions().placeholder( R.drawable.icon_tracmo ) );
            deviceRequest.into( profileImage );
            nameText.setText( response.getDeviceName() );

            emailLayout.setVisibility( View.VISIBLE );

            Bundle bundle = new Bundle();
            bundle.putString("SharedDeviceName", response.getDeviceName());
            showFragment(new ShareListFragment(), bundle);
        } );
    }

    /**
     * The email field is cleared whatever the outcome. On success, the item is marked shared_to
     * and pending and then saved, with empty sharer fields.
     */
    private void observeInvitationResult() {
        shareViewModel.getShareToResponse().observe( this, result -> {
            UiUtils.dismissProgress( loadingDialog, context );
            emailEdit.setText( null );
            if (result.getResult()) {
                shareItem.sharedState = "shared_to";
                shareItem.isPending = true;

                TracMoApp.getInstance().dataStore
                        .updateSharing(shareItem, "", "", "");
            }else {
                UiUtils.showMessage( context, null, result.getInfo() );
            }
        } );
    }

    /**
     * Must run before any observer is attached, since every observer writes to the views looked up
     * here.
     */
    private void bindViews() {
        toolbar = findViewById( R.id.toolbar );
        toolbar.setNavigationOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        } );
        toolbarTitle = findViewById( R.id.toolbar_title );

        RelativeLayout layoutPic = findViewById( R.id.layout_pic );
        layoutTwoPic = findViewById( R.id.layout_two_pic );

        profileImage = findViewById( R.id.img_profile );
        profileImage1 = findViewById( R.id.img_profile1 );
        sharedImage = findViewById( R.id.img_shared );
        nameText = findViewById( R.id.tvName );
        name1Text = findViewById( R.id.txt_name1 );
        sharedNameText = findViewById( R.id.txt_shared_name );
        sharedText = findViewById( R.id.txt_shared );

        emailLayout = findViewById( R.id.edit_email );
        // The email EditText is looked up inside the included edit_email layout rather than at the
        // top level of the activity.
        emailEdit = emailLayout.findViewById( R.id.edittxt );
        errorText = findViewById( R.id.txt_error );

        acceptButton = findViewById( R.id.btn_accept );
        bottomButton = findViewById( R.id.btn_bottom );
        removeButton = findViewById( R.id.btn_remove );
        // The existing paint flags are OR-ed with the underline flag, so the remove button keeps
        // its other text styling.
        removeButton.setPaintFlags(removeButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        emailEdit.setHint( getString( R.string.send_invitation_email ) );
        // The editor action only validates the address and toggles the error text. It returns
        // false in both cases, so the keyboard's default action still runs; sending happens only
        // from sendInvitationImage.
        emailEdit.setOnEditorActionListener( new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {

                String emailStr = emailEdit.getText().toString().trim();
                if (!TracMoUtils.isValidEmail( emailStr )) {
                    errorText.setVisibility(View.VISIBLE);
                    return false;
                }

                errorText.setVisibility(View.GONE);
                return false;
            }
        } );

        contactsImage = findViewById( R.id.ivContacts );
        contactsImage.setOnClickListener( v -> {
            pickContact();
        } );

        sendInvitationImage = findViewById( R.id.ivSendInvitation );
        // The trimmed address is validated before any request; a valid one opens the progress
        // dialog and calls shareTo, whose outcome arrives in observeInvitationResult.
        sendInvitationImage.setOnClickListener( v -> {
            String emailStr = emailEdit.getText().toString().trim();
            if (!TracMoUtils.isValidEmail( emailStr )) {
                errorText.setVisibility(View.VISIBLE);
                return ;
            }
            errorText.setVisibility(View.GONE);
            loadingDialog = UiUtils.showProgress( loadingDialog, context );
            shareViewModel.shareTo( new G3ShareToVO( shareItem.id, emailStr ) );
        } );
    }



    /**
     * Handles the contact picked in pickContact (request code 99). The contact id is the last path
     * segment of the returned URI. It is used to query the Email table by CONTACT_ID, and only the
     * first email found is used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult( requestCode, resultCode, data );
        if (requestCode == 99) {
            if (resultCode == RESULT_OK) {
                String contactId = data.getData().getLastPathSegment();
                Cursor emails = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                        null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                int emailIdx = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                if( emails.moveToFirst() ) {
                    String email = emails.getString(emailIdx);
                    emailEdit.setText(email);
                    // Puts the cursor at the end of the inserted address, so the user can keep
                    // typing or send it.
                    emailEdit.setSelection(emailEdit.getText().length());
                }else{
                    // A contact with no email clears the field instead of leaving an earlier
                    // address in it.
                    emailEdit.setText(null);
                }
                emails.close();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_share );

        // The view model is obtained before loadShareItem, so any error path that finishes early
        // still has it set.
        shareViewModel = ViewModelProviders.of( this ).get( ShareViewModel.class );

        loadShareItem();
        if (shareItem == null) {
            // nothing to show, the activity is already finishing
            return;
        }

        context = this;
        bindViews();
        // The dialog is opened before either fetch; the matching share-from or share-to observer
        // dismisses it.
        loadingDialog = UiUtils.showProgress( loadingDialog, context );

        // Items whose sharedState is "shared_from" were shared by another person; any other state
        // is treated as this user sharing out.
        if (shareItem.sharedState.equals( "shared_from" )) {
            observeShareFrom();

            // The result observer is attached before the fetch is started; the accept and remove
            // observers are attached only in this branch.
            shareViewModel.fetchShareFrom( shareItem.id );

            observeAcceptResult();
            observeRemoveResult();
        }else {
            observeShareTo();

            shareViewModel.fetchShareTo( shareItem.id );

            observeInvitationResult();
        }

        // Errors are observed in both branches.
        observeErrors();
    }

    @Override
    protected void onDestroy() {
        // Disposing the composite stops the error subscription, so its dialog cannot open after
        // the activity is gone.
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Replaces whatever is in clFragments and tags the fragment with its class's simple name. Its
     * arguments are set before the transaction is committed.
     */
    private void showFragment(Fragment fragment, Bundle data) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String tag = fragment.getClass().getSimpleName();

        fragment.setArguments(data);

        transaction.replace(R.id.clFragments, fragment, tag);
        transaction.commit();
    }
}
