/*
 * Lets a user create an account or sign in with an e-mail and password, or sign in through
 * Facebook or Google, and sends each cloud answer on to the next screen. onCreate sets mode and
 * context and must run initViews before the deep-link sign-in, because that sign-in reads the
 * e-mail back out of emailText. Each cloud call first shows the shared progressDialog, and its
 * callback dismisses it again. Every sign-in answer, from password, Facebook or Google, goes
 * through signInCallback. Google results come back by request code in onActivityResult, and every
 * other result is handed to the Facebook manager once that manager exists.
 */
package com.norterix.tracmo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.norterix.tracmo.R;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.callback.ResultCallback;
import com.norterix.tracmo.ui.AlertPresenter;
import com.norterix.tracmo.ui.UiUtils;
import com.norterix.tracmo.ui.WaitingDialog;
import com.norterix.tracmo.util.TracMoUtils;

import java.util.Arrays;

/**
 * Sign-in / sign-up screen, chosen by the int extra "extra": 1 sign up, 2 sign in. Started with
 * "key_deep_link" "deeplink" it signs in at once with the "account" and "password" extras of the
 * link. Signing in leads to MainActivity; an account that is not confirmed yet (code 41013), and a
 * new account, lead to VerificationActivity with the e-mail and password.
 */
public class SignUpActivity extends LocaleBaseActivity {

    /**
     * Tag for the debug and error log lines written by the cloud callbacks and the Google error
     * path.
     */
    private static final String TAG = SignUpActivity.class.getSimpleName();

    /** Request code of the Google sign-in screen. */
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;

    /**
     * 1 means sign up and any other value means sign in. initViews reads it to pick the form and
     * submit reads it to pick the checks and the cloud call.
     */
    private int mode;
    private EditText emailText, passwordText, confirmText;
    /**
     * Each showProgress result is stored back here, so the callback's dismissProgress acts on the
     * same dialog, and later attempts reuse it.
     */
    private WaitingDialog progressDialog;
    /**
     * Set to the activity itself in onCreate, so the anonymous callbacks can show messages and
     * progress without reaching for the outer instance.
     */
    private Context context;
    /**
     * Created on the first Facebook tap and kept afterwards. onActivityResult forwards results
     * only while this is non-null.
     */
    private CallbackManager facebookCallbackManager;

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        Button submitButton = findViewById(R.id.btn_submit);

        emailText = findViewById(R.id.edit_email);
        passwordText = findViewById(R.id.edit_password);
        confirmText = findViewById(R.id.edit_password_confirm);

        // Sign up shows the confirm-password field. Sign in shows the forgotten-password link
        // instead, so mode must already be set when this runs.
        if (mode == 1) {
            toolbarTitle.setText(R.string.sign_up);
            submitButton.setText(R.string.sign_up);
            confirmText.setVisibility(View.VISIBLE);
        } else {
            toolbarTitle.setText(R.string.sign_in);
            submitButton.setText(R.string.sign_in);
            findViewById(R.id.txt_forget_psd).setVisibility(View.VISIBLE);
        }

