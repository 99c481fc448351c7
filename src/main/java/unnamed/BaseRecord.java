/*
 * Shared header for log records. Subclasses call super.read to consume it and then read their own
 * trailing bytes, so the field order here fixes their offsets.
 */
package unnamed;

public class BaseRecord extends TimestampedRecord{
    public byte[] token=new byte[16];
    public long timestamp=0;
    public int index=0;
    public byte flagD=(byte) 0;
    public byte flagE=(byte) 0;
    public byte flagF=(byte) 0;

    @Override
    public void write(DataWriter writer) {
    }

    /**
     * timestamp and index come from readUInt and readUShort, which is why they are held in the
     * wider long and int types.
     */
    @Override
    public void read(DataReader reader) {
        this.token = reader.readBytes(16);
        this.createdAt = reader.readDateSecond();
        this.timestamp=reader.readUInt();
        this.index =reader.readUShort();
        this.flagD=reader.readByte();
        this.flagE=reader.readByte();
        this.flagF=reader.readByte();
    }

}
