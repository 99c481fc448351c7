package unnamed;

public class UserAccountFull extends UserAccount {
    public boolean grantDoorA, grantDoorB, grantDoorC;
    public byte accessMask;
    public byte extraFlag;
    public AccessSchedule schedule = new AccessSchedule();
    public int extra;

    @Override
    public void write(DataWriter stream) {
        // UserAccount.write writes nothing, so this record begins with accessMask.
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
        this.schedule = new AccessSchedule();
        this.schedule.read(stream);

        this.grantDoorA = false;
        this.grantDoorB = false;
        this.grantDoorC = false;

        // Only values 1–7 grant doors: bit 0 for A, bit 1 for B, bit 2 for C (5 grants A and C).
        // 0, or any value above 7, grants none.
        if (this.accessMask == 0x01) this.grantDoorA = true;
        if (this.accessMask == 0x02) this.grantDoorB = true;
        if (this.accessMask == 0x03) this.grantDoorA = true;
        if (this.accessMask == 0x03) this.grantDoorB = true;

        if (this.accessMask == 0x04) this.grantDoorC = true;
        if (this.accessMask == 0x05) this.grantDoorA = true;
        if (this.accessMask == 0x05) this.grantDoorC = true;
        if (this.accessMask == 0x06) this.grantDoorB = true;
        if (this.accessMask == 0x06) this.grantDoorC = true;

        if (this.accessMask == 0x07) this.grantDoorA = true;
        if (this.accessMask == 0x07) this.grantDoorB = true;
        if (this.accessMask == 0x07) this.grantDoorC = true;
    }

    /**
     * All 40 slots are pre-filled, so unused entries are default objects, never null.
     */
    public static UserAccountFull[] newArray() {
        UserAccountFull[] accounts = new UserAccountFull[40];
        for (int i = 0; i < accounts.length; i++) {
            accounts[i] = new UserAccountFull();
        }
        return accounts;
    }

    public static UserAccountFull[] parseAll(byte[] bytes) {
        DataReader reader = new StreamDataReader(bytes);
        // This must equal the bytes one read consumes: 14 from UserAccount, two here, then the
        // schedule.
        int singleLen = 34;
        // Trailing bytes short of a full record are ignored. More than 40 records (over 1360
        // bytes) throws ArrayIndexOutOfBoundsException.
        int count = bytes.length / singleLen;
        UserAccountFull[] items = newArray();
        for (int i = 0; i < count; i++) {
            UserAccountFull item = new UserAccountFull();
            item.read(reader);
            items[i] = item;
        }
        reader.close();
        return items;
    }
}
