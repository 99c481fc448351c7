/*
 * Extends the stored lock profile with the app's live view of one lock: its Bluetooth handle and
 * signal strength, pairing progress, the bound user and key slots, settings and a set of auth
 * sessions. write and read append their own block after the DeviceInfo layout, so only part of
 * this state is persisted; passwords, keyC, bindingCode and userId are not. Slot numbers are
 * 1-based positions in keySlots, and 0 means no slot. nextFreeSlot, findBasicFreeSlot and
 * isValidSlot choose slots according to isKindB, rentMode and settings.rentMode.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Sorting uses rssi: compareTo orders stronger devices before weaker ones.
 */
public final class LockDevice extends DeviceInfo implements Comparable{
    public boolean connected=false;
    public BluetoothDevice device;
    public int rssi=-100;
    public boolean dirty=false;
    public byte pairState=2;
    public boolean updated=false;
    public LockSettings status;
    public String pairCode="";
    public String extraCode="";
    public String note="";
    /**
     * Set when the object is constructed; neither written nor read.
     */
    public Date createTime = Calendar.getInstance().getTime();
    public byte[] bindingCode = new byte[16];
    private byte userId=0;
    public boolean enabled=true;
    public boolean active=true;
    public boolean visible=true;
    public boolean locked=false;
    public boolean synced=false;
    //lockMode==0未初始状态
    //1-18 是普通key
    //21-40是从key
    public byte lockMode=0;

    public LockSettings settings=new LockSettings();
    public String lockPwd="";
    public String remotePwd="";
    public byte retryCount=0;
    public byte errorCode=0;
    //公钥C:aes(lockUUID,lockPwd+0000)
    public byte[] keyC=new byte[16];
    public byte[] rawData2=new byte[29];
    public UserAccountFull[] lockStates= UserAccountFull.newArray();
    /**
     * Slot n is keySlots[n-1]. nextFreeSlot indexes up to 38, so the array needs at least 39
     * entries when settings.rentMode is 3.
     */
    public CardholderRecord[] keySlots= CardholderRecord.newArray();
    public KeyStore keyStore=new KeyStore();
    public DeviceConfig session =null;
    public byte pairStep=0;
    public boolean hasAdmin=false;
    public boolean hasKey=false;
    public boolean needSync=false;

    public RoomInfo passwordStore=new RoomInfo();

