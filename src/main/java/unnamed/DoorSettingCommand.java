/*
 * Builds and parses a door setting command: the prefix AE 01, four setting bytes and two
 * minute-precision dates. read fills the fields only when the prefix matches and otherwise leaves
 * them unchanged; readLegacy reads a layout without prefix that carries only flag and the dates.
 */
package unnamed;

import java.util.Date;

public class DoorSettingCommand extends SerializableBase {
    public byte flag = 0;
    public byte mode = 0x00;
    public byte param1 = 0x00;
    public byte param2 = 0x00;
    /**
     * Both dates default to the moment of construction.
     */
    public Date startDate = new Date();
    public Date endDate = new Date();

    @Override
    public void write(DataWriter writer) {
        writer.writeByte((byte) 0xAE);
        writer.writeByte((byte) 0x01);
        writer.writeByte(flag);
        writer.writeByte(mode);
        writer.writeByte(param1);
        writer.writeByte(param2);
        writer.writeDateMinute(startDate);
        writer.writeDateMinute(endDate);
    }

    @Override
    public void read(DataReader reader) {
        // the second prefix byte is only read when the first one matches
        if ((byte) 0xAE == reader.readByte() && 0x01 == reader.readByte()) {
            this.flag = reader.readByte();
            this.mode = reader.readByte();
            this.param1 = reader.readByte();
            this.param2 = reader.readByte();
            this.startDate = reader.readDateMinute();
            this.endDate = reader.readDateMinute();
        }
    }

    /**
     * Only flag and the two dates are read; mode, param1 and param2 keep their values, and five
     * trailing bytes are skipped.
     */
    public void readLegacy(DataReader reader) {
        this.flag = reader.readByte();
        this.startDate = reader.readDateMinute();
        this.endDate = reader.readDateMinute();
        reader.readBytes(5);
    }
}
