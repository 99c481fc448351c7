/*
 * Decodes an alarm event record: the 16-byte token and creation time, then event code, subtype, an
 * 11-byte user name, a 12-byte user code and two extra bytes.
 */
package unnamed;

public class AlarmRecord extends BaseRecord{
    public byte eventCode=0;
    public byte eventSubType=0;
    public String userName="";
    public String userCode="";
    public byte extraA=(byte)0;
    public byte extraB=(byte)0;

    public AlarmRecord(){

    }
    public AlarmRecord(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }
    /**
     * Does not call super.read, so timestamp, index and the three flags keep their defaults.
     * Subtype 11 blanks both user fields, and subtype 13 replaces the code with a fixed label.
     */
    @Override
    public void read(DataReader reader) {
        this.token = reader.readBytes(16);
        this.createdAt = reader.readDateSecond();
        this.eventCode=reader.readByte() ;
        this.eventSubType=reader.readByte() ;
        this.userName=reader.readUtf8String(11);
        this.userCode=reader.readUtf8String(12);
        this.extraA=reader.readByte();
        this.extraB=reader.readByte();
        if(eventSubType==11){
            userName="";
            userCode="";
        }else if(eventSubType==13){
            userCode="紧急开门";
        }

    }
}
