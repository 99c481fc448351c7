/*
 * Decodes fields from a ByteSource, or from a byte array wrapped in ArrayByteSource, in the order
 * StreamDataWriter encoded them. Integers use the configurable byte order and doubles are always
 * little-endian. Strings have a fixed width, and packed dates store the year as an offset from
 * 2000.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class StreamDataReader implements DataReader {
    private ByteSource source = null;
    private boolean eof = false;

    public StreamDataReader(ByteSource source) {
        this.source = source;
    }

    public StreamDataReader(byte[] data) {
        this.source = new ArrayByteSource(data);
    }

    private ByteOrder byteOrder = ByteOrders.BYTE_ORDER;

    public void setByteOrder(ByteOrder order) {
        this.byteOrder = order;
    }

    /**
     * Closes the source, and with StreamByteSource the stream too; the reader cannot be used
     * afterwards.
     */
    public void close() {
        this.source.close();
        this.source = null;
    }

    public int readInto(byte[] arr) {
        return readIntoN(arr, arr.length);
    }

    public int readIntoN(byte[] arr, int n) {
        int count = source.read(arr, n);
        if (count <= 0) {
            eof = true;
        }
        return count;
    }

    public byte[] readBytes(int n) {
        byte[] arr = new byte[n];
        readIntoN(arr, arr.length);
        return arr;
    }

    /**
     * A short read yields 0, not a partial value. Big-endian applies only when n is 2, 4 or 8.
     * Example: bytes 12 34 with n=2 give 0x1234 big-endian and 0x3412 little-endian. There is no
     * sign extension; readInt32 gets its sign from the int cast.
     */
    private long readIntegerN(int n) {
        byte[] arr = new byte[n];
        int count = readIntoN(arr, n);

        long val = 0;
        if (count == n) {
            if (byteOrder == ByteOrder.BIG_ENDIAN && (n == 2 || n == 4 || n == 8)) {
                for (int i = n - 1; i >= 0; i--) {
                    val |= (long) (arr[i] & 0xFF) << ((n - i - 1) * 8);
                }
            } else {
                for (int i = 0; i < n; i++) {
                    val |= (long) (arr[i] & 0xFF) << (i * 8);
                }
            }
        }

        return val;
    }

    /**
     * readByte and readSignedByte are identical; stored values above 127 come back negative.
     */
    public byte readByte() {
        return (byte) readIntegerN(1);
    }

    public byte readSignedByte() {
        return (byte) readIntegerN(1);
    }

    public int readUShort() {
        return (int) (readIntegerN(2) & 0xFFFFL);
    }

    public long readUInt() {
        return readIntegerN(4) & 0xFFFFFFFFL;
    }

    @Override
    public int readInt32() {
        return (int) readIntegerN(4);
    }

    @Override
    public long readInt64() {
        return readIntegerN(8);
    }

    public long readLong() {
        return readIntegerN(8);
    }

    /**
     * Only 1 is true; 0, 2 or 0xFF are all false.
     */
    public boolean readBoolean() {
        return readByte() == 1;
    }

    /**
     * Little-endian regardless of setByteOrder, matching writeDouble.
     */
    @Override
    public double readDouble() {
        ByteBuffer bb = ByteBuffer.wrap(readBytes(8));
        bb.order(ByteOrder.LITTLE_ENDIAN);
        return bb.getDouble();
    }

    private String charset = "UTF-8";

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Decodes the n bytes plus four trailing zeros. The resulting NULs, and any inside the field,
     * are removed and whitespace is trimmed, so 61 62 00 00 with n=4 gives "ab". An unknown
     * charset returns the empty string after consuming the n bytes.
     */
    public String readStringWith(int n, String charset) {
        byte[] bytes = new byte[n + 4];
        readIntoN(bytes, n);
        bytes[n] = 0;
        String s = "";
        try {
            s = new String(bytes, charset);
            s = s.replaceAll("\0", "");
            s = s.trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    public String readStringInCharset(int n) {
        return readStringWith(n, getCharset());
    }

    public String readUtf8String(int n) {
        return readStringWith(n, "utf-8");
    }

    public String readGb2312String(int n) {
        return readStringWith(n, "gb2312");
    }

    /**
     * An 8-byte double converted by OleDateUtils.fromOleDate.
     */
    @Override
    public Date readTimestamp() {
        double day = readDouble();
        return OleDateUtils.fromOleDate(day);
    }

    /**
     * Bytes are year offset, 1-based month, day, hour and minute. Every field is set, so nothing
     * of the current time from Calendar.getInstance survives. Bytes are signed, so a value above
     * 127 turns negative.
     */
    @Override
    public Date readDateMinute() {
        byte[] buff = this.readBytes(5);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, (buff[0] + 2000));
        cal.set(Calendar.MONTH, buff[1] - 1);
        cal.set(Calendar.DAY_OF_MONTH, buff[2]);
        cal.set(Calendar.HOUR_OF_DAY, buff[3]);
        cal.set(Calendar.MINUTE, buff[4]);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * readDateMinute's layout plus a seconds byte.
     */
    @Override
    public Date readDateSecond() {
        byte[] buff = this.readBytes(6);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, (buff[0] + 2000));
        cal.set(Calendar.MONTH, buff[1] - 1);
        cal.set(Calendar.DAY_OF_MONTH, buff[2]);
        cal.set(Calendar.HOUR_OF_DAY, buff[3]);
        cal.set(Calendar.MINUTE, buff[4]);
        cal.set(Calendar.SECOND, buff[5]);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Year offset, month and day, at midnight.
     */
    @Override
    public Date readDateOnly() {
        byte[] dateBytes = this.readBytes(3);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, (dateBytes[0] + 2000));
        cal.set(Calendar.MONTH, dateBytes[1] - 1);
        cal.set(Calendar.DAY_OF_MONTH, dateBytes[2]);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

}
