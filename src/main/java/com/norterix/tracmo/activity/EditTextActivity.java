/*
 * Serves three forms on one screen, chosen by the int extra "extra": 1 requests a forgotten
 * password by email, 2 changes the full name, and 3 changes the password. initViews sets titles,
 * hints, masking and visible rows for the mode, and onButtonClick either clears a field or runs
 * the matching submit path. Each submit calls the cloud service with a callback that reports
 * success in a dialog or shows the returned message. The other extra values, including the default
 * 0, set up nothing and submit nothing.
 */
package com.norterix.tracmo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.ui.AlertPresenter;
import com.norterix.tracmo.ui.MessageDialog;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.TracMoUtils;

public class EditTextActivity extends LocaleBaseActivity {

    private static final String TAG = EditTextActivity.class.getSimpleName();

    /**
     * Read once in onCreate from the int extra "extra"; it selects both the layout setup and the
     * submit path.
     */
    private int mode;
    /**
     * The three fields sit in included rows that share the child ID edittxt, so each is found
     * through its own row view.
     */
    private EditText edittxt1, edittxt2, edittxt3;
    private Button btn;
    private WaitingDialog progressDialog;
    /**
     * Set to this in onCreate and used by the submit paths and their callbacks to show dialogs.
     */
    private Context context;
    /**
     * Set to "41013" when a forgot-password failure carries that prefix, and read by the alert's
     * OK handler.
     */
    private String errorCode = "";

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title);

        View view1 = findViewById(R.id.view1);
        edittxt1 = view1.findViewById(R.id.edittxt);

        View view2 = findViewById(R.id.view2);
        edittxt2 = view2.findViewById(R.id.edittxt);

        View view3 = findViewById(R.id.view3);
        edittxt3 = view3.findViewById(R.id.edittxt);

        btn = findViewById(R.id.btn_bottom);

        switch (mode) {
            case 2:
                toolbarTitle.setText(R.string.full_name);
                edittxt1.setHint(R.string.full_name);
                // Prefills the stored "name" from the TCLOUD_SP preferences, or an empty string if
                // none is saved.
                SharedPreferences sharedPreferences = getSharedPreferences("TCLOUD_SP", MODE_PRIVATE);
                edittxt1.setText(sharedPreferences.getString("name", ""));
                break;
            case 3:
                toolbarTitle.setText(R.string.change_psd);
                edittxt1.setHint(R.string.old_password);
                edittxt1.setTransformationMethod(PasswordTransformationMethod.getInstance());
                edittxt2.setHint(R.string.new_password);
                edittxt2.setTransformationMethod(PasswordTransformationMethod.getInstance());
                edittxt3.setHint(R.string.confirm_new_password);
                edittxt3.setTransformationMethod(PasswordTransformationMethod.getInstance());
                // Only mode 3 makes the second and third rows visible.
                view2.setVisibility(View.VISIBLE);
                view3.setVisibility(View.VISIBLE);
                break;
            case 1:
                toolbarTitle.setText(R.string.forget_psd);
                edittxt1.setHint(R.string.email);
                edittxt1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                btn.setText(R.string.send);
                break;
        }
    }

    // show caution if any field is blank or new psd & confirmed psd don't match
    // show waiting dialog during internet access
    // popup a message dialog to notify if succeeded or not
    private void submitPasswordChange() {
        // Values are trimmed, so a field of only spaces counts as blank and the trimmed passwords
        // are what is sent.
        final String oldPsd = edittxt1.getText().toString().trim();
        final String newPsd = edittxt2.getText().toString().trim();
        String confirmedPsd = edittxt3.getText().toString().trim();

        if (TextUtils.isEmpty(oldPsd) || TextUtils.isEmpty(newPsd) || TextUtils.isEmpty(confirmedPsd)) {
            UiUtils.showMessage(context, 0, R.string.caution_c_blank_field);
        } else if (!newPsd.equals(confirmedPsd)) {
            UiUtils.showMessage(context, 0, R.string.caution_c_not_match);
        } else {
            // The network is checked only after the fields pass, so field errors are reported even
            // when offline.
            if (!TracMoUtils.isNetworkAvailable(context)) {
                UiUtils.showMessage(context, 0, R.string.caution_c_no_internet);
                return;
            }

            // The dialog returned is kept in the field so the callback dismisses that same
            // instance.
            progressDialog = UiUtils.showProgress(progressDialog, context);
            TracMoApp.getInstance().cloudService.changePassword(oldPsd, newPsd, new ResultCallback() {
                @Override
                public void onResult(Boolean result, String msg) {
                    UiUtils.dismissProgress(progressDialog, context);

                    if (result) {
                        MessageDialog dialog = new MessageDialog(context);
                        dialog.setTitle(R.string.change_psd);
                        dialog.setMessage(R.string.change_psd_content);
                        dialog.setCancelable(false);
                        dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {
                            @Override
                            public void onPositiveClick(MessageDialog dialog) {
                                dialog.dismiss();
                                // After the user confirms success, the screen closes.
                                onBackPressed();
                            }
                        });
                        dialog.show();
                    } else {
                        UiUtils.showMessage(context, null, msg);
                    }
                }
            });
        }
    }

    // check the network and that an email was entered
    // show waiting dialog during internet access
    // popup a message dialog to notify if the psd is sent
    private void submitForgotPassword() {
        final String email = edittxt1.getText().toString().trim();

        // Unlike the password change, the network is checked before the email field.
        if (!TracMoUtils.isNetworkAvailable(context)) {
            UiUtils.showMessage(context, 0, R.string.caution_c_no_internet);
            return;
        }

        if (TextUtils.isEmpty(email)) {
            UiUtils.showMessage(context, 0, R.string.caution_c_field_invalid);
            return;
        }

        progressDialog = UiUtils.showProgress(progressDialog, context);
        TracMoApp.getInstance().cloudService.forgetPassword(email, new ResultCallback() {
            @Override
            public void onResult(Boolean result, String msg) {
                UiUtils.dismissProgress(progressDialog, context);

                if (result) {
                    MessageDialog dialog = new MessageDialog(context);
                    dialog.setTitle(R.string.psd_sent);
                    dialog.setMessage(R.string.psd_sent_content);
                    dialog.setCancelable(false);
                    dialog.setPositiveButton(R.string.ok, new MessageDialog.PositiveClickListener() {
                        @Override
                        public void onPositiveClick(MessageDialog dialog) {
                            dialog.dismiss();
                            onBackPressed();
                        }
                    });
                    dialog.show();
                } else {
                    // A message starting with 41013 loses those five characters before display,
                    // and the code is kept in errorCode for the OK handler.
                    if (msg.startsWith("41013")) {
                        msg = msg.substring(5);
                        errorCode = "41013";
                    }

                    AlertPresenter alertPresenter=new AlertPresenter() {
                        @Override
                        public void onOk() {
                            // For 41013, OK opens VerificationActivity with the trimmed email, the
                            // code and an empty psd extra, then closes this screen; for other
                            // errors it only dismisses the alert.
                            if (errorCode.startsWith("41013")) {
                                Intent intent = new Intent(EditTextActivity.this, VerificationActivity.class);
                                intent.putExtra("extra", edittxt1.getText().toString().trim());
                                intent.putExtra("extra_string", "41013");
                                intent.putExtra("psd", "");
                                EditTextActivity.this.startActivity(intent);
                                dismissDialog();
                                EditTextActivity.this.onBackPressed();
                            } else {
                                dismissDialog();
                            }
                        }
                    };
                    alertPresenter.showMessage(EditTextActivity.this, msg);
                }
            }
        });
    }

    /**
     * The clear button empties the field in its own row. For mode 2 there is no network check or
     * progress dialog; on success the entered name is returned as "extra" with RESULT_OK and the
     * screen finishes.
     */
    public void onButtonClick(View view) {
        if (view.getId() == R.id.btn_clear) {
            RelativeLayout parent = (RelativeLayout) view.getParent();
            EditText name = parent.findViewById(R.id.edittxt);
            name.setText("");
        } else {
            switch (mode) {
                case 2:
                    if (edittxt1.getText().toString().isEmpty()) {
                        UiUtils.showMessage(this, 0, R.string.caution_c_blank_field);
                    } else {
                        TracMoApp.getInstance().cloudService.changeUserFullName(edittxt1.getText().toString(), new ResultCallback() {
                            @Override
                            public void onResult(Boolean result, String msg) {
                                TracMoUtils.logDebug(TAG, result + "changeUserFullName " + msg);

                                if (result) {
                                    Intent intent = new Intent();
                                    intent.putExtra("extra", edittxt1.getText().toString());
                                    setResult(Activity.RESULT_OK, intent);
                                    finish();
                                } else {
                                    UiUtils.showMessage(EditTextActivity.this, null, msg);
                                }
                            }
                        });
                    }
                    break;
                case 3:
                    submitPasswordChange();
                    break;
                case 1:
                    submitForgotPassword();
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);

        // context is set before any button can trigger a submit path that reads it.
        mode = getIntent().getIntExtra("extra", 0);
        context = this;

        initViews();
    }
}
