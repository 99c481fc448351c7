/*
 * Extends the BaseRecord header with a code byte and a flag byte. Bits 6 and 0 of the flag byte,
 * as LongBitField indexes them, become flagH and flagI, and the other bits are dropped.
 */
package unnamed;

public class FlaggedRecord extends BaseRecord{
    public byte code=0;
    public boolean flagH=false;
    public boolean flagI=false;

    public FlaggedRecord(){

    }
    public FlaggedRecord(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }
    @Override
    public void read(DataReader reader) {
        super.read(reader);
        this.code=reader.readByte();
        byte flg=reader.readByte();
        LongBitField bb=new LongBitField(flg);
        this.flagH=bb.getBit(6);
        this.flagI=bb.getBit(0);
    }
}
