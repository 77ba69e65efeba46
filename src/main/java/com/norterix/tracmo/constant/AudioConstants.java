package com.norterix.tracmo.constant;

import com.norterix.tracmo.R;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

/**
 * The tracker's BLE protocol: commands the phone writes to the command characteristic (a01),
 * frames the tracker sends on the callback characteristic (a02), the GATT layout and the sounds the
 * phone plays for tracker events. Every byte value of the protocol is defined here once.
 *
 * <p>Framing. A command is {@code group, opcode, arguments...}. A reply repeats the command's
 * group and opcode and adds a status byte ({@code 00} = accepted) and any data. Groups:
 * <ul>
 * <li>{@code 01} sound: {@code 01 00} stop playing, {@code 01 01 level} ring, {@code 01 02 level}
 * ring in remote mode. Replies: {@code 01 01 00 trigger} ringing started ({@link #RING_TRIGGER_VALUES}),
 * {@code 01 00 00} playing stopped (after a stop command, the button, or the end of the ring).</li>
 * <li>{@code 02} alert settings, every frame 3 bytes so several may go in one write:
 * {@code 02 01 n} beep n times on connect, {@code 02 02 n} beep n times on disconnect,
 * {@code 02 03 01} beep on motion, {@code 02 04 s} motion sensitivity s.
 * {@code 02 05} configures the motion sensor; its reply is 12 bytes:
 * {@code 02 05 status FE} (FE = sensor ready) and 8 bytes of sensor settings.</li>
 * <li>{@code 03} device configuration: {@code 03 01 01/00} scene on/off, {@code 03 02 n} scene
 * finished (n = scene, FF = none), {@code 03 05} setup (reply {@code 03 05 00 configuration}),
 * {@code 03 06 01} patch assign, {@code 03 07} unassign, {@code 03 08} store settings,
 * {@code 03 09 00} long range off, {@code 03 0A} drop the connection.</li>
 * <li>{@code 04} events, sent by the tracker unasked as 2-byte frames: {@code 04 01} notification,
 * {@code 04 02} motion detected, {@code 04 03} location log, {@code 04 04} removed from service,
 * {@code 04 05} / {@code 04 06} unexpected connection (the first wants an acknowledgement),
 * {@code 04 07 level} long range level ({@code 04 07} alone = level 1). The phone answers
 * {@code 04 00} (acknowledge) and {@code 04 08} (button click received).</li>
 * <li>{@code 06} queries, the reply starts with the same two bytes: {@code 06 05} battery status
 * ({@code 06 05 percent pending}, pending 00 = wants an acknowledgement), {@code 06 06} motion
 * status ({@code 06 06 flags}, bit 1 = motion sensor configured), {@code 06 07} firmware version
 * ({@code 06 07} ASCII version and one byte 00), {@code 06 08} features ({@code 06 08 flags},
 * bit 2 = BT5 long range; sent after the version reply).</li>
 * <li>{@code 0A 01} firmware upgrade (OAD) replies: {@code 0A 01 02 interval(LE2) latency
 * timeout(LE2)} connection parameters, {@code 0A 01 05 result} (00 = success),
 * {@code 0A 01 06 block(LE2)} resend from block, {@code 0A 01 07} aborted.</li>
 * </ul>
 * The one-byte bodies of the encrypted "sr1" request (TracGattCallback.buildSr1) are 01 (check)
 * and 02 ({@link #DISABLE_ALL_PERIOD_EVENT}).
 *
 * <p>Encrypted requests. {@code 20 01} ({@link #SR_HEADER}) and 16 bytes of AES-128/ECB are
 * answered with {@code 10 01} ({@link #SR_REPLY_HEADER}) and 16 encrypted bytes. Two kinds share
 * it: "sr1" (TracGattCallback, plaintext {@code 51 01 ...}) and the security request "SR"
 * (G3BLERepository.sendSecurityRequest, G3UtilsKt.buildAdvPacket and buildEncryptedPacket), encrypted with
 * {@link #SR_KEY}: {@code "TM" 06 command token(2) payload(4) id(4) led checksum}, where the id is
 * the tracker's 4-byte id (its name's last 8 hex digits), the checksum is the low byte of the sum
 * of the bytes before it, and command is {@link #SR_AUTHENTICATE} (payload 00000000),
 * {@link #SR_UNLOCK_OAD} or {@link #SR_ASSIGN} (payload: assign value, transmit power (00 keeps
 * it), 00, 00). The tracker answers an authenticate with {@code 10 01} and the encrypted
 * {@code "TM" 00 status(2, 00 00 = accepted) payload(4) MAC(6) checksum}, an unlock with the
 * upgrade reply {@code 0A 01 00}, and an assign with {@code 03 06 21 assign}
 * ({@link #RESP_ASSIGN_PREFIX}), the reply that {@link #CMD_PATCH_ASSIGN} (assign 01) also gets.
 */
