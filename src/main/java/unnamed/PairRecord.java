/*
 * Adds a pairing type byte and a status byte after the BaseRecord header, read in that order.
 */
package unnamed;

public class PairRecord extends BaseRecord{
    public byte pairType=0;
    public byte pairStatus=0;

    public PairRecord(){

    }
    public PairRecord(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }
    @Override
    public void read(DataReader reader) {
        super.read(reader);
        this.pairType=reader.readByte();
        this.pairStatus=reader.readByte();
    }
}
