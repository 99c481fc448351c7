package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Byte-array helpers that BleUtils lacks (hex text, zero checks and random bytes are in
 * BleUtils).
 */
public final class ByteUtils {

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * An unknown charset gives "".
     */
    public static String decodeString(byte[] bytes, String charset) {
        try {
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * BCD digits without the first one: 6 bytes give an 11-digit phone number.
     */
    public static String toHexSkipFirst(byte[] bytes) {
        return BleUtils.bytesToHex(bytes).substring(1);
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes) {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte t = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = t;
        }
    }
}