        // A deep link or the verification screen hands the account over.
        String account = getIntent().getStringExtra("account");
        if (account != null) {
            // The deep-link sign-in in onCreate reads the e-mail back from this field rather than
            // from the intent.
            emailText.setText(account);
        }
    }

    /** The push token that FrontActivity waited for; the cloud keeps it with the phone. */
    private String getPushToken() {
        // Yields an empty string when no token has been stored, and the sign-in still goes ahead
        // with it.
        return getSharedPreferences("GCM_TOKEN", MODE_PRIVATE).getString("gcm_token", "");
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task leaves the main screen alone, so Back cannot return to this form.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * errorCode is "41013" after an unconfirmed answer and "" after a fresh sign-up. This screen
     * is not finished, so Back from verification returns here.
     */
    private void openVerification(String email, String password, String errorCode) {
        Intent intent = new Intent(this, VerificationActivity.class);
        intent.putExtra("extra", email);
        intent.putExtra("extra_string", errorCode);
        intent.putExtra("psd", password);
        startActivity(intent);
    }

    /**
     * Answers of a sign-in: true opens the main screen; "41013" + info (not confirmed yet) shows
     * the info and then the verification screen; anything else shows the cloud's message.
     */
    private ResultCallback signInCallback(final String email, final String password) {
        return new ResultCallback() {
            @Override
            public void onResult(Boolean result, String msg) {
                UiUtils.dismissProgress(progressDialog, context);
                TracMoUtils.logDebug(TAG, "signIn " + result);

                // result is a Boolean object, so null counts as a failure just like false.
                if (result != null && result) {
                    openMain();
                } else if (msg != null && msg.startsWith("41013")) {
                    // Drops the five-character code, for example "41013Check your mail" becomes
                    // "Check your mail".
                    showUnconfirmed(email, password, msg.substring(5));
                } else {
                    UiUtils.showMessage(context, null, msg);
                }
            }
        };
    }

    /**
     * The verification screen opens only after the user taps OK on the cloud's info message.
     */
    private void showUnconfirmed(final String email, final String password, String info) {
        AlertPresenter alertPresenter = new AlertPresenter() {
            @Override
            public void onOk() {
                openVerification(email, password, "41013");
            }
        };
        alertPresenter.showMessage(this, info);
    }

    private void signIn(String email, String password) {
        progressDialog = UiUtils.showProgress(progressDialog, context);
        // The empty second argument marks a password sign-in. The Facebook path passes "facebook"
        // there, with its access token in the password slot.
        TracMoApp.getInstance().cloudService.signIn(email, "", password, getPushToken(), signInCallback(email, password));
    }

    private void signUp(final String email, final String password) {
        progressDialog = UiUtils.showProgress(progressDialog, context);
        TracMoApp.getInstance().cloudService.signUp(email, password, new ResultCallback() {
            @Override
            public void onResult(Boolean result, String msg) {
                UiUtils.dismissProgress(progressDialog, context);
                TracMoUtils.logDebug(TAG, "signUp " + result);

                if (result != null && result) {
                    // A new account still has to confirm its e-mail, so success leads to
                    // verification with an empty code instead of to the main screen.
                    openVerification(email, password, "");
                } else if (msg != null && msg.startsWith("41013")) {
                    showUnconfirmed(email, password, msg.substring(5));
                } else {
                    UiUtils.showMessage(context, null, msg);
                }
            }
        });
    }

    // show caution if any field is blank, or the sign-up passwords don't match
    private void submit() {
        // The e-mail is trimmed but the password is not, so spaces inside the password are kept.
        String email = emailText.getText().toString().trim();
        String password = passwordText.getText().toString();

        // The checks run in order: blank fields, then the password match, then the network. The
        // first one that fails shows its caution and stops. For example, a sign-up with "abc" and
        // "abd" passes the blank check and stops at the mismatch.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)
                || (mode == 1 && TextUtils.isEmpty(confirmText.getText().toString()))) {
            UiUtils.showMessage(context, 0, R.string.caution_c_blank_field);
            return;
        }
        if (mode == 1 && !password.equals(confirmText.getText().toString())) {
            UiUtils.showMessage(context, 0, R.string.caution_c_not_match);
            return;
        }
        if (!TracMoUtils.isNetworkAvailable(context)) {
            UiUtils.showMessage(context, 0, R.string.caution_c_no_internet);
            return;
        }

        if (mode == 1) {
            signUp(email, password);
        } else {
            signIn(email, password);
        }
    }

    private void signInWithFacebook() {
        // The callback is registered only once, so repeated taps do not stack extra callbacks on
        // the shared LoginManager.
        if (facebookCallbackManager == null) {
            facebookCallbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    progressDialog = UiUtils.showProgress(progressDialog, context);
                    String userId = loginResult.getAccessToken().getUserId();
                    // The Facebook user id serves as the account. The empty password makes an
                    // unconfirmed answer open verification with no password, and that screen then
                    // sends the user back to sign in.
                    TracMoApp.getInstance().cloudService.signIn(userId, "facebook",
                            loginResult.getAccessToken().getToken(), getPushToken(), signInCallback(userId, ""));
                }

                @Override
                public void onCancel() {
                    TracMoUtils.logDebug(TAG, "facebook sign-in cancelled");
                }

                @Override
                public void onError(FacebookException error) {
                    UiUtils.showMessage(context, null, error.getMessage());
                }
            });
        }
        // The login result returns through onActivityResult, which passes it to
        // facebookCallbackManager.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
    }

    // The server auth code is traded for an access token by CloudClient.getGoogleAccessToken.
    private void signInWithGoogle() {
        // requestServerAuthCode makes the returned account carry a code that the cloud exchange
        // can use.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestServerAuthCode(getString(R.string.google_oauth_web_client_id))
                .build();
        startActivityForResult(GoogleSignIn.getClient(this, signInOptions).getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            try {
                // getResult throws ApiException on a failure or a cancel, so the progress dialog
                // appears only when an account is returned.
                GoogleSignInAccount account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class);
                progressDialog = UiUtils.showProgress(progressDialog, context);
                TracMoApp.getInstance().cloudService.getGoogleAccessToken(account.getEmail(),
                        account.getServerAuthCode(), getPushToken(), signInCallback(account.getEmail(), ""));
            } catch (ApiException e) {
                TracMoUtils.logError(TAG, "google sign-in: " + e.getStatusCode());
                // A user cancel is silent. Any other status code shows the generic internal-error
                // caution.
                if (e.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                    UiUtils.showMessage(context, 0, R.string.caution_c_internal_error);
                }
            }
        } else if (facebookCallbackManager != null) {
            // Any request code other than the Google one is handed to the Facebook manager, once
            // it exists.
            facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * btn_submit signs in or up, txt_forget_psd opens the forgotten-password form
     * (EditTextActivity mode 1), btn_facebook and btn_google sign in through those services.
     */
    public void onButtonClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_submit) {
            submit();
        } else if (id == R.id.txt_forget_psd) {
            Intent intent = new Intent(this, EditTextActivity.class);
            intent.putExtra("extra", 1);
            startActivity(intent);
        } else if (id == R.id.btn_facebook) {
            signInWithFacebook();
        } else if (id == R.id.btn_google) {
            signInWithGoogle();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        // 1 sign up, anything else sign in (FrontActivity sends 2)
        mode = getIntent().getIntExtra("extra", 2);
        context = this;

        initViews();

        // A deep link carries the account and the password (or the mailed token): sign in at once.
        String password = getIntent().getStringExtra("password");
        // All three conditions must hold: the deep-link marker, a non-empty account and a
        // non-empty password.
        if ("deeplink".equals(getIntent().getStringExtra("key_deep_link"))
                && !TextUtils.isEmpty(getIntent().getStringExtra("account")) && !TextUtils.isEmpty(password)) {
            passwordText.setText(password);
            // Uses the trimmed e-mail that initViews copied from "account". Unlike submit, this
            // runs no network check first.
            signIn(emailText.getText().toString().trim(), password);
        }
    }
}
