package com.norterix.tracmo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.EditText;

import com.norterix.tracmo.start.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.cloud.Accounts;
import standin.cloud.CloudServer;

/**
 * The start command (not a test: surefire's default includes skip it):
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.steps=all]
 * starts the stand-in cloud, lets Robolectric create TracMoApplication from the manifest, opens the
 * launcher activity and prints what it shows. With -Dstart.steps=all it goes on as a new user:
 * permissions granted, sign up, the mailed confirmation link, sign in, the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Screen.settle();  // let the first answers arrive
        System.out.print(Screen.describe(activity));
        return activity;
    }

    private static Intent next(Activity from) {
        Intent intent = Screen.nextStarted(from);
        if (intent == null) throw new IllegalStateException(from.getClass().getSimpleName() + " opened no screen");
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        return open((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
    }

    @Test
    public void start() throws Exception {
        CloudServer cloud = StandInCloud.get();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("stand-in cloud at " + cloud.baseUrl() + ", application " + app.getClass().getName());

        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<Activity> launch = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
        launch.windowFocusChanged(true);
        System.out.print(Screen.describe(launch.get()));
        if (!"all".equals(System.getProperty("start.steps"))) return;

        System.out.println("-- location permission granted, location and Bluetooth on");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        launch.pause().resume();
        launch.get().findViewById(R.id.btn_next).performClick();
        Activity front = open(next(launch.get()));

        System.out.println("-- tap Sign up");
        front.findViewById(R.id.btn_sign_up).performClick();
        Activity signUp = open(next(front));
        String email = "new.user@example.com", password = "first-password";
        ((EditText) signUp.findViewById(R.id.edit_email)).setText(email);
        ((EditText) signUp.findViewById(R.id.edit_password)).setText(password);
        ((EditText) signUp.findViewById(R.id.edit_password_confirm)).setText(password);
        System.out.println("-- " + email + " / " + password + ", tap Sign up");
        signUp.findViewById(R.id.btn_submit).performClick();
        Activity verification = open(next(signUp));

        for (Accounts.Mail mail : cloud.accounts().mails(email)) {
            System.out.println("-- mail to " + mail.to() + ": " + mail.kind() + " " + mail.link() + " ; opening the link");
            HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(mail.link())).build(),
                    HttpResponse.BodyHandlers.ofString());
            System.out.println("   " + answer.body());
        }
        System.out.println("-- tap Continue (sign in)");
        verification.findViewById(R.id.btn_verify).performClick();
        open(next(verification));
    }
}
