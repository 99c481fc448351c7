/*
 * Writes a command that selects a range of user ids as two 5-byte bit sets, one marking the ids in
 * the range and one marking all others, after the prefix AF 01 and before four bytes of padding.
 * Inputs and resulting bits are logged.
 */
package unnamed;

public class UserRangeCommand extends SerializableBase {
    public byte startUserId = 0;
    public byte endUserId = 0;

    @Override
    public void write(DataWriter writer) {
        writer.writeByte((byte) 0xAF);
        writer.writeByte((byte) 0x01);

        ByteBitArray bit0 = new ByteBitArray();
        ByteBitArray bit1 = new ByteBitArray();

        // Ids count from 1 and bits from 0, so ids 3 to 5 set bits 2 to 4; if endUserId is below
        // startUserId no bit is set in bit0 and bit1 stays fully set.
        int startIndex = startUserId - 1;
        int endIndex = endUserId - 1;
        for (int i = 0; i < bit1.getBitLength(); i++) {
            bit1.setBit(i, true);
        }
        for (int i = startIndex; i <= endIndex; i++) {
            bit0.setBit(i, true);
            bit1.setBit(i, false);
        }

        // Only the first 5 bytes (40 bits) of each set are sent, so getBytes must return at least
        // 5 bytes or arraycopy throws.
        byte[] bytes0 = new byte[5];
        byte[] bytes1 = new byte[5];
        System.arraycopy(bit0.getBytes(), 0, bytes0, 0, 5);
        System.arraycopy(bit1.getBytes(), 0, bytes1, 0, 5);
        writer.writeBytes(bytes0);
        writer.writeBytes(bytes1);
        writer.writePadding(4);
        BleUtils.logMessage("startUserId-->" + startUserId);
        BleUtils.logMessage("endUserId-->" + endUserId);

        BleUtils.logMessage("bit0-->" + bit0.toString());
        BleUtils.logMessage("bit1-->" + bit1.toString());

        BleUtils.logBytes("data0", bytes0);
        BleUtils.logBytes("data1", bytes1);
    }

    @Override
    public void read(DataReader reader) {

    }
}
