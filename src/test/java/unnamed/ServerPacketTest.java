package unnamed;

import static org.junit.Assert.*;

import java.util.Date;
import org.junit.Test;

/** A server packet built by the app's own classes and read back. */
public class ServerPacketTest {

    @Test
    public void loginPacketIsPaddedAndReadsBack() {
        LoginPacket out = new LoginPacket();
        out.version = 7;
        out.loginDate = new Date(1_700_000_000_000L);
        byte[] data = out.getData();
        // the body after the header is padded to whole 16-byte blocks
        assertEquals(0, (data.length - HeaderInfo.SIZE - ShortRecord.size) % 16);
        LoginPacket in = new LoginPacket();
        in.readFrom(new StreamDataReader(data));
        assertEquals(0x0f, in.trailer.kindA);
    }

    @Test
    public void secureSessionPacketIsWholeBlocksFromOffset18() {
        SecureSessionPacket out = new SecureSessionPacket();
        out.card = new VirtualCard();
        out.serverSalt = new byte[16];
        out.simCardNo = "1";
        out.payload = new byte[20];
        byte[] data = out.getData();
        // 0x70 is not padded after the header but pads itself from the cipher offset 18 on
        assertNotEquals(0, (data.length - HeaderInfo.SIZE - ShortRecord.size) % 16);
        assertEquals(0, (data.length - 18) % 16);
        assertEquals(data.length - 14, ((data[12] & 0xFF) << 8) | (data[13] & 0xFF));
        assertEquals(0x70, data[10]);
    }

    @Test
    public void pointSettingReadFromAReplyWritesTheSameBits() {
        StreamDataWriter out = new StreamDataWriter();
        out.writeUShort((short) 7);
        out.writeByte((byte) 1);
        out.writeByte((byte) 3);
        out.writeLong(0x8000_0000_0000_0101L);
        out.writeLong(0x0100L);
        byte[] reply = out.toBytes();
        PointSetting point = new PointSetting();
        point.read(new StreamDataReader(reply));
        StreamDataWriter again = new StreamDataWriter();
        point.write(again);
        assertArrayEquals(reply, again.toBytes());
    }

    @Test
    public void oleDateRoundTrip() {
        Date d = new Date(1_700_000_000_000L);
        assertEquals(d.getTime(), OleDateUtils.fromOleDate(OleDateUtils.toOleDate(d)).getTime(), 1000);
    }
}
