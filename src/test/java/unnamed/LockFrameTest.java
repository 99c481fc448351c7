package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Lock frames built by the app's PacketCodec and read back by it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LockFrameTest {

    private final DeviceSession session = new DeviceSession();
    private final PacketCodec codec = new PacketCodec();

    private byte[] encode(BaseMessage m) {
        session.defaultKey = BleUtils.randomBytes(16);
        codec.setKeys(session);
        m.setKey(session);
        return codec.encode(m);
    }

    @Test
    public void encryptedFrameCarriesCrcAndReadsBack() {
        StatusPacket2 out = new StatusPacket2();
        out.token = BleUtils.randomBytes(12);
        out.level = 7;
        out.sequence2 = 0x1234;
        byte[] frame = encode(out);

        assertEquals((byte) 0xEF, frame[0]);
        assertEquals(frame.length - 10, frame[9]);
        assertEquals(0x35, frame[10]);
        int crc = Crc16.compute(Arrays.copyOf(frame, frame.length - 2));
        assertEquals((byte) (crc >> 8), frame[frame.length - 2]);
        assertEquals((byte) crc, frame[frame.length - 1]);
        // the body travels encrypted
        assertFalse(Arrays.equals(out.token, Arrays.copyOfRange(frame, 11, 23)));

        StatusPacket2 in = (StatusPacket2) codec.decode(frame);
        assertArrayEquals(out.token, in.token);
        assertEquals(7, in.level);
        assertEquals(0x1234, in.sequence2);
    }

    @Test
    public void clearOpcodeIsSentAsIs() {
        DataPacket out = new DataPacket();
        out.payload = session.sessionId;
        byte[] frame = encode(out);
        assertArrayEquals(session.sessionId, Arrays.copyOfRange(frame, 11, 27));
        assertArrayEquals(session.sessionId, ((DataPacket) codec.decode(frame)).digest);
    }

    @Test
    public void controllerDropsFrameWithBadCrc() {
        List<Message2> received = new ArrayList<>();
        BluetoothController controller = new BluetoothController() {
            @Override
            protected void handleResponse(Message2 m) {
                received.add(m);
            }
        };
        byte[] frame = encode(new DataPacket());
        byte[] bad = frame.clone();
        bad[bad.length - 1] ^= 1;
        controller.onDataReceived(bad);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        controller.onDataReceived(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.get(0) instanceof DataPacket);
    }
}
