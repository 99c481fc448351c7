/*
 * Supplier of raw bytes; read returns how many bytes it placed into buf.
 */
package unnamed;

public interface ByteSource {
    int read(byte[] buf, int size);
    void close();
}
