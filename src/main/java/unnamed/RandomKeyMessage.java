/*
 * Message 49 sends 12 seed bytes, two constant bytes and the result. It reads 12 bytes into
 * firstPart, skips two, then reads the result.
 */
package unnamed;

public class RandomKeyMessage extends BaseMessage {
    /**
     * A fresh random seed is drawn for each instance.
     */
    public byte[] seed = BleUtils.randomBytes(12);
    public int result = 0;
    public byte[] firstPart = new byte[12];
    public byte[] secondPart = new byte[16];

    public void write(DataWriter writer) {
        super.write(writer);
        writer.writeBytes(this.seed);
        writer.writeByte((byte) 170);
        writer.writeByte((byte) 221);
        writer.writeUShort(this.result);
    }

    public void read(DataReader reader) {
        super.read(reader);
        this.firstPart = reader.readBytes(12);
        reader.readByte();
        reader.readByte();
        this.result = reader.readUShort();
    }

    public byte getCommandId() {
        return 49;
    }
}
