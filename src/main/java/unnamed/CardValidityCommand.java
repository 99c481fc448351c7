/*
 * Builds and parses a card validity command: a two-byte prefix whose order carries the enabled
 * flag, four card bytes, and a start and end date written by the minute. read accepts either
 * prefix order and leaves every field unchanged when neither matches; readLegacy reads a layout
 * with no prefix.
 */
package unnamed;

import java.util.Date;

/**
 * 设置或查询身份卡时间限制
 */
public class CardValidityCommand extends SerializableBase {
    private byte[] cardNo = new byte[4];
    /**
     * Defaults span from 30 minutes before construction to one month after it.
     */
    public Date startDate = OleDateUtils.addMinutes(new Date(), -30);
    public Date endDate = OleDateUtils.addMonths(new Date(), 1);
    public boolean enabled = true;

    @Override
    public void write(DataWriter writer) {
        // AB 01 marks enabled and 01 AB marks disabled; read tells them apart by the same order.
        if (this.enabled) {
            writer.writeByte((byte) 0xAB);
            writer.writeByte((byte) 0x01);
        } else {
            writer.writeByte((byte) 0x01);
            writer.writeByte((byte) 0xAB);
        }

        // These four fixed bytes sit at the position read takes the cardNo bytes from.
        writer.writeByte((byte) 0x01);
        writer.writeByte((byte) 0x02);
        writer.writeByte((byte) 0x03);
        writer.writeByte((byte) 0x04);

        writer.writeDateMinute(this.startDate);
        writer.writeDateMinute(this.endDate);
    }

    @Override
    public void read(DataReader reader) {
        byte prefix1 = reader.readByte();
        byte prefix2 = reader.readByte();
        if ((byte) 0xAB == prefix1 && 0x01 == prefix2) {
            this.enabled = true;
            byte[] bytes = reader.readBytes(4);
            this.cardNo = bytes;
            this.startDate = reader.readDateMinute();
            this.endDate = reader.readDateMinute();
        } else if ((byte) 0xAB == prefix2 && 0x01 == prefix1) {
            this.enabled = false;
            byte[] bytes = reader.readBytes(4);
            this.cardNo = bytes;
            this.startDate = reader.readDateMinute();
            this.endDate = reader.readDateMinute();
        }
    }

    /**
     * Reads only the two dates, then skips six trailing bytes; enabled and cardNo keep their
     * values.
     */
    public void readLegacy(DataReader reader) {
        this.startDate = reader.readDateMinute();
        this.endDate = reader.readDateMinute();
        reader.readBytes(6);
    }
}
