/*
 * Static helpers: hex encoding and decoding of byte arrays, and a logger that echoes each line to
 * standard output and keeps it in messages. They also name Bluetooth GATT characteristic property
 * bits and make random bytes from one shared SecureRandom. Small routines parse and check phone
 * numbers, digit strings, byte values and scaled decimals. All state is static and filled in by
 * the static initializers, so no instance is needed.
 */
package unnamed;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BleUtils {

    /** Every line logged, for LogActivity; the socket threads add to it while the screen reads it. */
    public static List<String> messages = new CopyOnWriteArrayList<>();

    /**
     * One generator shared by randomInt and both random-byte methods.
     */
    private static final SecureRandom secureRandom = new SecureRandom();

    // 蓝牙服务的类型
    private static HashMap<Integer, String> serviceTypeNames = new HashMap<>();

    static {
        serviceTypeNames.put(BluetoothGattService.SERVICE_TYPE_PRIMARY, "PRIMARY");
        serviceTypeNames.put(BluetoothGattService.SERVICE_TYPE_SECONDARY, "SECONDARY");
    }

    // 蓝牙特征的权限
    private static HashMap<Integer, String> charPropertyNames = new HashMap<>();

    // 蓝牙特征的属性标志
    private static HashMap<Integer, String> descriptorFlagNames = new HashMap<>();
    /**
     * Holds the same permission-to-name entries as charPropertyNames.
     */
    private static HashMap<Integer, String> extraCharPropertyNames = new HashMap<>();

    static {
        charPropertyNames.put(0, "UNKNOW");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        charPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");

        // Keys are the single-bit PROPERTY_* constants, so describeFlags can name a combined value
        // bit by bit.
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_BROADCAST, "BROADCAST");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_EXTENDED_PROPS, "EXTENDED_PROPS");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_INDICATE, "INDICATE");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_NOTIFY, "NOTIFY");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_READ, "READ");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_SIGNED_WRITE, "SIGNED_WRITE");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_WRITE, "WRITE");
        descriptorFlagNames.put(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, "WRITE_NO_RESPONSE");

        extraCharPropertyNames.put(0, "UNKNOW");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_READ, "READ");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED, "READ_ENCRYPTED");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED_MITM, "READ_ENCRYPTED_MITM");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE, "WRITE");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED, "WRITE_ENCRYPTED");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED_MITM, "WRITE_ENCRYPTED_MITM");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED, "WRITE_SIGNED");
        extraCharPropertyNames.put(BluetoothGattCharacteristic.PERMISSION_WRITE_SIGNED_MITM, "WRITE_SIGNED_MITM");
    }

    /**
     * Two uppercase hex digits per byte with no separator: {0x0A, 0xFF} becomes "0AFF", and null
     * gives an empty string. The & 0xff keeps a negative byte from printing as eight sign-extended
     * digits.
     */
    public static String bytesToHex(byte[] bs) {
        if (bs == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            sb.append(String.format("%02X", ((int) (bs[i] & 0xff))));
        }
        return sb.toString();
    }

    /**
     * Produces the same output as bytesToHex.
     */
    public static String bytesToHexString(byte[] bs) {
        if (bs == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            sb.append(String.format("%02X", ((int) (bs[i] & 0xff))));
        }
        return sb.toString();
    }

    /**
     * Each byte is followed by a space, including the last: {0x0A, 0xFF} gives "0A FF ".
     */
    public static String bytesToSpacedHex(byte[] bs) {
        if (bs == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bs.length; i++) {
            sb.append(String.format("%02X ", ((int) (bs[i] & 0xff))));
        }
        return sb.toString();
    }


    /**
     * The tag is not used; every message goes to standard output and is kept in messages.
     */
    private static void printLine(String tag, String msg) {
        System.out.println(msg);
        messages.add(msg);
    }


    /**
     * Logs mark-->time, with the date formatted as yyyy-MM-dd HH:mm:ss.
     */
    public static void logDate(String mark, Date msg) {
        String t = OleDateUtils.formatDate(msg, "yyyy-MM-dd HH:mm:ss");
        logMessage(mark + "-->" + t);
    }


    /**
     * Every logging helper here ends in this call, so every line reaches messages through
     * printLine.
     */
    public static void logMessage(String msg) {
        printLine("SmartLocK", msg);
    }


    /**
     * Bytes are rendered with bytesToSpacedHex, for example key-->0A FF .
     */
    public static void logBytes(String mark, byte[] bytes) {
        logMessage(mark + "-->" + bytesToSpacedHex(bytes));
    }


    /**
     * A format error, such as a missing argument, throws before anything is logged.
     */
    public static void logFormat(String format, Object... msg) {
        String t = String.format(format, msg);
        logMessage(t);
    }


    /**
     * Reads two hex characters per byte, in either case: "0aFF" gives {10, -1}. An odd length
     * throws StringIndexOutOfBoundsException on the last pair, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int a = 0, i = 0; i < hex.length(); i += 2, a++) {
            String s = hex.substring(i, i + 2);
            int b = Integer.parseInt(s, 16);
            bytes[a] = (byte) b;
        }

        return bytes;
    }

    /**
     * Accepts exactly 11 digits starting with 1; the length check returns early before the pattern
     * is compiled.
     */
    public static boolean isPhoneNumber(String mobile) {
        if (mobile == null)
            return false;
        if (mobile.length() != 11)
            return false;

        String pattern = "^1\\d{10}$";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(mobile);
        return m.matches();
    }


    public static String describeDescriptorFlags(int flag) {
        return describeFlags(descriptorFlagNames, flag);
    }


    /**
     * An exact match wins; otherwise each set bit is looked up and its name is appended with a
     * trailing "|". For PROPERTY_READ | PROPERTY_NOTIFY (2 | 16 = 18) no entry exists for 18, so
     * the result is "READ|NOTIFY|". A set bit without a name adds "null|", and 0 without an entry
     * gives an empty string.
     */
    private static String describeFlags(HashMap<Integer, String> cats, int flag) {
        String desc = cats.get(flag);
        if (TextUtils.isEmpty(desc)) {
            List<Integer> flags = splitFlagBits(flag);
            desc = "";
            for (int i = 0; i < flags.size(); i++) {
                desc = desc + cats.get(flags.get(i)) + "|";
            }
        }

        return desc;
    }

    /*
     * 将数据分解成二进制形式
     */
    private static List<Integer> splitFlagBits(int v) {
        // Returns single-bit masks from lowest to highest; for example, 18 gives [2, 16].
        List<Integer> bits = new ArrayList<>();
        for (int i = 0; i < 32; i++) {
            int t = 1 << i;
            if ((v & t) > 0) {
                bits.add(t);
            }
        }
        return bits;
    }


    /**
     * Tests only the final char against the range U+4E00 to U+9FA5; null or empty text returns
     * false.
     */
    public static boolean endsWithChinese(String text) {
        if (text == null || text.length() < 1) {
            return false;
        }
        String tail = text.substring(text.length() - 1, text.length());
        String pattern = "[\u4E00-\u9FA5]";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(tail);
        return m.find();
    }

    /**
     * Returns 0 to maxVal - 1; a maxVal of 0 or less makes nextInt throw IllegalArgumentException.
     */
    public static int randomInt(int maxVal) {
        return secureRandom.nextInt(maxVal);
    }


    /**
     * Each value below maxVal is cast to a byte, so values above 127 turn negative (200 becomes
     * -56), and a maxVal above 256 wraps through the low eight bits.
     */
    public static byte[] randomBytesBounded(int count, int maxVal) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < bytes.length; i++) {
            int val = randomInt(maxVal);
            bytes[i] = (byte) (val & 0xff);
        }
        return bytes;
    }


    /**
     * Draws each byte with randomInt(255), so byte values run from 0 to 254.
     */
    public static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        for (int i = 0; i < bytes.length; i++) {
            int val = randomInt(255);
            bytes[i] = (byte) (val & 0xff);
        }
        return bytes;
    }


    /**
     * Always returns 12 bytes, one decimal digit per byte from the start of the string, with
     * unused slots left at 0xFF. "138" gives 1, 3, 8 followed by nine 0xFF. Characters past the
     * twelfth are ignored, and a non-digit throws NumberFormatException.
     */
    public static byte[] parseDigitsToBytes(String digits) {
        byte[] bytes = new byte[12];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) 0xff;
        }

        int len = bytes.length;
        if (digits.length() < len) {
            len = digits.length();
        }

        int a = 0, i = 0;
        while (a < len) {
            String s = digits.substring(a, a + 1);
            i = Integer.parseInt(s);
            bytes[a] = (byte) i;
            a++;
        }

        return bytes;
    }


    /**
     * An empty array counts as all zero and returns true.
     */
    public static boolean isAllZero(byte[] bytes) {
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 0) {
                count++;
            }
        }
        return (count == bytes.length);
    }


    /**
     * True only for text that parses to 0 through 255. "256" and "-1" return false directly, while
     * non-numeric text or text outside short range prints a stack trace first.
     */
    public static boolean isByteValue(String s) {
        try {
            short v = Short.parseShort(s);
            if (v < 0 || v > 255) {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * Treats value as fixed-point with decCount decimals: 12345 with 2 gives "123.45". decCount
     * must be 0 to 7 because it indexes scales, and the decimal separator follows the default
     * locale used by String.format.
     */
    public static String formatScaled(long value, int decCount) {
        if (decCount == 0) {
            return "" + value;
        }

        int[] scales = new int[]{1, 10, 100, 1000, 10000, 100000, 1000000, 10000000};
        int scale = scales[decCount];
        double v = value;
        v = v / scale;
        String f = "." + decCount;
        f = "%" + f + "f";
        String s = String.format(f, v);
        return s;
    }


    /**
     * Returns the bytes needed to reach the next multiple of 16: 20 gives 12, 32 gives 0, and 0
     * gives 0.
     */
    public static byte calcPadding(int len) {
        int n = len % 16;
        return (byte) ((n == 0) ? 0 : (16 - n));
    }
}
