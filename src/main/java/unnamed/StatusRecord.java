/*
 * Reads the BaseRecord header and then one byte, keeping only bit 0 as statusFlag; statusCode is
 * not filled by read.
 */
package unnamed;

public class StatusRecord extends BaseRecord{
    public byte statusCode=0;
    public boolean statusFlag=false;

    public StatusRecord(){

    }
    public StatusRecord(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }


    @Override
    public void read(DataReader reader) {
        super.read(reader);

        byte val=reader.readByte() ;
        LongBitField bb=new LongBitField(val);
        boolean lockRentDirty=bb.getBit(0);
        this.statusFlag=lockRentDirty;
    }
}
