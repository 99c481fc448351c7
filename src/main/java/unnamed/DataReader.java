/*
 * Reads typed fields, fixed-length strings and packed dates from a byte source, with a
 * configurable byte order for integers and a default charset for strings. StreamDataReader
 * implements it, mirroring DataWriter's layouts.
 */
package unnamed;

import java.nio.ByteOrder;
import java.util.Date;

public interface DataReader {
    int readInto(byte[] arr);

    int readIntoN(byte[] arr, int n);

    void close();

    void setByteOrder(ByteOrder order);

    void setCharset(String charset);

    byte[] readBytes(int n);

    byte readByte();

    String readStringInCharset(int n);

    byte readSignedByte();

    String readUtf8String(int n);

    int readUShort();

    String readGb2312String(int n);

    long readUInt();

    int readInt32();

    long readInt64();

    long readLong();

    boolean readBoolean();

    double readDouble();

    String getCharset();

    Date readTimestamp();

    Date readDateMinute();

    Date readDateSecond();

    Date readDateOnly();
}
