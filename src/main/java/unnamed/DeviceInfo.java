/*
 * Holds a lock's stored profile and converts it to and from a fixed-width byte layout. read takes
 * fields in exactly the order toBytes2 writes them, so the two must change together. toShortBytes
 * and setAlias handle a separate 128-byte record that carries only the alias and rent mode.
 * getRentType maps rentMode onto a smaller code set, and setMacAddress turns raw address bytes
 * into text.
 */
package unnamed;

public class DeviceInfo extends BaseRecord2 {
    public String macAddress="";//0----35
    public String name="";//36----65
    public String alias="" ;//66----95
    public byte[] btMac=new byte[6] ;

    public byte[] lockKeyA=new byte[16] ;
    public byte[] tmpPwdMac=new byte[12] ;
    public byte[] lockKeyD=new byte[16] ;
    public long deviceTime=0;
    public byte rentMode=3;//分享模式
    /**
     * Labels for rentMode values 0 to 10, indexed by the mode.
     */
    private String[] rentModeNames ={"自住","办公","仓库、机房、设备等",  "酒店公寓",  "短租",
            "整租（最多4人）",  "整租（最多10人）",  "整租（最多20人）",
            "分租（每户最多4人）",  "分租（每户最多2人","分租（每户最多1人）"};
    public byte[] reserved=new byte[7] ;
    public boolean isSupported(){
        return true;
    }

    public DeviceInfo(){

    }
    public DeviceInfo(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }


    @Override
    public void write(DataWriter writer) {
        byte[] bm=this.toBytes2();
        writer.writeBytes(bm);
    }

    /**
     * The field widths are: text fields of 36, 30 and 30 bytes, device type 2, btMac 6, then 16
     * bytes handed to setRawData, keys of 16, 12 and 16 bytes, deviceTime, rentMode 1 and 7
     * reserved bytes. toBytes2 writes rawData back at the same place.
     */
    @Override
    public void read(DataReader reader) {
        this.macAddress=reader.readUtf8String(36);
        this.name=reader.readUtf8String(30);
        this.alias =reader.readUtf8String(30);
        this.deviceType =reader.readUShort();
        this.btMac =reader.readBytes(6) ;
        byte[] dd=reader.readBytes(16);
        this.setRawData(dd) ;
        this.lockKeyA =reader.readBytes(16);
        this.tmpPwdMac =reader.readBytes(12);
        this.lockKeyD =reader.readBytes(16);
        this.deviceTime=reader.readUInt();
        this.rentMode =reader.readByte();
        this.reserved =reader.readBytes(7);
    }

    /**
     * Byte arrays are written at their current length, so a resized key or reserved array would
     * shift every later field on the next read.
     */
    public byte[] toBytes2() {
        DataWriter writer=new StreamDataWriter();
        writer.writeUtf8String(this.macAddress,36);
        writer.writeUtf8String(this.name,30);
        writer.writeUtf8String(this.alias,30);
        writer.writeUShort(this.deviceType);
        writer.writeBytes(this.btMac);
        writer.writeBytes(this.rawData);
        writer.writeBytes(this.lockKeyA);
        writer.writeBytes(this.tmpPwdMac);
        writer.writeBytes(this.lockKeyD);
        writer.writeUInt(this.deviceTime);
        writer.writeByte(this.rentMode);
        writer.writeBytes(this.reserved);
        byte[] data=writer.toBytes();
        writer.close();
        return  data;
    }
    /**
     * Produces exactly 128 bytes, which setAlias reads back.
     */
    public byte[] toShortBytes(){
        DataWriter writer=new StreamDataWriter();
        //30+1+97=128
        writer.writeUtf8String(this.alias,30);
        writer.writeByte(this.rentMode);
        writer.writePadding(97);
        byte[] data=writer.toBytes();
        writer.close();
        return  data;
    }

    /**
     * Ignores input of any length other than 128. The padding after rentMode is not read.
     */
    public void setAlias(byte[]bsShort){
        if(bsShort.length!=128)
            return;
        //30+1+97=128
        DataReader reader = new StreamDataReader(bsShort);
        this.alias =reader.readUtf8String(30);
        this.rentMode=reader.readByte();
        reader.close();
    }

    /**
     * Maps 7 to 0, 6 to 1, 5 or 8 to 2, and 9 to 3. Mode 10 and any other value, including the
     * default 3, map to 4.
     */
    public byte getRentType(){
        byte v=2;
        switch (this.rentMode){
            case 7:
                v=0;
                break;
            case 6:
                v=1;
                break;
            case 9:
                v=3;
                break;
            case 5:
            case 8:
                v=2;
                break;
            case 10:
                v=4;
                break;
            default:
                v=4;
                break;
        }
        return v;
    }

    /**
     * Reverses a copy so the caller's array is not passed to ByteUtils.reverse. Each byte is then
     * joined as two uppercase hex digits separated by colons; six bytes give 17 characters, within
     * the buffer's 20.
     */
    public void setMacAddress(byte[]bytes){
        byte[] value=new byte[bytes.length];
        System.arraycopy(bytes,0,value,0,bytes.length);
        ByteUtils.reverse(value);
        StringBuffer sb=new StringBuffer(20);
        for(int i=0;i<value.length;i++){
            sb.append(String.format("%02X",value[i]));
            if(i<value.length-1)
                sb.append(":");
        }
        this.macAddress=sb.toString();
        BleUtils.logMessage("蓝牙地址-->"+this.macAddress);
    }


    @Override
    public String toString() {
        StringBuffer sb=new StringBuffer();
        sb.append("BluetoothDevice:"+this.macAddress+"\n");
        sb.append("name:"+this.name+"\n");
        sb.append("alias:"+this.alias+"\n");
        sb.append("lockType:"+String.format("0x%04X", this.deviceType)+"\n");
        sb.append("TmpPwdMac:"+ BleUtils.bytesToSpacedHex(this.tmpPwdMac)+"\n");
        sb.append("BTMac:"+BleUtils.bytesToSpacedHex(this.btMac)+"\n");
        sb.append("lockUUID:"+BleUtils.bytesToSpacedHex(this.rawData)+"\n");
        sb.append("lockKeyA:"+BleUtils.bytesToSpacedHex(this.lockKeyA)+"\n");
        sb.append("lockKeyD:"+BleUtils.bytesToSpacedHex(this.lockKeyD)+"\n");
        sb.append("rentMode:"+this.rentMode+"\n");
        return  sb.toString();
    }
}
