package com.core.activity.remote;

import static com.core.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.at.lock.R;
import com.core.Start;
import com.core.activity.ConnectionActivity;
import com.core.activity.MainActivity;
import com.core.activity.SplashActivity;
import com.core.activity.remote.gateway.message.GatewayLockRecordActivity;
import com.core.activity.remote.grant.GrantHotelActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.lock.GattLockHook;
import unnamed.BaseRecord;
import unnamed.BinaryPayload;
import unnamed.BleUtils;
import unnamed.DataCenter;
import unnamed.ItemListPacket;
import unnamed.KeyEntry;
import unnamed.KeyStore;
import unnamed.LockDevice;
import unnamed.LockSessionManager;

/**
 * Jobs J21-J28: the remote management screens, each reached from the launcher through
 * MainActivity's entries, against the stand-in server and lock of Start.Host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.Host.class)
public class RemoteScreensTest {
    private static final String LOCK1 = "010A0A00000000000000000000000021";
    private static final String LOCK2 = "010A0A00000000000000000000000022";
    private static final String GATEWAY = "020A0A00000000000000000000000027";
    private final DataCenter app = DataCenter.clearConfig();
    private final LockSessionManager net = LockSessionManager.getInstance();
    private ActivityController<MainActivity> home;

    @After
    public void close() {
        net.disconnect();
        // the lock's link ends with the test
        home.get().bleManager.closeConnection();
    }

    @Test
    public void j21GrantsAPhoneOnARemoteLock() throws Exception {
        Activity main = main();
        String phone = "13900000021";
        String lock = BleUtils.bytesToHex(ownLock(phone).lock.uuid);
        Activity grid = open(main, "远程管理");
        Activity phones = pickRoom(clickRow(grid, R.id.gridview, 0), "A-101");

        Activity grant = tap(phones, R.id.btn1);
        type(grant, R.id.edit_name, "王五");
        grant.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入手机号码", tip());
        type(grant, R.id.edit_phone, "13800000021");
        type(grant, R.id.tv_start, "2030/01/02 10:00");
        type(grant, R.id.tv_end, "2030/01/01 10:00");
        grant.findViewById(R.id.btn_ok).performClick();
        assertEquals("开始时间不能晚于结束时间", tip());
        type(grant, R.id.tv_end, "2030/02/01 10:00");
        grant.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(grant::isFinishing);

        Map<String, Object> row = grantOf("13800000021");
        assertEquals(2L, row.get("authKind"));
        assertEquals(lock, row.get("lockId"));
        assertEquals(phone, row.get("auther"));
        // back on the list: the grant's result, and the grant as read from the server
        phones = again(phones);
        ListView list = (ListView) phones.findViewById(R.id.listview);
        assertEquals("授权成功", tip());
        awaitInRealTime(() -> rows(list) == 1);

        // editing it (new name, new end) leaves one live grant, the new one
        shadowOf(list).populateItems();
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.btn_edit).performClick();
        grant = next();
        assertEquals("13800000021", text(grant, R.id.edit_phone));
        type(grant, R.id.edit_name, "王六");
        type(grant, R.id.tv_end, "2030/03/01 10:00");
        grant.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(grant::isFinishing);
        assertEquals(1, server().table("aflRoomAuths").stream().filter(g -> "13800000021".equals(g.get("userMobile"))).count());
        assertEquals("王六", grantOf("13800000021").get("userName"));
        phones = again(phones);
        ListView list2 = (ListView) phones.findViewById(R.id.listview);
        awaitInRealTime(() -> rows(list2) == 1);

        // deleting the last grant leaves no phone kept for the lock
        assertEquals("[13800000021]", app.primaryDevice.historyNames.toString());
        shadowOf(list2).populateItems();
        list2.getChildAt(list2.getHeaderViewsCount()).findViewById(R.id.btn_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(app.primaryDevice.historyNames.isEmpty());
        awaitInRealTime(() -> Long.valueOf(255).equals(grantOf("13800000021").get("status")));
    }

    @Test
    public void j22MakesATemporaryCode() throws Exception {
        Activity tmp = clickRow(open(main(), "远程管理"), R.id.gridview, 1);
        tmp.findViewById(R.id.btn_make).performClick();
        assertEquals("手机未连接过门锁,不可使用临时密码功能", tip());
        for (String name : new String[]{"ATF101", "ATF102"}) {
            LockDevice d = new LockDevice();
            d.name = name;
            d.locked = true;
            d.settings.tempPasswordState = 1;
            d.tmpPwdMac = "0123456789AB".getBytes();
            app.devices.add(d);
        }
        tmp = again(tmp);
        assertEquals(2, ((android.widget.Spinner) tmp.findViewById(R.id.door)).getCount());
        type(tmp, R.id.pass_in, "123");
        tmp.findViewById(R.id.btn_make).performClick();
        assertEquals("请输入正确的开门密码", tip());
        type(tmp, R.id.pass_in, "12345678");
        tmp.findViewById(R.id.btn_make).performClick();
        String code = text(tmp, R.id.pass_out);
        assertTrue(code.matches("\\d+"));
        assertEquals(code, ((ClipboardManager) tmp.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        // a code made for the second door: that door is offered first next time
        android.widget.Spinner door = (android.widget.Spinner) tmp.findViewById(R.id.door);
        door.getOnItemSelectedListener().onItemSelected(door, null, 1, 1);
        type(tmp, R.id.pass_in, "12345678");
        tmp.findViewById(R.id.btn_make).performClick();
        tmp = again(tmp);
        assertEquals(1, ((android.widget.Spinner) tmp.findViewById(R.id.door)).getSelectedItemPosition());
    }

    @Test
    public void j23GrantsARenterPickedFromContactsAndAHotelGuest() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        Activity main = main();
        rentOut("13900000023");
        Activity renters = pickRoom(open(main, "常住授权"), "A-101");
        // the lock is known from the server only: its files come down (rent type 2: slots 21, 25, ...)
        awaitInRealTime(() -> app.primaryDevice.rentMode == 5 && app.primaryDevice.settings.rentMode == 2);

        // the plain grant screen, a contact as renter
        Activity grant = tap(renters, R.id.btn1);
        Activity contacts = tap(grant, R.id.img_people);
        contacts.onWindowFocusChanged(true);
        ListView people = (ListView) contacts.findViewById(R.id.contact_list);
        awaitInRealTime(() -> people.getAdapter() != null && people.getAdapter().getCount() == 2);
        people.performItemClick(null, 0, 0);
        grant = again(grant);
        assertEquals("13800000232", text(grant, R.id.edit_phone));
        type(grant, R.id.tv_end, "2000/01/01");
        grant.findViewById(R.id.btn_ok).performClick();
        assertEquals("开始时间不能晚于结束时间", tip());
        type(grant, R.id.tv_end, "2099/01/01");
        grant.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(grant::isFinishing);
        assertEquals("13800000232", app.primaryDevice.keySlots[20].phone);
        again(renters);
        assertEquals("授权成功", tip());
        // a second renter gets the next free room
        grant = tap(renters, R.id.btn1);
        type(grant, R.id.edit_phone, "13800000234");
        type(grant, R.id.edit_name, "租客二");
        grant.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(grant::isFinishing);
        assertEquals("13800000234", app.primaryDevice.keySlots[24].phone);

        // a hotel lock: check-in and check-out
        app.primaryDevice.rentMode = 3;
        Activity hotel = tap(renters, R.id.btn1);
        assertEquals("入住日期", text(hotel, R.id.tv_info_start));
        // in at 14:00, out three days on at 12:00: three days, and the check-out day stays
        type(hotel, R.id.tv_start_time, "14:00");
        type(hotel, R.id.tv_end_time, "12:00");
        ((GrantHotelActivity) hotel).onDatePicked(new GregorianCalendar(2030, 0, 1), 0);
        ((GrantHotelActivity) hotel).onDatePicked(new GregorianCalendar(2030, 0, 4), 1);
        idle(1100);
        assertEquals("3", text(hotel, R.id.edit_days));
        assertEquals("2030/01/04", text(hotel, R.id.tv_end));
        type(hotel, R.id.edit_phone, "13800000233");
        type(hotel, R.id.edit_name, "客人");
        hotel.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(hotel::isFinishing);
        assertEquals(1L, grantOf("13800000232").get("authKind"));
        assertEquals(1L, grantOf("13800000233").get("authKind"));
    }

    @Test
    public void j24OpensARemoteLockAndReadsItsRecordsAndBattery() throws Exception {
        Activity main = main();
        GattLockHook hook = ownLock("13900000024");
        // at its next login the app finds the registered lock in its account file; J12 then reads the
        // lock's battery, which the app reports to the server
        net.disconnect();
        assertTrue(net.connect());
        awaitInRealTime(() -> app.primaryDevice.session != null);
        long no = app.primaryDevice.session.devNo;
        menu(home, "电池电量");
        awaitInRealTime(() -> server().reports.containsKey(no));
        home.resume();

        Activity control = pickRoom(open(main, "远程控制"), "A-101");
        // two 60-byte open records in the lock's log
        server().putFile("/comp/" + no + "/ev" + no + ".dat", new byte[120]);
        ListView records = (ListView) tap(control, R.id.layout_record).findViewById(R.id.listview);
        awaitInRealTime(() -> records.getAdapter().getCount() == 2);
        Activity battery = tap(control, R.id.layout_battery);
        awaitInRealTime(() -> (hook.lock.batteryLeft + "%").equals(text(battery, R.id.left_value)));
        control = again(control);
        control.findViewById(R.id.layout_one_key).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.edit)).setText("123456");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitInRealTime(() -> "开门指令发送成功".equals(tip()) || "开门成功".equals(tip()));
    }

    @Test
    public void j25EditsAHouseAndDelegatesALandlord() throws Exception {
        Activity main = main();
        ownTwoRooms("13900000025");
        Map<String, Object> room = roomOf(LOCK1, "13900000025");
        room.put("cityName", "深圳");
        room.put("village", "花园小区");
        Activity houses = open(main, "房源管理");
        ListView list = (ListView) houses.findViewById(R.id.listview);
        awaitInRealTime(() -> rows(list) == 2);
        Activity house = clickRow(houses, R.id.listview, 0);
        assertEquals("深圳", text(house, R.id.edit_city));
        assertEquals("花园小区", text(house, R.id.edit_village));
        type(house, R.id.edit_house_name, "");
        house.findViewById(R.id.btn_ok).performClick();
        assertEquals("请输入房源名称", tip());
        type(house, R.id.edit_house_name, "B-201");
        house.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(() -> "房源信息更新成功".equals(tip()));
        assertEquals("B-201", app.primaryDevice.alias);
        room = roomOf(LOCK1, "13900000025");
        assertEquals("B-201", room.get("roomName"));
        assertEquals("深圳", room.get("cityName"));
        assertEquals("花园小区", room.get("village"));

        Activity landlords = tap(house, R.id.layout_sublessor);
        Activity landlord = tap(landlords, R.id.btn1);
        type(landlord, R.id.edit_phone, "13800000251");
        type(landlord, R.id.edit_name, "房东");
        type(landlord, R.id.tv_start, "2030/01/02 10:00");
        type(landlord, R.id.tv_end, "2030/01/01 10:00");
        landlord.findViewById(R.id.btn_ok).performClick();
        assertEquals("开始时间不能晚于结束时间", tip());
        type(landlord, R.id.tv_end, "2030/12/31 10:00");
        landlord.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(landlord::isFinishing);
        ListView list2 = (ListView) again(landlords).findViewById(R.id.listview);
        awaitInRealTime(() -> rows(list2) == 1);
    }

    @Test
    public void j26MakesABillForARenter() throws Exception {
        Activity main = main();
        rentOut("13900000026");
        Activity renters = pickRoom(open(main, "生成账单"), "A-101");
        renters.findViewById(R.id.btn1).performClick();
        assertEquals("无任何租客", tip());
        renters.finish();
        // a renter granted on the lock (J23)
        Activity grants = pickRoom(open(main, "常住授权"), "A-101");
        awaitInRealTime(() -> app.primaryDevice.settings.rentMode == 2);
        Activity grant = tap(grants, R.id.btn1);
        type(grant, R.id.edit_phone, "13800000222");
        type(grant, R.id.edit_name, "租客");
        grant.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(grant::isFinishing);

        renters = pickRoom(open(main, "生成账单"), "A-101");
        ListView list = (ListView) renters.findViewById(R.id.listview);
        awaitInRealTime(() -> rows(list) == 1);
        list.performItemClick(null, 0, 0);
        // a tap on the footer row below the renters keeps the renter chosen
        list.performItemClick(null, 1, 1);
        Activity bill = tap(renters, R.id.btn1);
        assertEquals("13800000222", text(bill, R.id.tv_phone));
        type(bill, R.id.tv_rent_money, "1500");
        type(bill, R.id.tv_start_rent_day, "2030/01/01");
        type(bill, R.id.tv_last_pay_day, "2030/02/01");
        type(bill, R.id.tv_last_rent_day, "2029/12/31");
        bill.findViewById(R.id.btn_ok).performClick();
        assertEquals("合同截止日期不应该小于起租日期", tip());
        type(bill, R.id.tv_last_rent_day, "2030/12/31");
        // rent starts and is paid today: today's pay day is not before today
        String today = new SimpleDateFormat("yyyy/MM/dd").format(new Date());
        type(bill, R.id.tv_start_rent_day, today);
        type(bill, R.id.tv_last_pay_day, today);
        bill.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(() -> "生成账单成功".equals(tip()));
        assertTrue(server().table("aflBills").stream().anyMatch(
                b -> "13800000222".equals(b.get("userMobile")) && Double.valueOf(1500).equals(b.get("rentMoney"))));
    }

    @Test
    public void j27ListsTheGatewaysOfTheAccount() throws Exception {
        Activity main = main();
        // a Wi-Fi gateway as J17/J19 leave it: scanned (state 5), registered (device number 27), logged in
        LockDevice gw = new LockDevice();
        gw.setRawData(BleUtils.hexToBytes(GATEWAY));
        gw.macAddress = "A4:C1:38:5A:00:27";
        gw.pairState = 5;
        gw.deviceTime = 27;
        gw.remotePwd = "123456789ABC";
        app.saveDevice(gw);
        // the server's files of the gateway: its key slots 0 and 1 hold LOCK1 and LOCK2
        KeyStore slots = new KeyStore();
        slots.id = gw.getRawData();
        slots.config[0] = 1;
        slots.config[1] = 1;
        server().putFile("/comp/27/1-4.dat", Arrays.copyOf(slots.toBytes(), 98));
        for (String lock : new String[]{LOCK1, LOCK2}) {
            KeyEntry key = new KeyEntry();
            key.id = BleUtils.hexToBytes(lock);
            server().putFile("/comp/27/" + (lock.equals(LOCK1) ? 2 : 3) + "-4.dat", Arrays.copyOf(key.toBytes(), 98));
        }
        String phone = ownTwoRooms("13900000027");
        server().addRow("aflRooms", Map.of("roomCode", BleUtils.bytesToHex(app.storage.getUuid()), "roomLock",
                GATEWAY, "roomName", "网关", "ownerMobile", phone));
        // the login fetched the gateway's key slots
        awaitInRealTime(() -> gw.keyStore.config[1] == 1);
        Activity gateways = open(main, "网关管理");
        ListView list = (ListView) gateways.findViewById(R.id.listview);
        awaitInRealTime(() -> rows(list) == 3);

        // the gateway opens the table of its locks; a lock opens its records and controls
        Activity locks = clickRow(gateways, R.id.listview, 2);
        ListView lockList = (ListView) locks.findViewById(R.id.listview);
        awaitInRealTime(() -> rows(lockList) == 2);
        assertEquals(LOCK2, BleUtils.bytesToHex(((LockDevice) lockList.getAdapter().getItem(1)).getRawData()));
        Activity control = clickRow(locks, R.id.listview, 1);
        assertEquals(LOCK2, app.secondaryDevice.deviceUuid);
        control.findViewById(R.id.layout_renter).performClick();
        assertEquals("门锁未开启远程授权功能", tip());
        // its open records: a page, then a push of two records by the device, both kept as pushed (newest first)
        long no = app.primaryDevice.getDeviceNo();
        byte[] file = new byte[196];
        file[0] = 0x04;
        file[98] = 0x04;
        server().putFile("/comp/" + no + "/2-1.dat", file);
        Activity records = tap(control, R.id.layout_record);
        assertEquals("开门记录", text(records, R.id.title));
        ListView recordList = (ListView) records.findViewById(R.id.listview);
        awaitInRealTime(() -> rows(recordList) == 2);
        ItemListPacket push = new ItemListPacket();
        push.userId = no;
        for (int i = 0; i < 2; i++) {
            BinaryPayload item = new BinaryPayload();
            item.mode = 1;
            item.count = 98;
            push.items.add(item);
        }
        ((GatewayLockRecordActivity) records).onPacket(push);
        awaitInRealTime(() -> rows(recordList) == 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(i < 2, ((BaseRecord) recordList.getAdapter().getItem(i)).flagged);
        }
    }

    @Test
    public void j28SendsTheInstallReportAndAPhoto() throws Exception {
        Activity main = main();
        register("张三", "13900000028");
        app.autoConnect = true;
        Activity install = open(main, "安装信息");
        // no lock connected: the connection screen opens, and the report is refused
        assertTrue(next() instanceof ConnectionActivity);
        install.findViewById(R.id.btn_ok).performClick();
        assertEquals("未连接门锁", tip());

        // as the connection screen leaves it (J4)
        app.primaryDevice = new LockDevice();
        app.primaryDevice.setRawData(BleUtils.hexToBytes(LOCK1));
        app.primaryDevice.connected = true;
        install = again(install);
        type(install, R.id.edit_owner_name, "业主");
        type(install, R.id.edit_buildingNumber, "3栋");
        install.findViewById(R.id.btn_ok).performClick();
        awaitInRealTime(() -> "上传安装信息成功".equals(tip()));
        assertEquals("3栋", server().table("aflInstalls").get(0).get("buildingNo"));

        // the "before" photo, picked from the gallery
        install.findViewById(R.id.tv_image1).performClick();
        View photo = new View(install);
        photo.setId(R.id.tv_photo);
        ((View.OnClickListener) install).onClick(photo);
        Intent pick = shadowOf(install).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/1");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(install.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(install).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        awaitInRealTime(() -> "上传图片成功".equals(tip()));
        assertTrue(server().files.containsKey("/device/" + LOCK1 + "/1.jpg"));
    }

    /** Registers the phone and gives it two rooms on the server: A-101 (LOCK1) and A-102 (LOCK2). */
    private String ownTwoRooms(String phone) throws Exception {
        register("张三", phone);
        String code = BleUtils.bytesToHex(app.storage.getUuid());
        server().addRow("aflRooms", Map.of("roomCode", code, "roomLock", LOCK1, "roomName", "A-101", "ownerMobile", phone));
        server().addRow("aflRooms", Map.of("roomCode", code, "roomLock", LOCK2, "roomName", "A-102", "ownerMobile", phone));
        return phone;
    }

    /** The server's grant for a phone. */
    private static Map<String, Object> grantOf(String phone) {
        for (Map<String, Object> row : server().table("aflRoomAuths")) {
            if (phone.equals(row.get("userMobile"))) {
                return row;
            }
        }
        throw new AssertionError("no grant for " + phone);
    }

    /** The server's room of a lock and owner. */
    private static Map<String, Object> roomOf(String lock, String owner) {
        return server().table("aflRooms").stream()
                .filter(r -> lock.equals(r.get("roomLock")) && owner.equals(r.get("ownerMobile"))).findFirst().get();
    }

    /**
     * J29, J4 and J18 as the owner does them: a new account, the stand-in lock linked on page 1
     * ("连接") and registered there ("设备注册") under the short name A-101. The link stays up.
     */
    private GattLockHook ownLock(String phone) throws Exception {
        register("张三", phone);
        GattLockHook hook = ((Start.Host) RuntimeEnvironment.getApplication()).hook;
        hook.lock.bind((byte) 1);
        connect(home, "AT-STUB01");
        Activity reg = menu(home, "设备注册");
        type(reg, R.id.edit_short_name, "A-101");
        reg.findViewById(R.id.btn_reg).performClick();
        // the lock's base file (keyA) follows the registration
        awaitInRealTime(() -> server().files.containsKey("/device/" + BleUtils.bytesToHex(hook.lock.uuid) + "/LockItemBase"));
        reg.finish();
        home.resume();
        return hook;
    }

    /**
     * The owner turns on the registered lock's remote management and rents it out (J17: 整租, rent
     * type 2, which the lock keeps), ends the link (设置完成) and clears the phone's local data
     * (版本信息, 清空): the lock is then known from the server only, which holds what the app uploaded.
     */
    private void rentOut(String phone) throws Exception {
        GattLockHook hook = ownLock(phone);
        // the lock keeps rent type 2, as 整租 below sets it: the status the app uploads at the next link holds it
        hook.lock.settings.rentMode = 2;
        page1(home).getView().findViewById(R.id.left_menu).performClick();
        // the next link brings the registered lock's files: 自住, so 远程管理 is offered
        connect(home, "AT-STUB01");
        awaitInRealTime(() -> app.primaryDevice.rentMode == 0);
        home.pause().resume();
        Activity remote = menu(home, "远程管理/添加房源");
        ((CompoundButton) remote.findViewById(R.id.switch_enable)).setChecked(true);
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        type(popup, R.id.edit_pwd1, "a1b2c3d4e5");
        type(popup, R.id.edit_pwd2, "a1b2c3d4e5");
        popup.findViewById(R.id.btn_ok).performClick();
        await(() -> "删除全部租客成功".equals(tip()));
        remote.findViewById(R.id.layout_check5).performClick();
        awaitInRealTime(() -> "设置成功".equals(tip()));
        remote.finish();
        home.resume();
        page1(home).getView().findViewById(R.id.left_menu).performClick();
        open(home.get(), "版本信息").findViewById(R.id.tv_clear).performClick();
        assertTrue(app.devices.isEmpty());
        // nor does the phone keep its copies of the lock's status and key slots, as the owner's other phone
        app.storage.delete(BleUtils.bytesToHex(hook.lock.uuid) + "/LockStatus");
        app.storage.delete(BleUtils.bytesToHex(hook.lock.uuid) + "/UserItem");
    }


    /** Phone contacts: two people. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "display_name", "data1", "sort_key", "contact_id", "photo_id", "lookup"});
            for (int i = 1; i <= 2; i++) {
                if (selection == null || selection.endsWith(" " + i)) {
                    c.addRow(new Object[]{i, "联系人" + i, "1380000023" + (i + 1), "L" + i, i, 0L, "k" + i});
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Launcher, splash (all permissions granted), then MainActivity's list page. */
    private Activity main() throws Exception {
        grantAllPermissions();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launchIntent());
        // the app's singletons outlive a test in Robolectric's sandbox: no lock is known at start
        app.loadSkConfig();
        app.clearDevices();
        splash.get().bleManager.keyExchanged = false;
        home = launch(splash);
        home.get().findViewById(R.id.tab2).performClick();
        return home.get();
    }





}
