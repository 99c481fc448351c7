package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * App state and storage: bound locks through the app's file store, user and emergency-key slots,
 * the lock-type table shipped in res/raw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataStoreTest {

    private static DeviceManager newManager() {
        DeviceManager dm = new DeviceManager();
        dm.init(RuntimeEnvironment.getApplication());
        return dm;
    }

    @Test
    public void lockDeviceSavedAndLoadedBack() {
        DeviceManager dm = newManager();
        LockDevice d = new LockDevice();
        byte[] raw = new byte[16];
        raw[0] = 0x01;
        raw[15] = 0x5A;
        d.setRawData(raw);
        d.macAddress = "11:22:33:44:55:66";
        d.name = "ATF-Lock";
        d.alias = "前门";
        d.deviceType = 8;
        d.lockMode = 3;
        d.pairState = 4;
        d.locked = true;
        d.lockPwd = "123456";
        dm.saveDevice(d);
        dm.saveLocalPassword(d);

        DeviceManager again = newManager();
        assertEquals(1, again.devices.size());
        LockDevice back = again.devices.get(0);
        assertArrayEquals(raw, back.getRawData());
        assertEquals(d.deviceUuid, back.deviceUuid);
        assertEquals("11:22:33:44:55:66", back.macAddress);
        assertEquals("前门", back.alias);
        assertEquals(8, back.deviceType);
        assertEquals(3, back.lockMode);
        assertTrue(back.isStateFour());
        assertTrue(back.locked);
        assertEquals("123456", back.lockPwd);
        assertEquals("KJ-6113W", back.settings.lockInfo.lockTypeName);

        // a device without a MAC is rejected
        LockDevice noMac = new LockDevice();
        noMac.setRawData(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16});
        noMac.macAddress = "";
        again.saveDevice(noMac);
        assertEquals(1, again.devices.size());
    }

    @Test
    public void lockTypeTableReadFromRawFileWithFallback() {
        DeviceManager dm = newManager();
        LockTypeInfo known = dm.lockTypeTable.getInfo(0x08);
        assertEquals("KJ-6113W", known.lockTypeName);
        assertTrue(known.hasGateway);
        LockTypeInfo unknown = dm.lockTypeTable.getInfo(0x3C);
        assertEquals(0xFF, unknown.lockType);
        assertEquals("KJ-6113", unknown.lockTypeName);
        assertFalse(unknown.hasGateway);
    }

    @Test
    public void usersAllocatedUntilFull() {
        DataCenter app = DataCenter.clearConfig();
        app.loadConfig();
        app.primaryDevice = new LockDevice();
        int count = 0;
        UserAccountFull u;
        while ((u = app.findFreeUser()) != null) {
            assertEquals(count + 1, u.userId);
            u.privilege = 2;
            app.saveUser(u);
            count++;
        }
        assertEquals(40, count);

        // a lock in the user range without the extended id range closes ids above 18
        app.loadConfig();
        app.primaryDevice.lockMode = 1;
        count = 0;
        while ((u = app.findFreeUser()) != null) {
            app.saveUser(u);
            count++;
        }
        assertEquals(18, count);
    }

    @Test
    public void emergencyKeysAllocatedUntilFull() {
        DataCenter app = DataCenter.clearConfig();
        app.loadConfig();
        UserAccountFull a = app.createEmergencyKey();
        assertEquals(-2, a.userId);
        app.setEmergencyKey(a);
        UserAccountFull b = app.createEmergencyKey();
        assertEquals(-1, b.userId);
        app.setEmergencyKey(b);
        assertNull(app.createEmergencyKey());
        assertEquals(2, app.getEmergencyKeys().size());

        app.removeEmergencyKey((byte) -2);
        assertEquals(-2, app.createEmergencyKey().userId);
    }
}
