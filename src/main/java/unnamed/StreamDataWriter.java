/*
 * Encodes fields into a ByteSink, by default an in-memory ArrayByteSink, for StreamDataReader to
 * decode in the same order. Integers follow the configurable byte order and doubles are always
 * little-endian. Strings have a fixed width, and dates store the year as an offset from 2000. Call
 * toBytes before close, since close drops the sink.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Date;

public class StreamDataWriter implements DataWriter {
    private ByteSink sink = null;

    public StreamDataWriter() {
        this.sink = new ArrayByteSink();
    }

    public StreamDataWriter(int initialSize) {
        this.sink = new ArrayByteSink(initialSize);
    }

    public StreamDataWriter(ByteSink sink) {
        this.sink = sink;
    }

    private ByteOrder byteOrder = ByteOrders.BYTE_ORDER;

    public void setByteOrder(ByteOrder order) {
        this.byteOrder = order;
    }

    public void close() {
        this.sink = null;
    }

    /**
     * Writes exactly n bytes, padding with zeros past the end of arr; an n below arr.length makes
     * arraycopy throw.
     */
    public void writeBytesN(byte[] arr, int n) {
        byte[] data = new byte[n];
        System.arraycopy(arr, 0, data, 0, arr.length);
        sink.write(data, data.length);
    }

    public void writeBytes(byte[] arr) {
        writeBytesN(arr, arr.length);
    }

    /**
     * Writes the low n bytes of val, big-endian only when n is 2, 4 or 8. Example: 0x1234 with n=2
     * gives 12 34 big-endian and 34 12 little-endian. Higher bits are dropped, so
     * writeUShort(70000) stores 4464.
     */
    private void writeIntegerN(long val, int n) {
        byte[] bytes = new byte[n];
        if (byteOrder == ByteOrder.BIG_ENDIAN && (n == 2 || n == 4 || n == 8)) {
            for (int i = n - 1; i >= 0; i--) {
                bytes[i] = (byte) (((val >> ((n - i - 1) * 8)) & 0xFFL) & 0xFF);
            }
        } else {
            for (int i = 0; i < n; i++) {
                bytes[i] = (byte) (((val >> (i * 8)) & 0xFFL) & 0xFF);
            }
        }
        sink.write(bytes, n);
    }

    /**
     * Identical to writeRawByte.
     */
    public void writeByte(byte val) {
        writeIntegerN(val, 1);
    }

    public void writeRawByte(byte val) {
        writeIntegerN(val, 1);
    }

    public void writeUShort(int val) {
        writeIntegerN(val, 2);
    }

    public void writeUInt(long val) {
        writeIntegerN(val, 4);
    }

    public void writeInt(int val){
        writeIntegerN(val, 4);
    }

    public void writeInt64(long val) {
        writeIntegerN(val, 8);
    }

    public void writeLong(long val) {
        writeIntegerN(val, 8);
    }

    public void writeBoolean(boolean val) {
        if (val) writeByte((byte) 1);
        else writeByte((byte) 0);
    }

    private String charset = "UTF-8";

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    /**
     * Always writes exactly n bytes: a longer encoding is cut, possibly mid-character, and a
     * shorter one is zero-padded, so "abc" with n=5 gives 61 62 63 00 00. null writes n zeros. An
     * n below 1, or an unsupported charset, writes nothing and shifts every later field.
     */
    public void writeStringInCharset(String val, int n, String charset) {
        try {
            if (val == null) val = "";
            if (n < 1) return;

            byte[] arr = val.getBytes(charset);
            byte[] data = new byte[(n < arr.length) ? arr.length : n];
            System.arraycopy(arr, 0, data, 0, arr.length);

            sink.write(data, n);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void writeString(String val, int n) {
        writeStringInCharset(val, n, getCharset());
    }

    public void writeUtf8String(String val, int n) {
        writeStringInCharset(val, n, "utf-8");
    }

    public void writeGb2312String(String val, int n) {
        writeStringInCharset(val, n, "gb2312");
    }

    /**
     * Little-endian regardless of setByteOrder, matching readDouble.
     */
    @Override
    public void writeDouble(double value) {
        byte[] bytes = new byte[8];
        ByteBuffer buf = ByteBuffer.wrap(bytes);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putDouble(value);
        writeBytes(bytes);
    }

    @Override
    public void writeTimestamp(Date time) {
        double day = OleDateUtils.toOleDate(time);
        writeDouble(day);
    }

    @Override
    public byte[] toBytes() {
        return sink.toBytes();
    }

    /**
     * Writes zero bytes; a non-positive length writes nothing.
     */
    @Override
    public void writePadding(int length) {
        if(length > 0) {
            byte[] filling = new byte[length];
            writeBytes(filling);
        }
    }

    /**
     * Mirrors readDateMinute; each value is masked to one byte, so year offsets outside 0 to 255
     * wrap.
     */
    @Override
    public void writeDateMinute(Date date) {
        byte[] dateBytes = new byte[5];

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        dateBytes[0] = (byte) ((cal.get(Calendar.YEAR) - 2000) & 0xFF);
        dateBytes[1] = (byte) ((cal.get(Calendar.MONTH) + 1) & 0xFF);
        dateBytes[2] = (byte) ((cal.get(Calendar.DAY_OF_MONTH)) & 0xFF);
        dateBytes[3] = (byte) ((cal.get(Calendar.HOUR_OF_DAY)) & 0xFF);
        dateBytes[4] = (byte) ((cal.get(Calendar.MINUTE)) & 0xFF);

        writeBytes(dateBytes);
    }

    /**
     * Year offset, 1-based month and day.
     */
    @Override
    public void writeDateOnly(Date now) {
        byte[] dateBytes = new byte[3];

        Calendar cal = Calendar.getInstance();
        cal.setTime(now);

        dateBytes[0] = (byte) ((cal.get(Calendar.YEAR) - 2000) & 0xFF);
        dateBytes[1] = (byte) ((cal.get(Calendar.MONTH) + 1) & 0xFF);
        dateBytes[2] = (byte) ((cal.get(Calendar.DAY_OF_MONTH)) & 0xFF);

        writeBytes(dateBytes);
    }

    /**
     * Writes the bytes OleDateUtils.toTimeBytes produces for the current time.
     */
    public void writeNow(){
        writeBytes(OleDateUtils.toTimeBytes(new Date()));
    }

}
