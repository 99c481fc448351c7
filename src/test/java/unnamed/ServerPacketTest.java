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
    public void oleDateRoundTrip() {
        Date d = new Date(1_700_000_000_000L);
        assertEquals(d.getTime(), OleDateUtils.fromOleDate(OleDateUtils.toOleDate(d)).getTime(), 1000);
    }
}
