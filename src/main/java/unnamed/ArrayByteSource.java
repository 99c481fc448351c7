/*
 * Serves a byte array in chunks by advancing p; read always fills buf from index 0 and returns 0
 * once the array is used up.
 */
package unnamed;

public class ArrayByteSource implements ByteSource {
    private byte[] data;

    public ArrayByteSource(byte[] data) {
        this.data = data;
    }

    private int p = 0;

    public int read(byte[] buf, int size) {
        int left = data.length - p;
        if (left > 0) {
            if (left < size) size = left;
            System.arraycopy(data, p, buf, 0, size);
            p += size;
            return size;
        }
        return 0;
    }

    public void close() {
        data = null;
    }

}
