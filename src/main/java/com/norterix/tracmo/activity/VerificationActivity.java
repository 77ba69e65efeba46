package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.TracMoUtils;

/**
 * Verification screen for an account whose e-mail is not confirmed yet: "extra" is the e-mail,
 * "extra_string" the cloud's code ("41013" when the account turned out unconfirmed) and "psd" the
 * password typed at sign-up or sign-in (empty when it came from the forgotten-password form).
 * Resend asks the cloud for another confirmation mail; Continue, once the mail's link has been
 * opened, signs in with the password, or goes to the sign-in screen when there is none.
 */
public class VerificationActivity extends LocaleBaseActivity {

    private static final String TAG = VerificationActivity.class.getSimpleName();

    private String email;
    private String password;
    private WaitingDialog progressDialog;
    private Context context;

    private void resendConfirmation() {
        progressDialog = UiUtils.showProgress(progressDialog, context);
        TracMoApp.getInstance().cloudService.resendConfirmation(email, new ResultCallback() {
            @Override
            public void onResult(Boolean result, String msg) {
                UiUtils.dismissProgress(progressDialog, context);
                TracMoUtils.logDebug(TAG, "resendConfirmation " + result);
                UiUtils.showMessage(context, null, msg);
            }
        });
    }

    private void signIn() {
        if (TextUtils.isEmpty(password)) {
            Intent intent = new Intent(this, SignUpActivity.class);
            intent.putExtra("extra", 2);
            intent.putExtra("account", email);
            startActivity(intent);
            finish();
            return;
        }

        progressDialog = UiUtils.showProgress(progressDialog, context);
        String pushToken = getSharedPreferences("GCM_TOKEN", MODE_PRIVATE).getString("gcm_token", "");
        TracMoApp.getInstance().cloudService.signIn(email, "", password, pushToken, new ResultCallback() {
            @Override
            public void onResult(Boolean result, String msg) {
                UiUtils.dismissProgress(progressDialog, context);
                TracMoUtils.logDebug(TAG, "signIn " + result);

                if (result != null && result) {
                    Intent intent = new Intent(VerificationActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else if (msg != null && msg.startsWith("41013")) {
                    // still not confirmed
                    UiUtils.showMessage(context, null, msg.substring(5));
                } else {
                    UiUtils.showMessage(context, null, msg);
                }
            }
        });
    }

    /**
     * btn_verify continues once the e-mail is confirmed, btn_send resends the confirmation mail.
     */
    public void onButtonClick(View view) {
        if (!TracMoUtils.isNetworkAvailable(context)) {
            UiUtils.showMessage(context, 0, R.string.caution_c_no_internet);
            return;
        }
        if (view.getId() == R.id.btn_verify) {
            signIn();
        } else if (view.getId() == R.id.btn_send) {
            resendConfirmation();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        context = this;
        email = getIntent().getStringExtra("extra");
        password = getIntent().getStringExtra("psd");

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView checkEmailText = findViewById(R.id.txt_check_email);
        checkEmailText.setText(getString(R.string.verification_content, email));
    }
}
