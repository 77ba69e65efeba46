/*
 * Checks the profile-photo flow from AccountActivity to an uploaded headshot. pickInSheet opens
 * the action sheet and picks the camera row or the album row. The profile then starts
 * ImageCropActivity for a result. The crop screen starts the camera or album itself; the test
 * writes a JPEG where it is expected and feeds the result back. The first test has no storage
 * permission, so the grant is delivered by hand before the crop screen starts. It then follows the
 * cropped result to the upload, the headshot URL and the local user.jpg. The second test grants
 * the permission up front and checks the square crop. It also checks that cancelling the album
 * finishes the crop screen.
 */
package com.norterix.tracmo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.activity.AccountActivity;
import com.norterix.tracmo.activity.ImageCropActivity;
import com.norterix.tracmo.ui.ActionSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.imageio.ImageIO;

/** The profile photo: action sheet, storage permission, camera or album, crop, upload to user/headshot. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePhotoTest {

    /**
     * Fills a solid blue bitmap and compresses it as JPEG at quality 90. The try-with-resources
     * closes the stream even if compress fails.
     */
    private static void writeJpeg(OutputStream out, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        try (out) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Reads the file with ImageIO, which gives null when no reader understands it.
     */
    private static java.awt.image.BufferedImage image(File file) throws Exception {
        return ImageIO.read(file);
    }

    /** Taps the photo's edit badge and the sheet's row (0 take a photo, 1 choose one). */
    private static void pickInSheet(AccountActivity profile, int row) {
        profile.findViewById(R.id.img_profile_bottom).performClick();
        // Idling lets the sheet's fragment transaction run, so the fragment can be found in the
        // loop below.
        shadowOf(Looper.getMainLooper()).idle();
        ActionSheetDialog sheet = null;
        // If more than one ActionSheetDialog is attached, the last one in the manager's list is
        // used.
        for (Fragment f : profile.getSupportFragmentManager().getFragments()) {
            if (f instanceof ActionSheetDialog) sheet = (ActionSheetDialog) f;
        }
        assertNotNull("the action sheet shows", sheet);
        ListView rows = sheet.getDialog().findViewById(R.id.lvContent);
        // performItemClick needs a row view, so one is built from the adapter for the chosen
        // position.
        View item = rows.getAdapter().getView(row, null, rows);
        rows.performItemClick(item, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCameraPhotoIsCroppedUploadedAndShown() throws Exception {
        String email = Ui.email("photo");
        StandInCloud.signIn(email, "photo-secret");
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ShadowActivity shadowProfile = shadowOf(profile);

        // Without the storage permission the sheet asks for it, and the grant goes on to the camera.
        pickInSheet(profile, 0);
        // No permission was granted in this test, so picking the camera row must first request it,
        // with request code 12.
        ShadowActivity.PermissionsRequest asked = shadowProfile.getLastRequestedPermission();
        assertEquals(12, asked.requestCode);
        // The user's grant is simulated by calling the callback directly with the same code and
        // permissions. The profile then goes on to start the crop screen for a result, with
        // request code 30 and extra 1 for the camera.
        profile.onRequestPermissionsResult(12, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult crop = shadowProfile.getNextStartedActivityForResult();
        assertEquals(ImageCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(30, crop.requestCode);
        assertEquals(1, crop.intent.getIntExtra("extra", 0));

        // Building the crop screen from the same intent makes it start the camera at once.
        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        Intent camera = shadowOf(cropper).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera app writes its picture where the crop screen asked.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 640×480 picture stands for what the camera app would save at the EXTRA_OUTPUT
        // location.
        writeJpeg(cropper.getContentResolver().openOutputStream(output), 640, 480);
        // receiveResult delivers the camera's result to the crop screen. Idling lets any work it
        // posts finish before the crop is confirmed.
        shadowOf(cropper).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        cropper.findViewById(R.id.btn_bottom).performClick();
        assertTrue(cropper.isFinishing());
        Intent cropped = shadowOf(cropper).getResultIntent();

        // The crop screen's result intent is handed back to the profile under the request it was
        // started with.
        shadowProfile.receiveResult(crop.intent, Activity.RESULT_OK, cropped);
        Context app = RuntimeEnvironment.getApplication();
        // The "url" preference is empty until the upload stores the headshot address, so waiting
        // on it marks the end of the upload.
        Ui.until("the upload", () -> !app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("url", "").isEmpty());
        String url = app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getString("url", "");
        assertEquals(StandInCloud.get().accounts().profile(email).get("headshot").getAsString(), url);
        // The image is fetched back over HTTP from the returned URL. This proves the server holds
        // the uploaded file, not only the preference.
        byte[] served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray()).body();
        java.awt.image.BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(served));
        // The upload is 210×210 whatever the 640×480 input.
        assertEquals(210, uploaded.getWidth());
        assertEquals(210, uploaded.getHeight());
        assertTrue(new File(new ContextWrapper(app).getDir("imageDir", Context.MODE_PRIVATE), "user.jpg").isFile());
    }

    @Test
    public void anAlbumPictureIsCroppedToItsMiddleSquareAndBackingOutCancels() throws Exception {
        String email = Ui.email("album");
        StandInCloud.signIn(email, "album-secret");
        Context app = RuntimeEnvironment.getApplication();
        // With the permission granted first, the album row goes straight to the crop screen, so no
        // permission request is checked here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AccountActivity profile = Robolectric.buildActivity(AccountActivity.class).setup().get();
        pickInSheet(profile, 1);
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        // Extra 2 selects the album, compared with 1 for the camera.
        assertEquals(2, crop.intent.getIntExtra("extra", 0));

        ImageCropActivity cropper = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        Intent album = shadowOf(cropper).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
        File picked = new File(app.getFilesDir(), "wide.jpg");
        writeJpeg(new FileOutputStream(picked), 300, 200);
        // The album's answer is a file Uri in its data, as a content picker would return.
        shadowOf(cropper).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        shadowOf(Looper.getMainLooper()).idle();
        cropper.findViewById(R.id.btn_bottom).performClick();
        java.awt.image.BufferedImage square = image(new File(shadowOf(cropper).getResultIntent().getStringExtra("image-path")));
        // The side of 200 equals the shorter side of the 300×200 input, so the crop keeps a
        // full-height square.
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());

        ImageCropActivity backedOut = Robolectric.buildActivity(ImageCropActivity.class, crop.intent).setup().get();
        Intent again = shadowOf(backedOut).getNextStartedActivity();
        // A fresh crop screen from the same intent gets RESULT_CANCELED from the album and must
        // finish, passing the cancel on as its own result.
        shadowOf(backedOut).receiveResult(again, Activity.RESULT_CANCELED, null);
        assertTrue(backedOut.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(backedOut).getResultCode());
    }
}
