/*
 * Holds a device's 16-byte raw record, its hex form and a device type, and classifies the device
 * from the type range plus the first raw byte. Each isKind check requires isFlagOne, so with the
 * default all-zero rawData every check is false until setRawData supplies a record whose first
 * byte is 1. The ranges nest: B (10 to 23) lies inside A (6 to 23), and C and D lie inside B.
 */
package unnamed;

public abstract class BaseRecord2 extends SerializableBase {

    //设备型号
    public int deviceType = 10;
    //原始字节数组
    protected byte[] rawData = new byte[16];
    //字节数组的十六进制字符串形式
    public String deviceUuid = "";

    public byte[] getRawData() {
        return this.rawData;
    }

    /**
     * Stores the given array itself. Later changes to it alter the flag checks but not deviceUuid.
     */
    public void setRawData(byte[] value) {
        this.rawData = value;
        this.deviceUuid = BleUtils.bytesToHexString(this.rawData);
    }

    public boolean isKindA() {
        if (this.isFlagOne() && (this.deviceType >= 6 && this.deviceType <= 23)) {
            return true;
        }

        return false;
    }

    public boolean isKindB() {
        if (this.isFlagOne() && (this.deviceType >= 10 && this.deviceType <= 23)) {
            return true;
        }

        return false;
    }

    public boolean isKindC() {
        if (this.isFlagOne() && (this.deviceType == 15 || this.deviceType == 16 || this.deviceType == 20)) {
            return true;
        }

        return false;
    }

    public boolean isKindD() {
        if (this.isFlagOne() && (this.deviceType == 19 || this.deviceType == 21 || this.deviceType == 22 || this
                .deviceType == 23)) {
            return true;
        }

        return false;
    }

    public boolean isFlagOne() {
        // An empty rawData array throws ArrayIndexOutOfBoundsException here and in isFlagTwo.
        byte flag = this.rawData[0];
        return flag == (byte) 0x01;
    }

    public boolean isFlagTwo() {
        byte flag = this.rawData[0];
        return flag == (byte) 0x02;
    }
}
