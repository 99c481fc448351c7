/*
 * Holds a lock's 16-byte settings record plus values derived from it. read parses the bytes in a
 * fixed order, coerces out-of-range codes to 0 and builds version names; write emits the same
 * order and ends with two 0xFF bytes. applyUserRange derives the managed user ID range from an
 * operation type, the machine type in the record and capByMode, which depends on rentMode.
 * isSimpleLock uses lockInfo, which read does not fill; it must be assigned from a model table,
 * otherwise the default LockTypeInfo reports no fingerprint and every lock counts as simple.
 */
package unnamed;

public class LockSettings extends SerializableBase {
    /** 智能反锁 */
    public byte antiLock;
    /** 密码盘开启设置 */
    public byte keypadEnabled;
    /** 指纹SENSOR类型 */
    public byte fingerprintSensorType;
    /** 双重验证码 */
    public byte doubleVerifyCode;
    /** 网关类型 */
    public byte gatewayType;
    /** 低电量远程推送 */
    public byte lowBatteryPush;
    /** 常开模式 */
    public byte normalOpenMode;
    /** 临时密码开启状态 */
    public byte tempPasswordState;

    public byte versionIndex = 1;
    public byte bluetoothVersion = 10; // 门锁蓝牙版本
    public byte outerFirmwareVersion = 1; // 门外软件版本号
    /**
     * The default 255 is written as byte 0xFF. read stores the signed byte, so 0xFF comes back as
     * -1 and any value above 127 becomes negative.
     */
    public int machineType = 255;     // 机型
    /**
     * Not part of the byte record; read and write leave it untouched.
     */
    public LockTypeInfo lockInfo = new LockTypeInfo(); // 机型信息

    public String bluetoothVersionName = ""; // 门锁蓝牙版本名
    public String outerFirmwareName = ""; // 门外软件版本号名称
    public byte rentMode = 0; // 出租模式
    public byte bufferDays = 0; //缓冲天数
    /**
     * These three fields are outputs of applyUserRange and are neither read nor written.
     */
    public boolean isUserIdExtended = false; //管理用户ID是普通还是扩展
    public byte startUserId = 0; // 管理用户ID范围起始
    public byte endUserId = 0; // 管理用户ID范围结束

    public LockSettings() {
    }

    /**
     * Parses a 16-byte settings record and closes the reader afterwards.
     */
    public LockSettings(byte[] data) {
        DataReader reader = new StreamDataReader(data);
        this.read(reader);
        reader.close();
    }

    @Override
    public void write(DataWriter writer) {
        // The byte order here and in read must match: 14 data bytes followed by two reserved
        // bytes, 16 in all.
        writer.writeByte(this.versionIndex);
        writer.writeByte(this.antiLock);
        writer.writeByte(this.keypadEnabled);
        writer.writeByte(this.fingerprintSensorType);
        writer.writeByte(this.doubleVerifyCode);
        writer.writeByte(this.gatewayType);
        writer.writeByte(this.lowBatteryPush);
        writer.writeByte(this.normalOpenMode);
        writer.writeByte(this.bluetoothVersion);
        writer.writeByte(this.tempPasswordState);
        writer.writeByte(this.outerFirmwareVersion);
        writer.writeByte((byte) this.machineType);
        writer.writeByte(this.rentMode);
        writer.writeByte(this.bufferDays);
        writer.writeByte((byte) 0xFF);
        writer.writeByte((byte) 0xFF);
    }

