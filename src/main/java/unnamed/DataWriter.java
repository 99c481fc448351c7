/*
 * Writes typed fields, fixed-width strings, padding and packed dates, then hands back the
 * collected bytes through toBytes. Most write methods pair with a DataReader method of the same
 * layout, so a BinarySerializable's write and read must call them in the same order.
 */
package unnamed;

import java.nio.ByteOrder;
import java.util.Date;

public interface DataWriter {
    void close();

    void setByteOrder(ByteOrder order);

    void writeTimestamp(Date time);

    void setCharset(String charset);

    void writeString(String val, int n);

    void writeBoolean(boolean val);

    void writeByte(byte b);

    void writeBytes(byte[] arr);

    void writeBytesN(byte[] arr, int n);

    void writeDouble(double value);

    void writeUShort(int val);

    void writeUInt(long val);

    void writeDateMinute(Date date);

    void writeUtf8String(String val, int n);

    void writeRawByte(byte byteValue);

    void writeInt(int val);

    void writeInt64(long longValue);

    byte[] toBytes();

    void writeDateOnly(Date currentDate);

    void writeGb2312String(String s, int n);

    void writePadding(int i);

    void writeLong(long l);

    void writeNow();
}
