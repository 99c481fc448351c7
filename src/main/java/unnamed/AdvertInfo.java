/*
 * Decodes a lock's Bluetooth advertisement bytes into public fields and formats them for logs. The
 * byte[] constructor reads a 12-byte layout through read. parse takes a longer frame with a 5-byte
 * header and also fills gatewayPair and lockName. Neither path sets rssi, and write emits nothing,
 * so the type only decodes.
 */
package unnamed;

public class AdvertInfo extends SerializableBase {
    public byte platformNo=0;//平台号
    public int lockModel=10;//门锁机型
    /**
     * (byte)0x80 is -128, so the cast lets this field be compared directly with the signed bytes
     * readByte returns.
     */
    public byte manufacturer=(byte)0x80;//厂家
    public byte deviceType=1;//设备类型
    public byte[] macBytes =new byte[6];//mac地址
    public byte reserved=0;//预留
    public byte eventType=2;//事件类型
    public String lockName="";//门锁名称
    public int rssi=-100;//信号强度
    //NB网关配对状态
    public byte gatewayPair=0;
    public AdvertInfo(){
    }
    public AdvertInfo(byte[] rawAdvData){
        DataReader reader = new StreamDataReader(rawAdvData);
        this.read(reader);
        reader.close();
    }

    @Override
    public void write(DataWriter writer) {
    }

    /**
     * Reads 1+1+1+1+6+1+1 = 12 bytes in field order; lockModel takes a single byte, widened to int
     * with its sign.
     */
    @Override
    public void read(DataReader reader) {
        this.platformNo=reader.readByte();
        this.lockModel =reader.readByte();
        this.manufacturer=reader.readByte();
        this.deviceType=reader.readByte();
        this.macBytes =reader.readBytes(6);
        this.reserved=reader.readByte();
        this.eventType=reader.readByte();
    }

    /**
     * A frame shorter than 31 bytes is ignored and every field is left as it was. The 31 is the
     * 5-byte header, 4 single bytes, the 6-byte MAC, 1 skipped byte, gatewayPair, 2 skipped bytes
     * and the 12-byte name. The offset comments count from after the header, and reserved and
     * eventType are not touched here.
     */
    public void parse(byte[] body){
        if (body.length < 31) {
            return;
        }
        DataReader reader = new StreamDataReader(body);
        reader.readBytes(5);//skip header


        this.platformNo=reader.readByte();//0
        this.lockModel =reader.readByte();//1
        this.manufacturer=reader.readByte();//2
        this.deviceType=reader.readByte();//3
        this.macBytes=reader.readBytes(6);//4-9
        reader.readByte();//10
        this.gatewayPair=reader.readByte();//11
        reader.readUShort();//12-13
        lockName=reader.readUtf8String(12);//14-25
        reader.close();
    }
    /**
     * True only for manufacturer 0x80, device type 2, platform 0x01 and model 3; isModel6 repeats
     * the checks for model 6. The defaults (type 1, model 10) match neither.
     */
    public boolean isModel3(){
        if(this.manufacturer!=(byte)0x80)
            return false;
        if(this.deviceType!=2)
            return false;
        if(this.platformNo!=(byte)0x01)
            return false;

        if(this.lockModel!=3)
            return false;
        return true;
    }
    public boolean isModel6(){
        if(this.manufacturer!=(byte)0x80)
            return false;
        if(this.deviceType!=2)
            return false;
        if(this.platformNo!=(byte)0x01)
            return false;

        if(this.lockModel!=6)
            return false;
        return true;
    }
    @Override
    public String toString() {
        TextBuilder sb=new TextBuilder();
        sb.appendFormat("蓝牙平台号：0x%02X\n",this.platformNo);
        sb.appendFormat("门锁机型：0x%02X\n",this.lockModel);
        sb.appendFormat("厂家：0x%02X\n",this.manufacturer);
        sb.appendFormat("设备类型：0x%02X\n",this.deviceType);
        sb.appendFormat("mac地址：%s\n", BleUtils.bytesToSpacedHex(this.macBytes));
        sb.appendFormat("预留：0x%02X\n",this.reserved);
        sb.appendFormat("事件类型：0x%02X\n",this.eventType);
        sb.append("门锁名称："+this.lockName+"\n");
        sb.append("NB_Gateway_Pair："+this.gatewayPair+"\n");
        return  sb.toString();
    }
}
