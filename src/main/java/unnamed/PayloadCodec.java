/*
 * Declares a packet that exposes its raw bytes, reports its one-byte message code and fills itself
 * from a DataReader.
 */
package unnamed;

public interface PayloadCodec {
    byte[] getData();

    byte getCode();

    void readFrom(DataReader in);
}
