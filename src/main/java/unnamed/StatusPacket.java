/*
 * Sends a 16-byte status request, header BC 0A plus 14 padding bytes. A reply headed 55, 39 is
 * parsed into a signal value and three boolean states.
 */
package unnamed;

public class StatusPacket extends SerializableBase {

    public int snr = 0;
    public boolean activated = false;
    public boolean serverConnected = false;
    public boolean verified = false;

    @Override
    public void write(DataWriter writer) {
        writer.writeBytes(new byte[] { (byte) 0xBC, (byte) 0x0A });
        writer.writePadding(14);
    }

    @Override
    public void read(DataReader reader) {
        byte a = reader.readByte();
        byte b = reader.readByte();
        // Any other header consumes only two bytes, and all fields keep their previous values.
        if (a == 55 && b == 39) {
            // Masked so that snr is 0..255.
            this.snr = reader.readByte() & 0xFF;
            this.activated = reader.readBoolean();
            this.serverConnected = reader.readBoolean();
            this.verified = reader.readBoolean();
        }
    }

}
