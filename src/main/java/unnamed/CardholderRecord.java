/*
 * Maps one cardholder to a fixed-size binary record and splits a byte array into up to 40 such
 * records. write and read walk the same field order: two minute-precision dates, two date-only
 * values, the phone block (six bytes on read), userId, a 30-byte UTF-8 name, cardNo and three
 * extra bytes. parseAll reads records one after another from a single reader, so each read must
 * consume exactly RECORD_SIZE bytes for the count to line up.
 */
package unnamed;

import java.util.Date;

public class CardholderRecord extends SerializableBase {
    /**
     * Used by parseAll to count how many whole records a byte array holds.
     */
    public static int RECORD_SIZE = 64;
    /**
     * Defaults: validFrom is today at 00:00:00, validTo is 30 days ahead at 12:00:00, and
     * expireTime is 30 days ahead.
     */
    public Date validFrom = OleDateUtils.withTime(new Date(), 0, 0, 0);
    public Date validTo = OleDateUtils.withTime(OleDateUtils.addDays(new Date(), 30), 12, 0, 0);
    public Date createTime = new Date();
    public Date expireTime = OleDateUtils.addDays(new Date(), 30);
    public String phone = "";
    public byte userId = 0x00;
    public String name = "";
    public long cardNo = 0;
    public byte[] extra = new byte[3];

    @Override
    public void write(DataWriter writer) {
        writer.writeDateMinute(this.validFrom);
        writer.writeDateMinute(this.validTo);
        writer.writeDateOnly(this.createTime);
        writer.writeDateOnly(this.expireTime);

        // The phone text goes through TextUtils2.parseMacAddress, and read turns the six bytes
        // back into text with ByteUtils.toHexSkipFirst.
        byte[] nameBytes = TextUtils2.parseMacAddress(this.phone);
        writer.writeBytes(nameBytes);

        writer.writeByte(this.userId);
        writer.writeUtf8String(this.name, 30);

        writer.writeLong(this.cardNo);

        writer.writeBytes(this.extra);
    }

    @Override
    public void read(DataReader reader) {
        this.validFrom = reader.readDateMinute();
        this.validTo = reader.readDateMinute();
        this.createTime = reader.readDateOnly();
        this.expireTime = reader.readDateOnly();

        byte[] nameBytes = reader.readBytes(6);

        this.phone = ByteUtils.toHexSkipFirst(nameBytes);

        this.userId = reader.readByte();
        this.name = reader.readUtf8String(30);
        this.cardNo = reader.readLong();
        this.extra = reader.readBytes(3);
    }

    public static CardholderRecord[] newArray() {
        // Every slot is filled with a default record, so callers never see null entries even when
        // fewer records are parsed.
        CardholderRecord[] items = new CardholderRecord[40];
        for (int i = 0; i < items.length; i++) {
            items[i] = new CardholderRecord();
        }
        return items;
    }

    public static CardholderRecord[] parseAll(byte[] bytes) {
        DataReader reader = new StreamDataReader(bytes);
        // E.g. 200 bytes give three records, with the last 8 bytes ignored. More than 40 records
        // (over 2560 bytes) fill the 40 slots and the rest are ignored.
        CardholderRecord[] items = CardholderRecord.newArray();
        int count = Math.min(bytes.length / CardholderRecord.RECORD_SIZE, items.length);
        for (int i = 0; i < count; i++) {
            // A fresh record per parsed slot replaces the default one placed by newArray.
            CardholderRecord item = new CardholderRecord();
            item.read(reader);
            items[i] = item;
        }
        reader.close();
        return items;
    }

    @Override
    public String toString() {
        // Only userId, name and phone are shown.
        return new StringBuffer()
                .append("userId = " + this.userId + "\n")
                .append("name = " + this.name + "\n")
                .append("phone = " + this.phone + "\n")
                .toString();
    }
}