public final class AudioConstants {

    private AudioConstants() {
    }

    // GATT layout

    public static final UUID ECHO_SERVICE_UUID = UUID.fromString("e8009a00-4143-5453-5162-6c696e6b73ec");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = BleUuids.INSTANCE.getVendorUuid01();
    public static final UUID CALLBACK_CHARACTERISTIC_UUID = BleUuids.INSTANCE.getVendorUuid02();
    public static final UUID BUTTON_CHARACTERISTIC_UUID = BleUuids.INSTANCE.getVendorUuid03();
    public static final UUID BATTERY_SERVICE_UUID = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_UUID = BleUuids.INSTANCE.getBatteryLevelUuid();
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

    // Sounds played on the phone

    public static final int SOUND_CONNECT = R.raw.sound_connect;
    public static final int SOUND_DISCONNECT = R.raw.sound_disconnect;
    public static final int SOUND_MOTION = R.raw.sound_motion;
    public static final int SOUND_CLICK = R.raw.sound_click;
    public static final int SOUND_FIND_PHONE = R.raw.sound_find_phone;
    /** Played when another phone rings this one. */
    public static final int PHONE_RING_SOUND = SOUND_FIND_PHONE;
    /** The song that is played at the maximum stream volume. */
    public static final int MAX_VOLUME_SONG = SOUND_FIND_PHONE;
    /** Station report 11 and 12 alerts. */
    public static final int REPORT_11_ALERT = R.raw.sound_report_11;
    public static final int REPORT_12_ALERT = R.raw.sound_report_12;

    // Group 01: sound

    public static final byte[] STOP_ALERT_COMMAND = {0x01, 0x00};
    public static final byte[] STOP_COMMAND = STOP_ALERT_COMMAND;
    public static final byte[] stopCommand = STOP_ALERT_COMMAND;
    public static final byte[] ALERT_COMMAND = {0x01, 0x01};
    public static final byte[] MODE_RINGING = {0x01, 0x02};
    /** Ring volume level, 1 (low) to 3 (high). */
    private static final int ALERT_LEVEL = 3;
    /** Reply prefix of "ringing started"; byte 3 is the trigger. */
    public static final byte[] RESP_RING_PREFIX = {0x01, 0x01, 0x00};
    /** Ring triggers: 01 = a ring command from this phone, 02 = a remote-mode ring. */
    public static final byte[] RING_TRIGGER_VALUES = {0x01, 0x02};
    /** "Playing stopped". */
    public static final byte[] PLAYING_STOP_CODE = {0x01, 0x00, 0x00};
    public static final byte[] stopSignal = PLAYING_STOP_CODE;
    public static final byte[] RESP_REMOTE_RING_PREFIX = PLAYING_STOP_CODE;

    // Group 02: alert settings

    private static final byte[] CONNECT_ALERT = {0x02, 0x01};
    private static final byte[] DISCONNECT_ALERT = {0x02, 0x02};
    private static final byte[] MOTION_ALERT = {0x02, 0x03};
    private static final byte[] MOTION_SENSITIVITY = {0x02, 0x04};
    public static final byte[] CMD_MOTION_CONFIG = {0x02, 0x05};
    public static final byte[] MOTION_DETECTION_CMD = CMD_MOTION_CONFIG;

    // Group 03: device configuration

    private static final byte[] CONFIG_GROUP = {0x03};
    public static final byte[] SCENE_ON_COMMAND = {0x03, 0x01, 0x01};
    public static final byte[] SCENE_OFF_COMMAND = {0x03, 0x01, 0x00};
    private static final byte[] SCENE_FINISH = {0x03, 0x02};
    public static final byte[] SCENE_OFF_FINISH_COMMAND = {0x03, 0x02, (byte) 0xFF};
    public static final byte[] CMD_SETUP = {0x03, 0x05};
    public static final byte[] RESP_CONFIGURATION_PREFIX = {0x03, 0x05, 0x00};
    public static final byte[] CMD_PATCH_ASSIGN = {0x03, 0x06, 0x01};
    public static final byte[] CMD_UNASSIGN = {0x03, 0x07};
    public static final byte[] CMD_ABORT_LONG_RANGE = {0x03, 0x09, 0x00};
    public static final byte[] DISCONNECT_CMD = {0x03, 0x0A};

    // Group 04: events