    @Override
    public void read(DataReader reader) {
        this.versionIndex = reader.readByte();
        this.antiLock = reader.readByte();
        this.keypadEnabled = reader.readByte();
        this.fingerprintSensorType = reader.readByte();
        this.doubleVerifyCode = reader.readByte(); // 大于3时按0处理
        // The byte is signed, so only 4..127 are reset; a byte such as 0xFF reads as -1 and is
        // kept. gatewayType below behaves the same way.
        if (this.doubleVerifyCode > 3) {
            this.doubleVerifyCode = 0;
        }
        this.gatewayType = reader.readByte(); // 大于3时按0处理
        if (this.gatewayType > 3) {
            this.gatewayType = 0;
        }
        this.lowBatteryPush = reader.readByte(); // 非1时按0处理
        if (this.lowBatteryPush != 1) {
            this.lowBatteryPush = 0;
        }
        this.normalOpenMode = reader.readByte(); // 非1时按0处理
        if (this.normalOpenMode != 1) {
            this.normalOpenMode = 0;
        }
        this.bluetoothVersion = reader.readByte();
        // The int parameter receives the sign-extended byte, so bytes 0x80 to 0xFF give an empty
        // name, as does 0.
        this.bluetoothVersionName = this.formatVersion(this.bluetoothVersion);
        this.tempPasswordState = reader.readByte();
        this.outerFirmwareVersion = reader.readByte();
        this.outerFirmwareName = this.formatVersion(this.outerFirmwareVersion);
        this.machineType = reader.readByte(); // 机型
        this.rentMode = reader.readByte(); // 出租模式
        this.bufferDays = reader.readByte(); // 缓冲天数
        reader.readByte(); // 保留
        reader.readByte(); // 保留
    }

    /** 格式化版本号到字符串 */
    private String formatVersion(int version) {
        // For example, 10 gives "V10", while 0, negatives and 255 give an empty string.
        if (version > 0 && version < 255) {
            return String.format("V%d", version);
        }

        return "";
    }

    /**
     * 根据出租模式取限制后的值
     *
     * @param number 键值
     * @return 限制后的值
     */
    public byte capByMode(byte number) {
        // Worked values: rentMode 1 with 35 gives 44, capped to 40; mode 2 with 25 gives 28; mode
        // 0 always gives 40; unknown modes give 0.
        switch (this.rentMode) {
            case 0:
                return (byte) 40;
            case 1:
                // The addition wraps in a byte, so a number above 118 becomes negative and passes
                // the cap. The fingerprint branches of applyUserRange only pass 21..40, but case
                // 12 passes userId unchecked.
                number = (byte) (number + 9);
                if (number > 40) {
                    number = 40;
                }
                return number;
            case 2:
                number = (byte) (number + 3);
                if (number > 40) {
                    number = 40;
                }
                return number;
            case 3:
                number = (byte) (number + 1);
                if (number > 40) {
                    number = 40;
                }
                return number;
            case 4:
                return number;
            default:
                return 0;
        }
    }

    /** NB门锁（网关类型3）：高级设置显示NB上报开关 */
    public boolean isNbLock() {
        return this.gatewayType == 3;
    }

    /** 简易门锁（机型表中无指纹）：高级设置隐藏常开、版本、GSM和双重验证 */
    public boolean isSimpleLock() {
        return !this.lockInfo.hasFingerprint;
    }

    /** 是否为指纹机型 */
    private boolean isFingerprintModel() {
        // Compares the machine type byte as read, so values above 127 are negative and never
        // match.
        return this.machineType >= 10 && this.machineType <= 17;
    }

