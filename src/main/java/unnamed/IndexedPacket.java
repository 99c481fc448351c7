/*
 * Reads one index byte ahead of the fields EventRecord reads; target is never set here, and
 * writing does nothing.
 */
package unnamed;

public class IndexedPacket extends EventRecord {
    public byte index2;
    public UserAccountFull target;

    @Override
    public void read(DataReader reader) {
        this.index2 = reader.readByte();
        super.read(reader);
    }

    @Override
    public void write(DataWriter writer) {
        // not implemented
    }
}
