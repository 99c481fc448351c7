/*
 * Adapts an InputStream to ByteSource, repeating reads until the requested count arrives or the
 * stream yields nothing more.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public class StreamByteSource implements ByteSource {
    public StreamByteSource(InputStream ins) {
        this.stream = ins;
    }

    private InputStream stream;

    /**
     * Stops when stream.read returns 0 or -1, so a count below size means the stream ran out; an
     * IOException is rethrown unchecked.
     */
    public int read(byte[] buf, int size) {
        int count = 0;
        while (count < size) {
            try {
                int sz = stream.read(buf, 0 + count, size - count);
                if(sz > 0){
                    count += sz;
                    continue;
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            break;
        }
        return count;
    }

    /**
     * A second call does nothing, because the stream is closed once and then dropped.
     */
    public void close() {
        synchronized (this) {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
