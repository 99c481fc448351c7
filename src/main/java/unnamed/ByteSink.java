/*
 * Destination for raw bytes; toBytes returns everything collected so far.
 */
package unnamed;

public interface ByteSink {
    void write(byte[] data, int count);

    byte[] toBytes();
}
