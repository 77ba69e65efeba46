package com.norterix.tracmo.settings;

import static com.norterix.tracmo.settings.Settings.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.ImageUrls;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.IconActivity;
import com.norterix.tracmo.activity.ImageCropActivity;
import com.norterix.tracmo.util.TracMoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

@RunWith(RobolectricTestRunner.class)
public class DevicePhotoTest {

    @Test
    public void aPresetIconFromTheCategoryGroupBecomesTheDevicePhoto() throws Exception {
        String email = "icon@example.com";
        StandInCloud.signIn(email, "secret-1");
        JsonObject extra = new JsonObject();
        extra.addProperty("color_code", "#3366CC");
        addDevice(email, "0A0B0C11", "tracmo", "Dog", extra);
        mainScreen("0A0B0C11");
        // The category is written straight into the local store rather than through the category
        // screen, so the icon picker below is opened for a pet.
        TracMoApp.getInstance().dataStore.updateTrackerColumn(2, "0A0B0C11", "category", "pet");

        EditActivity edit = editScreen("0A0B0C11");
        edit.findViewById(R.id.img_profile_bottom).performClick();
        // Sheet row 2 is the icon choice; the started intent is read next.
        pickSheetItem(2);
        Intent open = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(IconActivity.class.getName(), open.getComponent().getClassName());
        // IconActivity receives the localized category label, not the key "pet".
        assertEquals(edit.getString(R.string.category_pet), open.getStringExtra("extra"));

        // the Pet group (icons 29-34) is the one open; save waits for a pick
        IconActivity icons = Robolectric.buildActivity(IconActivity.class, open).setup().get();
        ExpandableListView groups = icons.findViewById(R.id.expandablelistview);
        assertTrue(groups.isGroupExpanded(3));
        assertFalse(groups.isGroupExpanded(0));
        assertFalse(icons.findViewById(R.id.btn_save).isEnabled());
        // The child view is built straight from the adapter; child 0 of group 3 holds that group's
        // whole grid of icons.
        View row = groups.getExpandableListAdapter().getChildView(3, 0, true, null, groups);
        GridView grid = row.findViewById(R.id.GridView_toolbar);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(29, grid.getAdapter().getItem(0));
        // The grid starts at icon 29, so position 2 is icon 29 + 2 = 31, which the result must
        // carry.
        grid.performItemClick(null, 2, 0);
        assertTrue(icons.findViewById(R.id.btn_save).isEnabled());
        icons.findViewById(R.id.btn_save).performClick();
        Intent chosen = shadowOf(icons).getResultIntent();
        assertEquals(31, chosen.getIntExtra("extra", -1));

        // EditActivity gets the picker's result by hand, as if IconActivity had finished.
        shadowOf(edit).receiveResult(open, Activity.RESULT_OK, chosen);
        // ImageUrls.imageUrls maps an icon number to its URL, so the photo field, both in the
        // cloud and in the local row, must equal entry 31.
        String url = ImageUrls.imageUrls.get(31);
        until("the cloud has the icon", () -> url.equals(str(cloudDevice("0A0B0C11"), "photo")));
        until("the database has the icon", () -> url.equals(TracMoApp.getInstance().dataStore.getPicUrl(2, "0A0B0C11")));
    }

    @Test
    public void aTakenPhotoIsUploadedAndKeptForTheDevice() throws Exception {
        String email = "photo@example.com";
        StandInCloud.signIn(email, "secret-1");
        addDevice(email, "0A0B0C12", "tracmo", "Bike", null);
        mainScreen("0A0B0C12");

        EditActivity edit = editScreen("0A0B0C12");
        edit.findViewById(R.id.img_profile_bottom).performClick();
        // Sheet row 0 is the camera path; it first asks for storage permission with request code
        // 12.
        pickSheetItem(0);
        // the storage request comes first; its answer opens the camera crop screen
        assertEquals(12, shadowOf(edit).getLastRequestedPermission().requestCode);
        // The answer is a denial, and the crop screen still opens next.
        edit.onRequestPermissionsResult(12, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(ImageCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(1, crop.getIntExtra("extra", 0));

        // The crop screen's answer is built here: a solid-colour 420 by 420 JPEG in the cache
        // directory, whose path goes back under "image-path".
        File picture = new File(edit.getCacheDir(), "cropped.jpg");
        Bitmap square = Bitmap.createBitmap(420, 420, Bitmap.Config.ARGB_8888);
        square.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image-path", picture.getPath()));
        TObject tile = tile("0A0B0C12");
        // The tile's image is checked without waiting, before any upload has finished.
        assertNotNull("the grid's device shows the photo at once", tile.image);

        until("the cloud has a photo", () -> cloudDevice("0A0B0C12").has("photo"));
        String url = str(cloudDevice("0A0B0C12"), "photo");
        HttpResponse<byte[]> served = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, served.statusCode());
        // Bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the served file is a JPEG.
        assertEquals((byte) 0xFF, served.body()[0]);
        assertEquals((byte) 0xD8, served.body()[1]);
        until("the photo is kept for the device", () -> TracMoUtils.loadImageFromStorage(TObject.buildFileName(2, "0A0B0C12") + ".jpg") != null);
        Bitmap kept = TracMoUtils.loadImageFromStorage(TObject.buildFileName(2, "0A0B0C12") + ".jpg");
        // The kept copy is 210 wide, half the 420-pixel source.
        assertEquals(210, kept.getWidth());

        edit.findViewById(R.id.img_profile_bottom).performClick();
        pickSheetItem(2);
        Intent open = shadowOf(edit).getNextStartedActivityForResult().intent;
        IconActivity icons = Robolectric.buildActivity(IconActivity.class, open).setup().get();
        ExpandableListView groups = icons.findViewById(R.id.expandablelistview);
        View row = groups.getExpandableListAdapter().getChildView(0, 0, true, null, groups);
        ((GridView) row.findViewById(R.id.GridView_toolbar)).performItemClick(null, 0, 0);
        icons.findViewById(R.id.btn_save).performClick();
        // The icon number is read from the result instead of assumed, so the check below holds
        // whatever icon sits at the start of group 0.
        int icon = shadowOf(icons).getResultIntent().getIntExtra("extra", -1);
        shadowOf(edit).receiveResult(open, Activity.RESULT_OK, shadowOf(icons).getResultIntent());
        until("the database has the icon", () -> ImageUrls.imageUrls.get(icon).equals(TracMoApp.getInstance().dataStore.getPicUrl(2, "0A0B0C12")));
        // A null load means the kept JPEG for this device is gone once an icon is chosen.
        assertNull("the uploaded photo no longer overrides the icon", TracMoUtils.loadImageFromStorage(TObject.buildFileName(2, "0A0B0C12") + ".jpg"));
    }

    /**
     * Gives null when the object or the key is missing, so url.equals(str(...)) in the waits stays
     * false until the photo field appears, rather than throwing.
     */
    static String str(JsonObject o, String key) {
        return o != null && o.has(key) ? o.get(key).getAsString() : null;
    }
}