    public LockAuth sessionA=null;
    public LockAuth sessionB=null;
    public LockAuth sessionC=null;
    public LockAuth sessionD=null;
    public LockAuth sessionE=null;
    public LockAuth sessionF=null;
    public LockAuth sessionG=null;
    public LockAuth sessionH=null;
    public ArrayList<String> historyNames = new ArrayList<>();
    public byte getUserId(){
        return this.userId;
    }
    /**
     * The value is stored before the range check, so an id outside 0..40 is kept and only logged.
     * An id of 0 unbinds: enabled is turned off and bindingCode is zeroed. Any other id turns
     * enabled and active on.
     */
    public void setUserId(byte val){
        this.userId=val;
        if (val<0||val>40){
            BleUtils.logMessage("严重错误，本地一键开门，用户ID="+(int)val);
        }
        if(this.userId==0){
            this.enabled=false;
            this.bindingCode=new byte[16];
        }else{
            this.enabled=true;
            this.active=true;
        }
    }
    /**
     * Prefers the session's devNo; without a session it falls back to the stored deviceTime field.
     */
    public long getDeviceNo(){
        if (session != null)
            return session.devNo;
        else
            return this.deviceTime;
    }
    /**
     * Both lockKeyA and keyC must hold a non-zero byte; if either is all zero, there is no key.
     */
    public boolean hasKey(){
        if(BleUtils.isAllZero(this.lockKeyA))
            return false;
        if(BleUtils.isAllZero(this.keyC))
            return false;
        return  true;
    }
    /**
     * Free for binding only when there is no user, the lock is not locked and hasKey is false.
     */
    public boolean isAvailable(){
        if(this.userId!=0)
            return false;
        if(this.locked)
            return false;
        if(this.hasKey())
            return false;
        return true;
    }
    /**
     * Uses lockPwd when isKindC holds and remotePwd otherwise. The result is stored in keyC, and
     * that same array is returned.
     */
    public byte[] buildKey(){
        String key=remotePwd;
        if(isKindC())
            key=this.lockPwd;
        this.keyC = this.encryptRemotePwd(key);
        return this.keyC;
    }
    /**
     * The parameter shadows the field, which lets buildKey pass lockPwd instead. The plaintext is
     * one 16-byte block, the password in 12 UTF-8 bytes plus 4 padding bytes, passed with rawData
     * to CryptoUtil.encrypt.
     */
    public byte[] encryptRemotePwd(String remotePwd) {//keyEncrypt
        DataWriter writer=new StreamDataWriter(16);
        writer.writeUtf8String(remotePwd,12);
        writer.writePadding(4);
        byte[] dd=writer.toBytes();
        byte[] result = CryptoUtil.encrypt(this.rawData, dd);
        writer.close();
        BleUtils.logMessage("远程管理密码");
        BleUtils.logBytes("LockUUID",this.rawData);
        return result;
    }
    /**
     * Returns a 1-based slot, or 0 when none is free. Outside kind B it takes the first slot with
     * userId 0. Kind B needs rentMode 3 or more, and then settings.rentMode limits the candidates:
     * 0 allows slot 21; 1 allows 21 and 31; 2 allows every fourth slot from 21 to 37; 3 allows the
     * odd slots from 21 to 39; 4 allows any slot from 21. Example: in mode 2 with slots 21 and 25
     * taken, it returns 29.
     */
    public byte nextFreeSlot(){
        CardholderRecord[] keyLib =this.keySlots;
        if(!this.isKindB()){
            for (int i = 0; i < keyLib.length; i++) {
                if (keyLib[i].userId == 0) {
                    return (byte) (i + 1);
                }
            }
            return 0;
        }
        if(this.rentMode<3)
            return 0;
        byte mode=this.settings.rentMode;
        switch(mode){
            case 0:{
                if(keyLib[20].userId==0)
                    return 21;
                return 0;
            }
            case 1:{
                if(keyLib[20].userId==0)
                    return 21;
                if(keyLib[30].userId==0)
                    return 31;
                return 0;
            }
            case 2:{
                if(keyLib[20].userId==0)
                    return 21;
                if(keyLib[24].userId==0)
                    return 25;
                if(keyLib[28].userId==0)
                    return 29;
                if(keyLib[32].userId==0)
                    return 33;
                if(keyLib[36].userId==0)
                    return 37;
                return 0;
            }
            case 3:{
                if(keyLib[20].userId==0)
                    return 21;
                if(keyLib[22].userId==0)
                    return 23;
                if(keyLib[24].userId==0)
                    return 25;
                if(keyLib[26].userId==0)
                    return 27;
                if(keyLib[28].userId==0)
                    return 29;
                if(keyLib[30].userId==0)
                    return 31;
                if(keyLib[32].userId==0)
                    return 33;
                if(keyLib[34].userId==0)
                    return 35;
                if(keyLib[36].userId==0)
                    return 37;
                if(keyLib[38].userId==0)
                    return 39;
                return 0;
            }
            case 4:{
                for (int i = 20; i < keyLib.length; i++) {
                    if (keyLib[i].userId == 0) {
                        return (byte) (i + 1);
                    }
                }
                return 0;
            }
            default:
                return 0;
        }
    }

