package unnamed;

/**
 * 锁设置参数, stored in the "Config" file.
 */
public class LockConfig extends SerializableBase {
    // true: BLE, false: classic Bluetooth
    public boolean bluetoothModel = true;
    public int onePkgMax = 20;
    public int onePkgInterval = 0;
    public int totalPkgInterval = 0;
    public boolean spiteEnabled = false;
    // 连接后自动开门
    public boolean autoOpen = false;
    // passed to connect(device, retry)
    public boolean connectMode = true;

    @Override
    public void write(DataWriter writer) {
        writer.writeBoolean(this.bluetoothModel);
        writer.writeInt(this.onePkgMax);
        writer.writeInt(this.onePkgInterval);
        writer.writeInt(this.totalPkgInterval);
        writer.writeBoolean(this.spiteEnabled);
        writer.writeBoolean(this.autoOpen);
        writer.writeBoolean(this.connectMode);
    }

    @Override
    public void read(DataReader reader) {
        this.bluetoothModel = reader.readBoolean();
        this.onePkgMax = reader.readInt32();
        this.onePkgInterval = reader.readInt32();
        this.totalPkgInterval = reader.readInt32();
        this.spiteEnabled = reader.readBoolean();
        this.autoOpen = reader.readBoolean();
        this.connectMode = reader.readBoolean();
    }
}