    public static final byte[] CMD_ACKNOWLEDGE = {0x04, 0x00};
    public static final byte[] RESP_NOTIFICATION = {0x04, 0x01};
    public static final byte[] eventHeader = RESP_NOTIFICATION;
    public static final byte[] RESP_MOTION_DETECTED = {0x04, 0x02};
    public static final byte[] RESP_LOCATION_LOG = {0x04, 0x03};
    public static final byte[] RESP_REMOVE_IN_SERVICE = {0x04, 0x04};
    public static final byte[] RESP_UNEXPECTED_CONNECTION = {0x04, 0x05};
    public static final byte[] RESP_UNEXPECTED_CONNECTION_2 = {0x04, 0x06};
    public static final byte[] RESP_LONG_RANGE_LEVEL_1 = {0x04, 0x07, 0x01};
    public static final byte[] RESP_LONG_RANGE_LEVEL_1_ALT = {0x04, 0x07};
    public static final byte[] RESP_LONG_RANGE_LEVEL_2 = {0x04, 0x07, 0x02};
    public static final byte[] CMD_CLICK_ACK = {0x04, 0x08};

    // Group 06: queries

    public static final byte[] CMD_BATTERY_STATUS = {0x06, 0x05};
    public static final byte[] CMD_MOTION_STATUS = {0x06, 0x06};
    public static final byte[] FW_VERSION_CMD = {0x06, 0x07};
    public static final byte[] CMD_FIRMWARE = FW_VERSION_CMD;
    public static final byte[] FEATURE_CMD = {0x06, 0x08};

    /**
     * Commands that may be written twice in a row (TracService.writeCommand drops a repeated
     * write of any other command).
     */
    public static final byte[] CMD_REPEATABLE_1 = CMD_ACKNOWLEDGE;
    public static final byte[] CMD_REPEATABLE_2 = STOP_ALERT_COMMAND;

    // Firmware upgrade (OAD) replies: OAD_HEADER, then one of the one-byte kinds

    public static final byte[] OAD_HEADER = {0x0A, 0x01};
    public static final byte[] OAD_INTERVAL = {0x02};
    public static final byte[] OAD_RESULT = {0x05};
    public static final byte[] OAD_DATA = {0x06};
    public static final byte[] OAD_ABORT = {0x07};
    /** sr1 body that stops the tracker's periodic events during an upgrade. */
    public static final byte[] DISABLE_ALL_PERIOD_EVENT = {0x02};

    // Encrypted requests (sr1 and SR)

    public static final byte[] SR_HEADER = {0x20, 0x01};
    public static final byte[] SR_REPLY_HEADER = {0x10, 0x01};
    /** The SR's AES-128 key: a placeholder, as the product's own key is not in this tree. */
    public static final byte[] SR_KEY = "SR-PLACEHOLDER16".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    public static final String SR_MAGIC = "TM";
    public static final byte[] SR_MAC_LENGTH = {0x06};
    public static final byte[] SR_TOKEN = {0x00, 0x00};
    public static final byte[] SR_LED_BRIGHTNESS = {0x0A};
    public static final byte SR_AUTHENTICATE = 0x00;
    public static final byte SR_UNLOCK_OAD = 0x02;
    public static final byte SR_ASSIGN = 0x07;
    /** Reply to an assign: the prefix, then the assign value. */
    public static final byte[] RESP_ASSIGN_PREFIX = {0x03, 0x06, 0x21};

    public static int getAlertLevel() {
        return ALERT_LEVEL;
    }

    /** A configuration command: group 03 followed by the given opcode and arguments. */
    public static byte[] buildCommand(byte[] command) {
        return concat(CONFIG_GROUP, command);
    }

    /** The command followed by one argument byte. */
    public static byte[] buildCommand(byte[] command, int value) {
        return concat(command, new byte[]{(byte) value});
    }

    public static byte[] ringCommand() {
        return buildCommand(ALERT_COMMAND, getAlertLevel());
    }

    /** Arguments of {@link #MODE_RINGING}. */
    public static byte[] ringingPayload() {
        return new byte[]{(byte) getAlertLevel()};
    }

    public static byte[] buildConnectAlertCommand(int beeps) {
        return buildCommand(CONNECT_ALERT, beeps);
    }

    public static byte[] buildDisconnectAlertCommand(int beeps) {
        return buildCommand(DISCONNECT_ALERT, beeps);
    }

    public static byte[] buildMotionSensitivityCommand(byte[] sensitivity) {
        return concat(MOTION_SENSITIVITY, sensitivity);
    }

    public static byte[] buildMotionAlertCommand() {
        return buildCommand(MOTION_ALERT, 1);
    }

    /** Scene "all on": every alert on the tracker, one beep each, motion sensitivity 8. */
    public static byte[] sceneOnSetupCommand() {
        return concat(buildConnectAlertCommand(1), buildDisconnectAlertCommand(1),
                buildMotionAlertCommand(), buildMotionSensitivityCommand(new byte[]{0x08}));
    }

    public static byte[] sceneOnFinishCommand(int scene) {
        return buildCommand(SCENE_FINISH, scene);
    }

    /** Joins the arrays in order; null arrays are skipped. */
    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            if (part != null) {
                out.write(part, 0, part.length);
            }
        }
        return out.toByteArray();
    }
}