    /**
     * Accepts only slots 21 to 40, on a kind B lock with rentMode 3 or more. slotId is a signed
     * byte, so raw values above 127 arrive negative and are rejected.
     */
    public boolean isValidSlot(byte slotId){
        if(!this.isKindB())
            return false;
        if(slotId<19)
            return false;
        if(this.rentMode<3)
            return false;
        if(slotId==0)
            return false;
        if(slotId<21||slotId>40)
            return false;
        return true;
    }
    /**
     * Kind B locks only offer slots 19 and 20, just below the range isValidSlot accepts; other
     * locks take the first empty slot.
     */
    public byte findBasicFreeSlot(){
        CardholderRecord[] keyLib = this.keySlots;
        if(!this.isKindB()){
            for (int i = 0; i < keyLib.length; i++) {
                if (keyLib[i].userId == 0) {
                    return (byte) (i + 1);
                }
            }
            return 0;
        }
        if (keyLib[18].userId == 0)
            return 19;
        if (keyLib[19].userId == 0)
            return 20;

        return 0;
    }

    /**
     * Starts at index 18 (slot 19) and returns the first slot whose phone equals name exactly, or
     * null if none does.
     */
    public CardholderRecord findSlotByName(String name){
        for(int i=18;i<this.keySlots.length;i++){
            CardholderRecord account = this.keySlots[i];
            if(account.phone.equals(name))
                return account;
        }
        return null;
    }
    /**
     * The alias wins when it is non-empty; otherwise name is used, or an empty string. A leading
     * ATF is dropped only when more characters follow: ATF1234 gives 1234, while ATF stays as is.
     */
    public String getDisplayName() {
        String name="";
        if(this.name!=null)
            name=this.name;
        if(this.alias!=null&&!this.alias.isEmpty())
            name=alias;

        if(name.length()>3&&name.startsWith("ATF"))
            name=name.substring(3);
        return name;
    }

    public boolean isActiveSlot() {
        return this.isValidSlot(this.lockMode);
    }

    /**
     * Drops every session except sessionA, which is kept only while its createTime is less than 3
     * minutes (180000 ms) old.
     */
    public void clearSessions(){
        sessionB=null;
        sessionH=null;
        sessionG=null;
        sessionD=null;
        sessionC=null;
        sessionE=null;
        sessionF=null;
        if(sessionA!=null&&System.currentTimeMillis() -sessionA.createTime.getTime()>3*60*1000)
            sessionA=null;
    }
    public boolean isUserRange(){
        return this.lockMode>0 && this.lockMode<19;
    }
    /** 从key（lockMode 21-40） */
    public boolean isSpecialMode(){
        return this.lockMode>=21 && this.lockMode<=40;
    }

    /**
     * After the parent layout come 16 padding bytes and a zero byte. Next is a flag byte holding
     * enabled, active, visible, locked and synced in bits 0 to 4. Then follow the settings block,
     * 24 padding bytes, lockMode, pairStep, retryCount, errorCode, pairState and rawData2. read
     * consumes the same sequence, so any change must be made in both.
     */
    @Override
    public void write(DataWriter writer) {
        super.write(writer);
        writer.writePadding(16);
        writer.writeByte((byte)0);

        LongBitField bf=new LongBitField();
        bf.setBit(0, this.enabled);
        bf.setBit(1, this.active);
        bf.setBit(2, this.visible);
        bf.setBit(3, this.locked);
        bf.setBit(4,this.synced);
        writer.writeByte(bf.toByteValue());

        settings.write(writer);
        writer.writePadding(12);
        writer.writePadding(12);
        writer.writeByte(this.lockMode);
        writer.writeByte(this.pairStep);
        writer.writeByte(this.retryCount);
        writer.writeByte(this.errorCode);
        writer.writeByte(this.pairState);
        writer.writeBytes(this.rawData2);
    }

