package com.norterix.tracmo.notify;

import static com.norterix.tracmo.Grid.position;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.R;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.EditActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.ShareActivity;
import com.norterix.tracmo.bluetooth.TracService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import standin.cloud.CloudServer;
import standin.devices.StandInBle;

/** The sharing tests' steps: trackers on the stand-in cloud, the phone's service and main screen. */
final class Sharing {
    private Sharing() {
    }

    /** Puts a tracker (near the phone) on the account in the cloud. */
    static void tracker(StandInBle ble, String email, String id, String name) {
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", ble.addTracker(id).getId());
        fields.addProperty("app_name", "tracmo");
        fields.addProperty("name", name);
        fields.addProperty("mac_address", ble.addTracker(id).getMacAddress());
        fields.addProperty("device_mode", 0);
        fields.addProperty("photo", StandInCloud.get().baseUrl() + "files/" + id + ".jpg");
        StandInCloud.get().devices().addDevice(email, fields);
    }

    /** The signed-in phone as after sign-in: its service running and the main screen showing these devices. */
    static MainActivity mainScreen(String... ids) {
        Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Idle.until("the devices on the main screen", () -> {
            for (String id : ids) if (position(id) < 0) return false;
            return true;
        });
        return main;
    }

    /** The owner shares a device with another account, as the owner's other phone would. */
    static void shareOnCloud(String owner, String id, String with) throws Exception {
        String token = StandInCloud.get().tokens().issue("tracmo", owner, "owner-phone");
        HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create(StandInCloud.get().baseUrl() + CloudServer.SITE + "/device/multishare"))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString("{\"device_id\":\"" + id + "\",\"share_to\":\"" + with + "\"}")).build(),
                HttpResponse.BodyHandlers.ofString());
        if (!answer.body().contains("\"result\":true")) throw new IllegalStateException(answer.body());
    }

    /**
     * Two trackers of the owner shared with the account (which is signed in on the phone after) and
     * not yet accepted, on the main screen.
     */
    static MainActivity twoInvitations(String owner, String me, String keys, String bag) throws Exception {
        StandInCloud.signIn(me, "secret-6");
        StandInCloud.signIn(owner, "secret-6");
        StandInBle ble = StandInBle.install();
        tracker(ble, owner, keys, "Keys");
        tracker(ble, owner, bag, "Bag");
        shareOnCloud(owner, keys, me);
        shareOnCloud(owner, bag, me);
        StandInCloud.signIn(me, "secret-6");
        return mainScreen(keys, bag);
    }

    /** The "sharing" push for the device, and the screen its notification opens. */
    static ShareActivity fromPush(String id) {
        PushMessagesTest.push("{\"type\":\"sharing\",\"subject\":\"Sharing\",\"message\":\"Shared " + id
                + "\",\"device_id\":\"" + id + "\",\"unread_count\":1}");
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (("Shared " + id).equals(n.extras.getString(Notification.EXTRA_TEXT))) {
                Intent open = shadowOf(n.contentIntent).getSavedIntent();
                return Robolectric.buildActivity(ShareActivity.class, open).setup().get();
            }
        }
        throw new AssertionError("no notification for " + id);
    }

    /** The tracker's editor, and its sharing row: the screen it opens. */
    static ShareActivity fromEditor(String id) {
        Intent edit = new Intent(RuntimeEnvironment.getApplication(), EditActivity.class)
                .putExtra("extra", 1).putExtra("position", position(id));
        EditActivity editor = Robolectric.buildActivity(EditActivity.class, edit).setup().get();
        editor.findViewById(R.id.btn_2).performClick();
        Intent share = shadowOf(editor).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        return Robolectric.buildActivity(ShareActivity.class, share).setup().get();
    }

    static TObject tile(String id) {
        int i = position(id);
        return i < 0 ? null : (TObject) TracMoApp.gridAdapter.getItem(i);
    }

    static TObject row(String id) {
        return TracMoApp.getInstance().dataStore.queryMain(new TObject(2, id));
    }

    /** The list's row at the position, laid out. */
    static View item(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