    /**
     * 设置管理用户ID范围
     *
     * @param lockFunctionType 门锁操作类型
     * @param userId           输入的管理用户ID
     */
    public void applyUserRange(byte lockFunctionType, byte userId) {
        // Starting at 0..0 means any case or userId not matched below yields the empty range 0 to
        // 0.
        this.startUserId = 0;
        this.endUserId = 0;
        // IDs 21..40 are marked extended here; 19 and 20 are added after the switch.
        this.isUserIdExtended = userId >= 21 && userId <= 40;

        switch (lockFunctionType) {
            // Non-fingerprint models get the full range 1..40. Fingerprint models split by userId,
            // and an ID outside 1..40 leaves 0..0.
            case 1: {
                if (!this.isFingerprintModel()) {
                    this.startUserId = 1;
                    this.endUserId = 40;
                } else {
                    if (userId >= 1 && userId <= 18) {
                        this.startUserId = 1;
                        this.endUserId = 40;
                    } else if (userId >= 19 && userId <= 20) {
                        this.startUserId = userId;
                        this.endUserId = userId;
                    } else if (userId >= 21 && userId <= 40) {
                        // Example: machineType 12, rentMode 2 and userId 30 give start 30, end 33
                        // and isUserIdExtended true.
                        this.startUserId = userId;
                        this.endUserId = this.capByMode(userId);
                    }
                }
            }
            break;
            case 2:
                this.startUserId = 0;
                this.endUserId = 0;
                break;
            case 3:
                this.startUserId = 1;
                this.endUserId = 40;
                break;
            case 4:
                this.startUserId = 1;
                this.endUserId = 40;
                break;
            case 5:
                this.startUserId = 0;
                this.endUserId = 0;
                break;
            case 6:
                this.startUserId = 0;
                this.endUserId = 0;
                break;
            case 7:
                this.startUserId = 0;
                this.endUserId = 0;
                break;
            case 8: {
                // Gives the same result as case 1.
                if (!this.isFingerprintModel()) {
                    this.startUserId = 1;
                    this.endUserId = 40;
                } else {
                    if (this.isFingerprintModel()) {
                        if (userId >= 1 && userId <= 18) {
                            this.startUserId = 1;
                            this.endUserId = 40;
                        } else if (userId >= 19 && userId <= 20) {
                            this.startUserId = userId;
                            this.endUserId = userId;
                        } else if (userId >= 21 && userId <= 40) {
                            this.startUserId = userId;
                            this.endUserId = this.capByMode(userId);
                        }
                    } else {
                        this.startUserId = 0;
                        this.endUserId = 0;
                    }
                }
            }
            break;
            case 9:
                // Fingerprint models keep 0..0 here.
                if (!this.isFingerprintModel()) {
                    this.startUserId = 1;
                    this.endUserId = 40;
                }
                break;
            case 10:
                this.startUserId = 0;
                this.endUserId = 0;
                break;
            case 11: {
                // Matches case 1's fingerprint branch, but non-fingerprint models get 0..0 instead
                // of 1..40.
                if (this.isFingerprintModel()) {
                    if (userId >= 1 && userId <= 18) {
                        this.startUserId = 1;
                        this.endUserId = 40;
                    } else if (userId >= 19 && userId <= 20) {
                        this.startUserId = userId;
                        this.endUserId = userId;
                    } else if (userId >= 21 && userId <= 40) {
                        this.startUserId = userId;
                        this.endUserId = this.capByMode(userId);
                    }
                } else {
                    this.startUserId = 0;
                    this.endUserId = 0;
                }
            }
            break;
            case 12:
                // Applies the cap regardless of machine type or userId range.
                this.startUserId = userId;
                this.endUserId = this.capByMode(userId);
                break;
            default:
                this.startUserId = 0;
                this.endUserId = 0;
                break;
        }

        // Runs after the switch, so IDs 19 and 20 are marked extended for every operation type.
        if (userId == 19 || userId == 20) {
            this.isUserIdExtended = true;
        }

        BleUtils.logMessage("管理用户ID范围 startUserId = " + this.startUserId + "  endUserId = " + this.endUserId);
    }

    @Override
    public String toString() {
        // Lists the 13 settings bytes that follow versionIndex; versionIndex, the reserved bytes,
        // the version names and the user range fields are left out.
        StringBuffer buffer = new StringBuffer();
        buffer.append("智能反锁 = " + this.antiLock + "\n");
        buffer.append("密码盘开启设置 = " + this.keypadEnabled + "\n");
        buffer.append("指纹SENSOR类型 = " + this.fingerprintSensorType + "\n");
        buffer.append("双重验证码 = " + this.doubleVerifyCode + "\n");
        buffer.append("网关类型 = " + this.gatewayType + "\n");
        buffer.append("低电量远程推送 = " + this.lowBatteryPush + "\n");
        buffer.append("常开模式 = " + this.normalOpenMode + "\n");
        buffer.append("门锁蓝牙版本 = " + this.bluetoothVersion + "\n");
        buffer.append("临时密码开启状态 = " + this.tempPasswordState + "\n");
        buffer.append("门外软件版本号 = " + this.outerFirmwareVersion + "\n");
        buffer.append("机型 = " + this.machineType + "\n");
        buffer.append("出租模式 = " + this.rentMode + "\n");
        buffer.append("缓冲天数 = " + this.bufferDays + "\n");
        return buffer.toString();
    }
}