    /**
     * The padding regions are read and discarded to keep later offsets aligned. rawData2 is read
     * as 29 bytes, so it must stay that length for write.
     */
    @Override
    public void read(DataReader reader) {
        super.read(reader);
        reader.readBytes(16);
        reader.readByte();
        LongBitField bf=new LongBitField(reader.readByte());
        this.enabled=bf.getBit(0);
        this.active=bf.getBit(1);
        this.visible=bf.getBit(2);
        this.locked=bf.getBit(3);
        this.synced=bf.getBit(4);

        this.settings.read(reader);
        reader.readUtf8String(12);
        reader.readUtf8String(12);
        this.lockMode=reader.readByte();
        this.pairStep=reader.readByte();
        this.retryCount=reader.readByte();
        this.errorCode=reader.readByte();
        this.pairState=reader.readByte();
        this.rawData2=reader.readBytes(29);
    }

    /**
     * Casts the argument, so comparing with anything other than a LockDevice throws
     * ClassCastException. The arguments are swapped to sort in descending order, so rssi -40 sorts
     * before -70.
     */
    @Override
    public int compareTo(Object o) {
        LockDevice o1 = (LockDevice) o;
        return Integer.compare(o1.rssi, rssi);
    }
    public boolean isStateFour(){
        if(this.pairState==4)
            return true;
        return false;
    }
    public boolean isStateFive(){
        return  this.pairState==5;
    }
    public boolean isStateFourOrFive(){
        return this.pairState==4||this.pairState==5;
    }
    public boolean isStateThree(){
        return this.pairState==3;
    }
    /**
     * lockMode==0 is the uninitialised state.
     */
    public boolean isLockReady(){
        return this.lockMode!=0;
    }
    /**
     * rentMode 3 and up are the rental modes of rentModeNames; 0..2 are own use, office and storage.
     */
    public boolean isRentMode(){
        return this.rentMode>=3;
    }
    /**
     * rentMode 3 is 酒店公寓 in rentModeNames.
     */
    public boolean isHotelLock(){
        return this.rentMode==3;
    }
    /**
     * 临时密码开启时为当天一次有效的密码, otherwise the 5-minute code that needs a request code.
     */
    public boolean isSingleUse(){
        return this.settings.tempPasswordState==1;
    }
    /**
     * The lock is registered on the server once it has a device number.
     */
    public boolean isServerBound(){
        return this.getDeviceNo()>0;
    }
    public boolean isSessionValid(){
        return this.sessionB!=null&&this.sessionB.valid;
    }
    /**
     * lockPwd as one 16-byte block: 12 UTF-8 bytes plus 4 padding bytes.
     */
    public byte[] getLockPwdBytes(){
        DataWriter writer=new StreamDataWriter(16);
        writer.writeUtf8String(this.lockPwd,12);
        writer.writePadding(4);
        byte[] result=writer.toBytes();
        writer.close();
        return result;
    }
    /**
     * Ignores a null device or one missing a name or address, so device, name and macAddress are
     * only replaced together.
     */
    public void setDevice(BluetoothDevice device) {
        if(device==null||device.getName()==null||device.getAddress()==null)
            return;
        this.device=device;
        this.name=device.getName();

        this.macAddress=device.getAddress();
    }

    @Override
    public String toString() {
       StringBuffer sb=new StringBuffer();
       sb.append(super.toString());
        sb.append("userId:"+this.getUserId()+"\n");
        sb.append("BindingCodeAES:"+ BleUtils.bytesToSpacedHex(this.bindingCode)+"\n");
        sb.append("remoteManagementPwd:"+this.remotePwd+"\n");
        sb.append("adminMode:"+this.settings.rentMode+"\n");
        sb.append("delayDays:"+this.settings.bufferDays+"\n");
        sb.append("KeyC:"+ BleUtils.bytesToSpacedHex(this.keyC)+"\n");
        sb.append("lockPwd:"+this.lockPwd+"\n");
        sb.append("RSSI："+this.rssi+"\n");
        sb.append("deviceNo:"+ this.getDeviceNo()+"\n");
        return sb.toString();
    }
    public  boolean linked=false;
    public  boolean paired=false;
    public byte flagS=0;
    public byte flagT=0;
}
