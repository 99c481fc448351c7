/*
 * Collects written bytes in an in-memory ByteArrayOutputStream, so toBytes returns everything
 * written since creation or the last reset; StreamDataWriter uses it by default.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public class ArrayByteSink implements ByteSink {
    private ByteArrayOutputStream buffer = null;

    public ArrayByteSink() {
        // initialSize is already 1024 here because field initializers run before the constructor
        // body.
        buffer = new ByteArrayOutputStream(initialSize);
    }

    private int initialSize = 1024;

    public ArrayByteSink(int initSize) {
        initialSize = initSize;
        buffer = new ByteArrayOutputStream(initialSize);
    }

    public void write(byte[] data, int count) {
        buffer.write(data, 0, count);
    }

    public byte[] toBytes() {
        return buffer.toByteArray();
    }

    public void reset() {
        buffer.reset();
    }

    public int size() {
        return buffer.size();
    }
}
