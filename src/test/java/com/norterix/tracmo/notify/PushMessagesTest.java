/*
 * Delivers push messages through FirebaseMessaging.deliver and checks their effects: the system
 * notifications and where a tap on them leads, the unread count kept in preferences, Token events
 * on the EventBus, the stored and uploaded push token, device rows added or removed, and the
 * ringing of a tracker or of this phone. Each test registers the instance on the default EventBus
 * first and unregisters it afterwards, and the onEvent methods collect Token and MessageModel
 * events into events. tagBroughtByMainPush builds the shared starting point for the device and
 * ring tests: a signed-in account, a tracker, a started TracService, and a main screen that has
 * read the account before the device appears in the cloud.
 */
package com.norterix.tracmo.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;


import com.github.piasy.rxandroidaudio.RxAudioPlayer;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.norterix.tracmo.FcmListenerService;
import com.norterix.tracmo.Object.TObject;
import com.norterix.tracmo.StandInCloud;
import com.norterix.tracmo.TracMoApp;
import com.norterix.tracmo.activity.AdvSettingActivity;
import com.norterix.tracmo.activity.FrontActivity;
import com.norterix.tracmo.activity.MainActivity;
import com.norterix.tracmo.activity.NotificationActivity;
import com.norterix.tracmo.activity.ShareActivity;
import com.norterix.tracmo.R;
import com.norterix.tracmo.bluetooth.TracManager;
import com.norterix.tracmo.bluetooth.TracService;
import com.norterix.tracmo.util.TracMoUtils;
import com.norterix.tracmo.event.MessageModel;
import com.norterix.tracmo.event.Token;
import com.norterix.tracmo.valueObjects.FcmVO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import io.reactivex.disposables.Disposable;
import standin.cloud.CloudServer;
import standin.devices.StandInBle;
import standin.devices.StandInTracker;

