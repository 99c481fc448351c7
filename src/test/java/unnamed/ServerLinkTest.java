package unnamed;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.core.Start;
import com.core.app.NetworkConnectChangedReceiver;

import stubs.server.StubServer;

/**
 * The server link: the LockSessionManager that MyApplication creates and connects at start (on
 * Start.Host, which starts the stand-in server first), at the configured host (mapped to 127.0.0.1
 * by the hosts file) and port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class ServerLinkTest {
    private final List<PayloadCodec> replies = new CopyOnWriteArrayList<>();
    private final DataCenter app = DataCenter.clearConfig();
    private final LockSessionManager net = LockSessionManager.getInstance();
    private StubServer server;

    @Before
    public void connect() throws Exception {
        // the one Start.Host started, at the port the app's config names
        server = StubServer.start(app.skConfig.serverPort);
        net.setPacketListener(replies::add);
        awaitInRealTime(() -> net.handshakeDone);
        assertTrue(net.isConnected());
    }

    @After
    public void close() {
        net.disconnect();
    }

    @Test
    public void registersLogsInAndListsRooms() {
        register("13800000001");
        // the server holds one room under this account's code, one under another
        server.addRow("aflRooms", Map.of("roomCode", BleUtils.bytesToHex(app.storage.getUuid()), "roomName", "A-101"));
        server.addRow("aflRooms", Map.of("roomCode", "00", "roomName", "B-202"));

        net.requestRoomList(1, 0);
        CardPeriodRequest page = reply(CardPeriodRequest.class, p -> p.version == 5);
        List<RoomInfo> rooms = RoomInfo.parseRooms(page.payload);
        assertEquals(1, rooms.size());
        assertEquals("A-101", rooms.get(0).roomName);
    }

    @Test
    public void wrongSmsCodeIsRefused() {
        String phone = "13800000002";
        net.send(request(1, phone, ""));
        assertEquals(0x10, reply(LoginRequest.class, r -> true).resultCode);
        String wrong = server.smsCodes.get(phone).equals("000000") ? "111111" : "000000";
        net.send(request(2, phone, wrong));
        assertNotEquals(0, reply(LoginRequest.class, r -> true).resultCode);
        net.activateCard(phone);
        assertNotEquals(0, reply(DeviceInfoRequest.class, r -> true).resultCode);
    }

    @Test
    public void droppedLinkReconnects() throws Exception {
        register("13800000003");
        // the files fetched after login are in, so nothing is sent (and reconnects) by itself
        reply(FileChunkSyncPacket.class, f -> f.url.endsWith("devicePoints.xml"));
        server.dropClients();
        awaitInRealTime(() -> !net.isConnected() && !net.loggedIn);
        // the receiver asks again at most once per 3 s
        Thread.sleep(Math.max(0, 3100 - (System.currentTimeMillis() - net.connectStartTime)));
        new NetworkConnectChangedReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        awaitInRealTime(() -> net.loggedIn);
    }

    /** RegActivity's path: SMS code, register, card, then a new link that logs in. */
    private void register(String phone) {
        net.send(request(1, phone, ""));
        assertEquals(0x10, reply(LoginRequest.class, r -> true).resultCode);
        net.send(request(2, phone, server.smsCodes.get(phone)));
        assertEquals(0, reply(LoginRequest.class, r -> true).resultCode);
        net.activateCard(phone);
        DeviceInfoRequest card = reply(DeviceInfoRequest.class, r -> true);
        assertEquals(0, card.resultCode);
        assertTrue(app.downloadVirtualCard(card));
        replies.clear();
        net.disconnect();
        assertTrue(net.connect());
        assertEquals(0, reply(DeviceInfoPacket2.class, r -> true).resultCode);
        assertTrue(net.loggedIn);
    }

    private static LoginRequest request(int type, String phone, String sms) {
        LoginRequest r = new LoginRequest();
        r.passwordType = (byte) type;
        r.userCode = phone;
        r.adminCode = phone;
        r.serialNo = sms;
        r.password = "secret";
        return r;
    }

    private <T> T reply(Class<T> type, Predicate<T> which) {
        Object[] found = new Object[1];
        awaitInRealTime(() -> {
            for (PayloadCodec p : replies) {
                if (type.isInstance(p) && which.test(type.cast(p))) {
                    replies.remove(p);
                    found[0] = p;
                    return true;
                }
            }
            return false;
        });
        return type.cast(found[0]);
    }

}
