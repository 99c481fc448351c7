package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.os.Looper;

import com.core.Start;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.lock.FakeLock;

/**
 * The Bluetooth link: the LockCommandSender that MyApplication creates (on Start.Host, which plugs
 * in the stand-in lock first) scans for, connects to and talks with the lock through the app's own
 * BLE classes and Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
// instrumenting the app's package puts its System.currentTimeMillis() on Robolectric's clock
@Config(application = Start.Host.class, instrumentedPackages = "unnamed")
public class LockLinkTest {
    private static final byte USER = 3;
    private final List<Message2> replies = new ArrayList<>();
    private final LockCommandSender ble = LockCommandSender.getInstance();
    private FakeLock lock;
    private LockDevice found;

    @Before
    public void connect() {
        lock = ((Start.Host) RuntimeEnvironment.getApplication()).hook.lock;
        // MyApplication shows this dialog only when its ble.init fails
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ble.setConnectCallback(new LockCallback() {
            public void onScanFinished() {}
            public void onBluetoothStateChanged(int state) {}
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {}
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {}
            public void onDeviceFound(LockDevice device) {}
            public void onDeviceUpdated(LockDevice device) { found = device; }
            public void onDeviceConnecting(LockDevice device) {}
            public void onDeviceConnected(LockDevice device) {}
            public void onDeviceReady(LockDevice device) {}
            public void onDeviceDisconnected(LockDevice device) {}
        });
        ble.setResponseCallback(new MessageListener() {
            public void onMessageSent(Message2 packet) {}
            public void onMessageReceived(Message2 packet) { replies.add(packet); }
        });
        ble.startScan();
        idle(1500);
        assertEquals(lock.name, found.name);
        ble.connect(found, false);
        idle(100);
        assertTrue(ble.isConnected());
    }

    @Test
    public void oneKeyOpenGetsStatusZero() {
        byte[] bindCode = lock.bind(USER);
        found.lockKeyA = lock.keyA;
        PasswordReplyMessage reply = openWith(bindCode);
        assertEquals(0, reply.statusCode);
        assertArrayEquals(lock.keyB(), ble.getSession().keyB);
        assertTrue(ble.isConnected());
    }

    @Test
    public void wrongKeyIsRefusedAndTheLockDropsTheLink() {
        lock.bind(USER);
        found.lockKeyA = lock.keyA;
        PasswordReplyMessage reply = openWith(new byte[16]);
        assertEquals(3, reply.statusCode);
        assertFalse(ble.isConnected());
    }

    @Test
    public void idleLinkIsDroppedAfterThreeMinutes() {
        ble.dataLogger.loggedIn = true;
        ble.requestInfo();
        idle(100);
        assertTrue(ble.keyExchanged);
        idle(170_000);
        assertTrue(ble.isConnected());
        idle(20_000);
        assertFalse(ble.isConnected());
        // the lock was told to leave its settings mode before the link went down
        assertFalse(lock.settingsMode);
    }

    /** query 0x2E type 10, handshake 0x2C, key B 0x31, open 0x2D, as the one-key screen sends them */
    private PasswordReplyMessage openWith(byte[] bindCode) {
        ble.sendLockInfoRequest(10);
        idle(100);
        ble.sendHandshake(bindCode, USER);
        idle(100);
        ble.startKeyBExchange();
        idle(100);
        ble.verifyCrc(bindCode);
        idle(100);
        assertTrue(replies.get(0) instanceof QueryObjectMessage);
        assertTrue(replies.get(1) instanceof AuthMessage);
        assertTrue(replies.get(2) instanceof RandomKeyMessage);
        return (PasswordReplyMessage) replies.get(3);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