@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {
    /**
     * Filled by the onEvent methods. tagBroughtByMainPush clears it before its push so that only
     * that push's events are counted.
     */
    private final List<Object> events = new ArrayList<>();
    private Context app;
    private NotificationManager manager;

    /** EventBus subscriber (2.4 finds onEvent methods by name). */
    public void onEvent(Token e) {
        events.add(e);
    }

    public void onEvent(MessageModel e) {
        events.add(e);
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        manager = app.getSystemService(NotificationManager.class);
        // Registration has to happen before any push, or Token events would be missed. tearDown
        // removes it so the bus, which is shared across tests, stops calling this instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    /** A push as the push service hands it over: one data entry whose value is the JSON. */
    static void push(String json) {
        FirebaseMessaging.getInstance().deliver(new RemoteMessage.Builder("cloud").addData("data", json).build());
    }

    /** The notification showing this text, or null. */
    private Notification shown(String text) {
        // Compares each posted notification's EXTRA_TEXT with the given text and returns the first
        // match.
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (text.equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }

    private static Intent target(Notification n) {
        // Reads the Intent saved in the notification's content PendingIntent, which is where a tap
        // on the notification would lead.
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /**
     * The unread count the app stores in TCLOUD_SP under notification_num. A result of -1 means
     * the value was never written.
     */
    private int unread() {
        return app.getSharedPreferences("TCLOUD_SP", Context.MODE_PRIVATE).getInt("notification_num", -1);
    }

    @Test
    public void alertsAnnouncementsAndSharingInvitesBecomeNotifications() throws Exception {
        List<FcmVO> ams = new ArrayList<>();
        // Subscribes to fcmVoSubject so the test can see the T4AlertAms push turned into an FcmVO.
        // The subscription is disposed at the end of the test.
        Disposable d = FcmListenerService.fcmVoSubject.subscribe(ams::add);

        push("{\"type\":\"T4AlertAms\",\"message\":\"Door opened\",\"device_id\":\"T4-00112233aabb\",\"report_type\":3,\"unread_count\":4}");
        assertEquals(1, ams.size());
        assertEquals("Door opened", ams.get(0).getMessage());
        // The alert is looked up by notification id 3. Its tap leads to AdvSettingActivity with
        // the device id passed in extra_id.
        Notification alert = shadowOf(manager).getNotification(3);
        assertEquals("Door opened", alert.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(AdvSettingActivity.class.getName(), target(alert).getComponent().getClassName());
        assertEquals("T4-00112233aabb", target(alert).getStringExtra("extra_id"));
        assertTrue(shadowOf(alert.contentIntent).isImmutable());
        // The stored unread count is the push's own unread_count, 4.
        assertEquals(4, unread());
        // Handling this alert posts exactly one Token event.
        assertEquals(1, events.stream().filter(e -> e instanceof Token).count());

        push("{\"type\":\"announcement\",\"subject\":\"News\",\"message\":\"A new feature\",\"unread_count\":5}");
        Notification news = shown("A new feature");
        assertEquals("News", news.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(NotificationActivity.class.getName(), target(news).getComponent().getClassName());
        // An announcement opens the history at position 0 with an immutable PendingIntent.
        assertEquals(0, target(news).getIntExtra("position", -1));
        assertTrue(shadowOf(news.contentIntent).isImmutable());
        assertEquals(5, unread());

        push("{\"type\":\"sharing\",\"subject\":\"Sharing\",\"message\":\"Ann shares Keys\",\"device_id\":\"0001000a\",\"unread_count\":6}");
        Notification invite = shown("Ann shares Keys");
        assertEquals("Ann shares Keys", invite.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(ShareActivity.class.getName(), target(invite).getComponent().getClassName());
        assertEquals("0001000a", target(invite).getStringExtra("extra_id"));
        assertTrue(shadowOf(invite.contentIntent).isImmutable());

        // a repeated "found" within 2 s, a switched-off T4Alert and disconnect_pending show nothing
        int before = shadowOf(manager).size();
        long now = System.currentTimeMillis();
        push("{\"type\":\"found\",\"subject\":\"Found\",\"message\":\"Keys seen\",\"issued_at\":" + now + ",\"unread_count\":7}");
        push("{\"type\":\"found\",\"subject\":\"Found\",\"message\":\"Keys seen\",\"issued_at\":" + (now + 1000) + ",\"unread_count\":8}");
        push("{\"type\":\"T4Alert\",\"device_id\":\"0001000a\",\"report_type\":\"11\",\"message\":\"Left\",\"unread_count\":9}");
        push("{\"type\":\"disconnect_pending\",\"device_id\":\"0001000a\"}");
        assertEquals(before + 1, shadowOf(manager).size());
        // The count stays at 7, from the first found push, because pushes that are skipped do not
        // store their unread_count of 8 or 9.
        assertEquals(7, unread());
        push("{\"type\":\"other\",\"subject\":\"Hello\",\"message\":\"Something else\",\"unread_count\":10}");
        assertEquals("Hello", shown("Something else").extras.getString(Notification.EXTRA_TITLE));
        // A push of a type not handled above still shows a notification titled with its subject,
        // but the notification has no tap target.
        assertNull(shown("Something else").contentIntent);
        assertEquals(10, unread());
        d.dispose();
    }

    @Test
    public void aNewPushTokenIsStoredAndUploadedOnceSignedIn() throws Exception {
        // The GCM_TOKEN preferences keep the latest token under gcm_token.
        SharedPreferences tokens = app.getSharedPreferences("GCM_TOKEN", Context.MODE_PRIVATE);
        // the push service gives the app its token at start, before anyone signs in: kept only
        shadowOf(android.os.Looper.getMainLooper()).idle();
        String first = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(first, tokens.getString("gcm_token", null));

        String email = "tokens@example.com";
        StandInCloud.signIn(email, "secret-4");
        // Deleting the token and asking again yields a new one. This time an account is signed in,
        // so the new token is uploaded as well as stored.
        FirebaseMessaging.getInstance().deleteToken();
        String fresh = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotEquals(first, fresh);
        assertEquals(fresh, tokens.getString("gcm_token", null));
        String phone = TracMoUtils.getDeviceIdentifier();
        // The upload appears in the account's phones map, keyed by this phone's device identifier,
        // with push_token holding the new value.
        Idle.until("the token uploaded", () -> StandInCloud.get().accounts().phones(email).containsKey(phone)
                && fresh.equals(StandInCloud.get().accounts().phones(email).get(phone).get("push_token").getAsString()));
    }

    /** An account whose tracker comes to this phone by a "main" push, and the service connected to it. */
    private StandInTracker tagBroughtByMainPush(String email, String id) throws Exception {
        StandInCloud.signIn(email, "secret-3");
        // Installs StandInBle with one tracker of the given id. Its MAC address and firmware
        // version fill the cloud record built below.
        StandInTracker tag = StandInBle.install().addTracker(id);
        JsonObject fields = new JsonObject();
        fields.addProperty("device_id", tag.getId());
        fields.addProperty("app_name", "tracmo");
        fields.addProperty("name", "Keys");
        fields.addProperty("mac_address", tag.getMacAddress());
        fields.addProperty("device_mode", 0);
        fields.addProperty("photo", StandInCloud.get().baseUrl() + "files/keys.jpg");
        JsonObject firmware = new JsonObject();
        firmware.addProperty("version", tag.getFirmwareVersion());
        fields.add("firmware", firmware);
        // TracService is started so that it can connect to the tracker once the device row
        // arrives.
        Robolectric.buildService(TracService.class).create().startCommand(0, 1);
        // the main screen has read the account (one unread notification) before the tracker is added
        StandInCloud.get().notifications().add(email, NotificationHistoryTest.note("Welcome", "Hello"));
        Robolectric.buildActivity(MainActivity.class).setup();
        Idle.until("the main screen's first reading", () -> NotificationHistoryTest.tile() != null
                && NotificationHistoryTest.tile().number == 1);
        // The device is added in the cloud only after that read, so only the main push can bring
        // it to this phone.
        StandInCloud.get().devices().addDevice(email, fields);

        events.clear();
        push("{\"type\":\"main\"}");
        // Waits for three things: the stored row, a Token event, and a TracManager entry with
        // status 1, which the wait's label calls the connection.
        Idle.until("the device row, the grid told and the connection", () -> row(tag.getId()) != null
                && events.stream().anyMatch(e -> e instanceof Token)
                && TracManager.getInstance().getByMajorMinor(tag.getId()) != null
                && TracManager.getInstance().getByMajorMinor(tag.getId()).getStatus() == 1);
        assertEquals("Keys", row(tag.getId()).name);
        return tag;
    }

    private static TObject row(String id) {
        // Looks up the main data-store row of type 2 with this id, or returns null when there is
        // none.
        return TracMoApp.getInstance().dataStore.queryMain(new TObject(2, id));
    }

    @Test
    public void mainBringsANewDeviceAndTakesADeletedOneAway() throws Exception {
        String email = "mainpush@example.com";
        StandInTracker tag = tagBroughtByMainPush(email, "0001000B");
        // Marks the tracker as assigned. The later release, triggered by the delete push, sets
        // this back to 0.
        tag.setAssign(1);
        // the next reading of the list stores the firmware that the first one brought with the new row
        push("{\"type\":\"main\"}");
        // Waits until the firmware column of the device's type-2 row reads 3.08.05.
        Idle.until("the firmware stored", () -> "3.08.05".equals(TracMoApp.getInstance().dataStore.getTrackerColumn(2, tag.getId(), "firmware")));

        // deleted from another phone: the tracker (past 3.06.05) is released by the encrypted packet, the list fetched again
        StandInCloud.get().devices().remove(tag.getId());
        push("{\"type\":\"main\",\"delete_device_id\":\"0001000B\"}");
        Idle.until("the tracker released and the row gone", () -> tag.getAssign() == 0 && row(tag.getId()) == null);
    }

    @Test
    public void ringPushesRingTheTrackerOrThisPhone() throws Exception {
        StandInTracker tag = tagBroughtByMainPush("ringpush@example.com", "0001000C");
        // Every media player reports a 60 s length, so a sound keeps playing until it is stopped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));

        // another phone of the account rings the tracker, and stops it
        push("{\"type\":\"ring\",\"message\":{\"device_id\":\"0001000C\",\"ringing\":true,\"request_from\":\"other-phone\"}}");
        Idle.until("the tracker rings", tag::isRinging);
        // The notification's text is the is_ringing string formatted with the device name Keys.
        assertNotNull(shown(app.getString(R.string.is_ringing, "Keys")));
        push("{\"type\":\"ring\",\"message\":{\"device_id\":\"0001000C\",\"ringing\":false,\"request_from\":\"other-phone\"}}");
        Idle.until("the tracker stops", () -> !tag.isRinging());

        // someone rang with the tracker's button elsewhere
        push("{\"type\":\"tracker_ring\",\"message\":\"Keys is looking for you\",\"username\":\"Ann\",\"device_id\":\"0001000C\"}");
        assertNotNull(shown("Keys is looking for you"));

        // this phone is rung: its sound and the stop notification, until the stop push
        String me = TracMoUtils.getDeviceIdentifier();
        // Built with JSONObject so that the nested message carries this phone's identifier as
        // device_id, which makes the phone itself the one rung.
        push(new JSONObject().put("type", "ring").put("message", new JSONObject().put("device_id", me).put("ringing", true)).toString());
        Idle.until("the phone rings", () -> RxAudioPlayer.getInstance().isPlaying());
        // Notification id 1002 stays shown while the phone rings and is cancelled by the stop
        // push.
        assertNotNull(shadowOf(manager).getNotification(1002));
        push(new JSONObject().put("type", "ring").put("message", new JSONObject().put("device_id", me).put("ringing", false)).toString());
        Idle.until("the phone stops", () -> !RxAudioPlayer.getInstance().isPlaying());
        assertNull(shadowOf(manager).getNotification(1002));

        // a T4Alert on a device whose alert is switched on plays its tone and shows
        TracMoApp.getInstance().dataStore.updateAlert("0001000C", 1010, 2);
        TracMoApp.getInstance().dataStore.updateRepeatAlert("0001000C", 305, 2);
        push("{\"type\":\"T4Alert\",\"device_id\":\"0001000C\",\"report_type\":\"12\",\"subject\":\"Keys\",\"message\":\"Moved\",\"unread_count\":2}");
        Idle.until("the alert tone", () -> RxAudioPlayer.getInstance().isPlaying());
        assertNotNull(shown("Moved"));
        // The count drops to 2 because each push that is shown stores its own unread_count, not a
        // running total.
        assertEquals(2, unread());
    }
}
