/*
 * Extends the user record with an access mask, an extra flag and an AccessSchedule, and splits a
 * byte array into up to 40 such records. read takes the base fields, the two bytes and the
 * schedule in that order, then sets the three fingerprint flags from the mask. write calls
 * UserAccount.write, which emits nothing, so only the mask, flag and schedule are written.
 */
package unnamed;

public class UserAccountFull extends UserAccount {
    /**
     * Derived on read from accessMask; write does not use them.
     */
    public boolean fingerprint0, fingerprint1, fingerprint2;
    public byte accessMask;
    public byte extraFlag;
    public AccessSchedule schedule = new AccessSchedule();
    public int extra;

    @Override
    public void write(DataWriter stream) {
        super.write(stream);

        stream.writeByte(this.accessMask);
        stream.writeByte(this.extraFlag);
        this.schedule.write(stream);
    }

    @Override
    public void read(DataReader stream) {
        super.read(stream);
        this.accessMask = stream.readByte();
        this.extraFlag = stream.readByte();
        // A new schedule replaces the old one so no segments carry over between reads.
        this.schedule = new AccessSchedule();
        this.schedule.read(stream);

        // Reset first so flags from an earlier read do not survive.
        this.fingerprint0 = false;
        this.fingerprint1 = false;
        this.fingerprint2 = false;

        // Only values 1–7 mark fingerprints: bit 0 for slot 0, bit 1 for slot 1, bit 2 for slot 2
        // (5 marks slots 0 and 2). 0, or any value above 7, marks none.
        if (this.accessMask == 0x01) this.fingerprint0 = true;
        if (this.accessMask == 0x02) this.fingerprint1 = true;
        if (this.accessMask == 0x03) this.fingerprint0 = true;
        if (this.accessMask == 0x03) this.fingerprint1 = true;

        if (this.accessMask == 0x04) this.fingerprint2 = true;
        if (this.accessMask == 0x05) this.fingerprint0 = true;
        if (this.accessMask == 0x05) this.fingerprint2 = true;
        if (this.accessMask == 0x06) this.fingerprint1 = true;
        if (this.accessMask == 0x06) this.fingerprint2 = true;

        if (this.accessMask == 0x07) this.fingerprint0 = true;
        if (this.accessMask == 0x07) this.fingerprint1 = true;
        if (this.accessMask == 0x07) this.fingerprint2 = true;
    }

    public static UserAccountFull[] newArray() {
        // Every slot starts with a default account, so unused slots are never null.
        UserAccountFull[] accounts = new UserAccountFull[40];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = new UserAccountFull();
        }
        return accounts;
    }

    public static UserAccountFull[] parseAll(byte[] bytes) {
        DataReader reader = new StreamDataReader(bytes);
        // parseAll assumes each read consumes exactly 34 bytes.
        int singleLen = 34;
        // Trailing bytes short of a full record are ignored. More than 40 records (over 1360
        // bytes) fill the 40 slots and the rest are ignored.
        UserAccountFull[] items = newArray();
        int count = Math.min(bytes.length / singleLen, items.length);
        for (int i = 0; i < count; i++) {
            UserAccountFull item = new UserAccountFull();
            item.read(reader);
            items[i] = item;
        }
        reader.close();
        return items;
    }
}
