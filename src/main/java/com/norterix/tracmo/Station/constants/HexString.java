package com.norterix.tracmo.Station.constants;

/**
 * Conversions between raw bytes and hex text, as used for BLE command frames.
 * Hex text is written in upper case, two characters per byte, with no separator.
 */
public final class HexString {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private HexString() {
    }

    /**
     * Parses hex text (either case, two characters per byte) into bytes; "" gives an empty array.
     *
     * @throws IllegalArgumentException if the text has an odd length or a non-hex character
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        if (length % 2 != 0) {
            throw new IllegalArgumentException("Hex text of odd length: " + hex);
        }
        byte[] bytes = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex text: " + hex);
            }
            bytes[i / 2] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Like {@link #hexToBytes(String)}, but also takes text with ':' or '-' between the bytes,
     * such as a MAC address "AA:BB:CC:DD:EE:FF".
     */
    public static byte[] fromHex(String hex) {
        return hexToBytes(hex.replace(":", "").replace("-", ""));
    }

    /** Upper-case hex text of the bytes, e.g. {0x2F, 0x0A} gives "2F0A". */
    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0x0F];
        }
        return new String(chars);
    }

    /** Same text as {@link #bytesToHex(byte[])}. */
    public static String hexStringFromBytes(byte[] bytes) {
        return bytesToHex(bytes);
    }
}
