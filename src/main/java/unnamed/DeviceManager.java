/*
 * Keeps the app's list of bound locks and their per-device records in a FileStore, loading them at
 * startup and writing them back on change. init must run first: it opens storage under
 * getBaseDir(), reads the app-wide key, clears stale data through the version stamp, and loads the
 * lock type table before the devices, because loadDevices and saveDevice look up each device's
 * lockInfo in that table. Each device's raw data is held in rawItems and persisted as the uuid
 * list, and its hex form names the folder holding that device's files. ATLockItem, OneKey, RMP and
 * LP are encrypted with the app-wide key, while server-synced files such as LockItemBase,
 * LockAttach, UserInfo, UserItem and KeyC are encrypted with the device's own raw data.
 * primaryDevice and secondaryDevice are separate fields that server downloads update directly,
 * apart from the list.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.at.lock.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DeviceManager {
    /**
     * Raw data of each bound device, persisted as the uuid list by persistDevices and appendUuid;
     * loadDevices rebuilds devices from it. saveDevice with save false adds to devices only, so
     * the two lists can differ in length.
     */
    private List<byte[]> rawItems = new ArrayList<>();
    /**
     * saveDevice replaces an entry with the same exact macAddress instead of adding a second one,
     * so entries added through it are unique per MAC.
     */
    public List<LockDevice> devices = new ArrayList<>();
    /**
     * Updated directly by setLockStatus, setLockType and the server download handlers; it is the
     * same object as a list entry only if saveDevice stored this instance.
     */
    public LockDevice primaryDevice = new LockDevice();
    public LockDevice secondaryDevice = new LockDevice();
    public LockDevice backupDevice = new LockDevice();
    public LockDevice spareDevice = new LockDevice();

    public boolean loaded = false;
    public Context context;

	public FileStore storage;
    private String storageDir = "/RF/Lock/Res";
    public byte key[] = new byte[16]; // AES key
    public byte iv[] = new byte[16];
    public String deviceInfo = "";
    public int sdkVersion = 0;
    public String name;
    public int type;
    public String token;
    public int userId = 0;

	public LockTypeTable lockTypeTable = new LockTypeTable();

    /**
     * Data version stamp: checkDataVersion wipes stored devices and settings when the saved stamp
     * is missing or older than this value, then writes this value back.
     */
    private final String initialTime = "20180523160000";

    // 锁设置参数
    public LockConfig lockConfig = new LockConfig();
    public ServerConfig skConfig = new ServerConfig();
	/** 设备状态 */
    public DeviceStatusMessage roomInfo = null;

    public LockSettings lockStatus = new LockSettings();
    public List<LockAuth> deviceQueries = new ArrayList<>();

    public RoomInfo houseConfig = new RoomInfo();
    public List<RoomInfo2> serverList = new ArrayList<>();

    public List<BaseRecord> recordList = new ArrayList<>();
    public CardholderRecord defaultUserItem = new CardholderRecord();
	public boolean downloading = false;
	public boolean syncing = false;
	public boolean ready = false;
    public LockAuth pendingQuery = null;

    public RoomInfo2 serverInfo = new RoomInfo2();
    public boolean connected = false;

    /**
     * Three separate monitors: loadLock guards loadDevices, saveLock the bulk list rewrites and
     * persisting, deviceLock the in-memory update in saveDevice; holding one does not block the
     * others.
     */
    private Object loadLock = new Object();
    private Object saveLock = new Object();
    private Object deviceLock = new Object();

    public void init(Context context) {
        this.context = context;
        // getBaseDir can be overridden, so a subclass can move the store; the field default is
        // replaced before the store is built.
        storageDir = getBaseDir();
        storage = new RootedFileStore(this.context, storageDir);

        // The app-wide key must be set before loadDevices, because readDeviceItem, loadOneKey and
        // both password loaders decrypt with it.
        key = storage.getUuid();
        iv = storage.getDevUuid();
        // Runs before loadDevices, so devices is still empty here; a wipe then only removes the
        // stored device files and the Config record.
        checkDataVersion();

        // load lock information
        loadLockTypes();
        // The type table is loaded first because loadDevices sets each device's settings.lockInfo
        // from it.
        loadDevices();
        // 加载配置信息
        resetSettings();
        // 加载共享密码配置信息
        loadSkConfig();

        // Called only for its logging; the returned name is discarded.
        getVersionName();
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // The four parts are joined by commas; for example, an sdkVersion of 30 makes the string
        // end in ",SDK30".
        deviceInfo = String.format("%s,%s,OS%s,SDK%d",
                android.os.Build.MANUFACTURER, android.os.Build.MODEL, android.os.Build.VERSION.RELEASE, sdkVersion);
    }
    // 清除室内设备配置信息
    public void clearSettings() {
        // Replaces the in-memory config and deletes the stored Config; checkDataVersion calls this
        // together with clearDevices on a wipe.
        lockConfig = new LockConfig();
        storage.delete("Config");
    }
    // 室内设备配置信息
    public void resetSettings() {
        // A new LockConfig is created before loading, so nothing from the previous in-memory
        // object carries into the loaded result.
        lockConfig = new LockConfig();
        storage.load(lockConfig, "Config");
    }
    // 保存室内设备配置信息
    public void saveConfig() {
        storage.store(lockConfig, "Config");
    }

    private void loadSkConfig() {
        skConfig = new ServerConfig();
        storage.load(skConfig, "SKConfig");
    }

    public void saveSkConfig() {
        storage.store(skConfig, "SKConfig");
    }

    /**
     * Returns an empty string if the package lookup throws, for example when context has not been
     * set.
     */
    public String getVersionName() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = info.versionName;
            Logger.logFormat("versionCode = %s, versionName = %s, packageName = %s",
                    info.versionCode, info.versionName, info.packageName);
            return versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private void checkDataVersion() {
        try {
            // The constant and the stored stamp share this 14-digit pattern, so both parse to
            // instants that can be compared.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            Date initialDate = df.parse(initialTime);
            byte[] bytes = storage.readBytes("version");
            // A missing stamp file is handled like an outdated one: devices and settings are
            // cleared.
            if (bytes == null) {
                clearDevices();
                clearSettings();
            }
            else {
                String fileDate = new String(bytes, "utf-8").trim();
                Date saveDate = df.parse(fileDate);
                // Only a strictly older stored stamp triggers the wipe; an equal or newer one
                // keeps the data.
                if (initialDate.getTime() > saveDate.getTime()) {
                    clearDevices();
                    clearSettings();
                }
            }
            // The current stamp is written after either branch, so the next start finds an equal
            // stamp and keeps data; a parse failure jumps to the catch and skips this write.
            writeDataVersion();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeDataVersion() {
        try {
            // Stores the constant as UTF-8 text, the same form checkDataVersion trims and parses.
            byte[] bytes = initialTime.getBytes("utf-8");
            storage.save("version", bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the bound list from the devices whose isAvailable() is false, disabling those with
     * userId 0 and hiding those not locked, then rewrites the uuid list from scratch.
     */
    public void cleanupDevices() {
        List<LockDevice> validList = new ArrayList<>();
        for (int i = 0; i < devices.size(); i++) {
            LockDevice device = devices.get(i);
            if (!device.isAvailable()) {
                if (device.getUserId() == 0) {
                    device.enabled = false;
                }
                if (!device.locked) {
                    device.visible = false;
                }
                validList.add(device);
            }
        }
        // 删除所有的uuid key
        storage.clearDeviceFiles();
        // Device files are wiped before the lists are rebuilt, and the kept devices' objects are
        // reused unchanged apart from the two flags.
        devices.clear();
        devices.addAll(validList);
        // 重新封装uuid key
        rawItems.clear();
        // rawItems is refilled from the kept devices so it matches devices entry for entry before
        // it is persisted.
        for (LockDevice device : validList) {
            rawItems.add(device.getRawData());
        }
        // persistDevices writes only the uuid list; ATLockItem and the other per-device records
        // are not rewritten here.
        persistDevices();
    }


	/** 加载绑定设备 */
    public void loadDevices() {
        // 读取设备uuid key
        synchronized (loadLock) {
            rawItems = storage.readUuidList();
            devices = new ArrayList<>(rawItems.size());
            for (byte[] bytes : rawItems) {
                // The hex form of each stored entry is the folder name readDeviceItem reads the
                // ATLockItem record from.
                String hexId = BleUtils.bytesToHex(bytes);
                LockDevice item = readDeviceItem(hexId);
                // A missing or wrong-sized record yields null; such an entry stays in rawItems but
                // gets no device object.
                if (item == null) {
                    continue;
                }
                // lockInfo comes from the table filled by loadLockTypes, which is why init loads
                // types before devices.
                item.settings.lockInfo = lockTypeTable.getInfo(item.deviceType);
                // 加载房间信息
                loadHouse(item);
                // readDeviceItem has already run loadDeviceExtras on this item, so OneKey, RMP,
                // LP, LockItemBase and LockAttach are read a second time here; loadHouse and
                // loadKeyC are called only in this loop.
                loadOneKey(item);
                // 读储远程管理密码
                loadRemotePassword(item);
                // 读取本地管理密码
                loadLocalPassword(item);
                loadLockItemBase(item); //读取服务器保存的配置信息
                loadLockAttach(item);
                //load KeyC
                loadKeyC(item);
                devices.add(item);
                BleUtils.logMessage("------------------");
                BleUtils.logMessage(item.toString());
                BleUtils.logMessage("------------------");
            }
        }
    }
    // 保存所有绑定的设备
    private void persistDevices() {
        // Writes the whole rawItems list, replacing the stored uuid list.
        synchronized (saveLock) {
            storage.saveUuidList(rawItems);
        }
    }
    // 清理所有与本地设备相关的缓存信息
    public void clearDevices() {
        // Each device's secret files and ATLockItem record are deleted before the lists are
        // emptied; the clear methods also pass each device through saveDevice with save false,
        // which updates memory only.
        synchronized (saveLock) {
            for (LockDevice device : devices) {
                clearOneKey(device);
                clearRemotePassword(device);
                clearLocalPassword(device);
                deleteDeviceItem(device);
            }
            devices.clear();
            rawItems.clear();
            // 删除所有uuid
            storage.clearDeviceFiles();
        }
    }
    // 删除一个绑定的设备及其本地文件
    public void removeLock(LockDevice device) {
        // rawItems is matched by byte content and only the first equal entry is removed; the
        // shortened list is then stored by persistDevices.
        synchronized (saveLock) {
            clearOneKey(device);
            clearRemotePassword(device);
            clearLocalPassword(device);
            deleteDeviceItem(device);
            devices.remove(device);
            for (int i = 0; i < rawItems.size(); i++) {
                if (Arrays.equals(rawItems.get(i), device.getRawData())) {
                    rawItems.remove(i);
                    break;
                }
            }
            persistDevices();
        }
    }
    // 查找设备
    public LockDevice findDeviceByName(String mac) {
        // macAddress is compared ignoring case, unlike saveDevice's exact match; a null mac
        // matches nothing.
        for (int i=0; i<devices.size(); i++) {
            LockDevice item = devices.get(i);
            if (item.macAddress.equalsIgnoreCase(mac)) {
                return item;
            }
        }
        return null;
    }

    public LockDevice findDeviceByKey(byte[] data) {
        // Returns the first device whose raw data equals data byte for byte, or null if none does.
        for (int i=0; i<devices.size(); i++) {
            LockDevice item = devices.get(i);
            if (Arrays.equals(item.getRawData(), data)) {
                return item;
            }
        }
        return null;
    }

    public LockDevice findDeviceById(long deviceNo) {
        for (int i=0; i<devices.size(); i++) {
            LockDevice item = devices.get(i);
            // A deviceNo of 0 never matches, even a device whose getDeviceNo() is 0.
            if (deviceNo != 0 && item.getDeviceNo() == deviceNo) {
                return item;
            }
        }
        return null;
    }

    public void saveDevice(LockDevice device) {
        saveDevice(device, true);
    }
    // 保存蓝牙设备，save 为 true 时同时写入本地文件
    public void saveDevice(LockDevice device, boolean save) {
        synchronized(deviceLock) {
            // A device without a MAC is rejected before any list or file change.
            if (device == null || device.macAddress == null || device.macAddress.isEmpty()) {
                BleUtils.logMessage("saveDevice无效蓝牙设备");
                return;
            }
            boolean exists = false;
            int deviceIndex = 0;
            for (int i=0; i<devices.size(); i++) {
                LockDevice item = devices.get(i);
                if (item.macAddress.equals(device.macAddress)) {
                    exists = true;
                    deviceIndex = i;
                    break;
                }
            }
            // 设备类型赋值
            device.settings.lockInfo = lockTypeTable.getInfo(device.deviceType);
            if (exists) {
                devices.set(deviceIndex, device);
            }
            else {
                devices.add(device);
            }
        }
        // The file part runs outside deviceLock, so only the list update is serialized by that
        // monitor.
        if (save) {
            writeDeviceItem(device);
            byte[] data = device.getRawData();
            boolean exists = false;
            for (byte[] item : rawItems) {
                if (Arrays.equals(item, data)) {
                    exists = true;
                    break;
                }
            }
            // New raw data is appended both in memory and through appendUuid, so the full list is
            // not rewritten; raw data already present leaves storage unchanged.
            if (! exists) {
                rawItems.add(data);
                storage.appendUuid(data);
            }
        }
    }

    public void saveBoundDevice() {
        saveDevice(primaryDevice);
    }

    /**
     * With save false only the in-memory list entry for primaryDevice is updated.
     */
    public void saveDefaultDevice(boolean save) {
        saveDevice(primaryDevice, save);
    }

    /**
     * uuid/ATLockItem
     */
    private void writeDeviceItem(LockDevice device) {
        // Skipped when deviceUuid is null or isAllZero reports the raw data as zeros, so such
        // devices get no record on disk.
        if (device.deviceUuid == null || BleUtils.isAllZero(device.getRawData())) {
            return;
        }
        String fileName = device.deviceUuid + "/ATLockItem";
        // 256 is only the writer's initial capacity; the record size comes from device.write.
        DataWriter dw = new StreamDataWriter(256);
        device.write(dw);
        // Encrypted with the app-wide key. readDeviceItem accepts only the 268-byte record (176 base + 92).
        byte[] dataBytes = CryptoUtil.encrypt(dw.toBytes(), key);
        dw.close();
        // Saved under the device's uuid folder, the path readDeviceItem reads back by hex id.
        storage.save(fileName, dataBytes);
    }

    private LockDevice readDeviceItem(String deviceUuid) {
        if (deviceUuid == null || deviceUuid.isEmpty()) {
            return null;
        }
        String fileName = deviceUuid + "/ATLockItem";
        byte[] bytes = storage.readBytes(fileName);
        LockDevice device = null;
        if (bytes != null) {
            // Any other length, including a truncated file, yields null, and loadDevices skips the
            // entry.
            if (bytes.length == 268) {
                byte[] decrypted = CryptoUtil.decrypt(bytes, key);
                DataReader dr = new StreamDataReader(decrypted);
                device = new LockDevice();
                device.read(dr);
                dr.close();
                // The per-device secrets kept in sibling files are attached right after the record
                // is parsed.
                loadDeviceExtras(device);
            }
        }
        return device;
    }

    private void deleteDeviceItem(LockDevice device) {
        if (device.deviceUuid == null || BleUtils.isAllZero(device.getRawData())) {
            return;
        }
        String fileName = device.deviceUuid + "/ATLockItem";
        // Deletes only ATLockItem; the other per-device files are removed by their own clear
        // methods.
        storage.delete(fileName);
    }



    /**
     * Clears synced on the first synced device found and rewrites its record, then stops. Any
     * later synced devices keep the flag. The given device is then marked synced and written.
     */
    public void setActiveDevice(LockDevice device) {
        // 清除其它设备的 synced 标记
        for (int i = 0; i < devices.size(); i++) {
            LockDevice item = devices.get(i);
            if (item.synced) {
                item.synced = false;
                writeDeviceItem(item);
                break;
            }
        }
        // The given device is written even if it was the one just cleared, so its flag always ends
        // true.
        device.synced = true;
        writeDeviceItem(device);
    }

    private void loadLockTypes() {
        try {
            // Reads the bundled raw resource; on any failure the table stays as constructed and
            // the error is only logged.
            InputStream stream = context.getResources().openRawResource(R.raw.lock_type_item);
            lockTypeTable.load(stream);
            stream.close();
        } catch (Exception e) {
            Logger.logFormat(e.toString());
        }
    }

    public void setLockStatus(LockSettings status) {
        // The status is tied to primaryDevice: it takes the device's type, gets lockInfo from the
        // table and becomes the device's settings, and the list entry is updated without writing
        // files.
        LockDevice device = this.primaryDevice;
        if (device != null) {
            status.machineType = device.deviceType;
            this.lockStatus = status;
            this.lockStatus.lockInfo = lockTypeTable.getInfo(this.primaryDevice.deviceType);
            LockDevice current = this.primaryDevice;
            current.settings = this.lockStatus;
            saveDevice(current, false);
        }
        DeviceStatusMessage info = this.roomInfo;
        // When roomInfo is present, applyUserRange runs with its login type and admin value after
        // the status is installed, so the change lands on the object primaryDevice holds.
        if (info != null) {
            this.lockStatus.applyUserRange(info.loginType, info.admin);
        }
        Logger.logFormat(this.lockStatus.lockInfo.toString());
    }

    public void setLockType(int lockType) {
        // Starts from a blank LockSettings holding only the type, so earlier status fields are
        // dropped; the type is copied to primaryDevice and its list entry is updated without file
        // writes.
        LockSettings settings = new LockSettings();
        settings.machineType = lockType;
        this.lockStatus = settings;
        LockSettings current = this.lockStatus;
        current.lockInfo = lockTypeTable.getInfo(current.machineType);
        LockDevice device = this.primaryDevice;
        if (device != null) {
            device.deviceType = settings.machineType;
            saveDevice(this.primaryDevice, false);
        }
    }

    /**
     * uuid/LockItemBase
     */
    private void loadLockItemBase(LockDevice device) {
        if (device.deviceUuid == null || BleUtils.isAllZero(device.getRawData())) {
            return;
        }
        String fileName = device.deviceUuid + "/LockItemBase";
        byte[] readBuf  = storage.readBytes(fileName);
        if (readBuf != null) {
            // Only a 176-byte file is used, and it is decrypted with the device's raw data rather
            // than the app-wide key.
            if (readBuf.length == 176) {
                byte[] decrypted = CryptoUtil.decrypt(readBuf, device.getRawData());
                DeviceInfo base = new DeviceInfo(decrypted);
                // Only keys A and D, the time and the rent mode are copied; the record's alias is
                // not applied here, unlike in writeLockItemBase.
                device.lockKeyA = base.lockKeyA;
                device.lockKeyD = base.lockKeyD;
                device.deviceTime = base.deviceTime;
                device.rentMode = base.rentMode;
            }
        }
    }


    public void handleLockItemBase(FileChunkSyncPacket pkt) {
        // Acts only on a packet with result code 0, a 176-byte body and a url ending in
        // LockItemBase; any other packet is ignored.
        if (pkt.resultCode == 0) {
            if (pkt.data.length == 176) {
                if (pkt.url.endsWith("LockItemBase")) {
                    byte[] keyData = null;
                    String[] parts = TextUtils2.split(pkt.url, "/");
                    if (parts.length > 1) {
                        String idStr = parts[1];
                        // The second url segment names the device: when primaryDevice is in state
                        // four or five and the segment equals its pairCode, its raw data is the
                        // key; otherwise a 32-character hex segment is decoded into a 16-byte key.
                        if ((primaryDevice.isStateFour() || primaryDevice.isStateFive()) && primaryDevice.pairCode.equalsIgnoreCase(idStr)) {
                            keyData = primaryDevice.getRawData();
                        }
                        else if (idStr.length() == 32) {
                            keyData = TextUtils2.hexToBytes(parts[1]);
                        }
                    }
                    // A segment that fits neither case leaves no key, so nothing is decrypted or
                    // stored.
                    if (keyData == null) {
                        return;
                    }
                    writeLockItemBase(pkt.data, keyData, pkt.lastModified);
                }
            }
        }
    }

    public void writeLockItemBase(byte[] data, byte[] keyData, Date lastModified) {
        byte[] decrypted = CryptoUtil.decrypt(data, keyData);
        DeviceInfo base = new DeviceInfo(decrypted);
        BleUtils.logMessage("下载成功服务器端保存的门锁基础信息");
        BleUtils.logMessage(base.toString());
        // If isAllZero reports lock key A as zeros, the record is rejected and nothing is updated
        // or stored.
        if (BleUtils.isAllZero(base.lockKeyA)) {
            BleUtils.logMessage("writeLocalLockItemBase  无效KeyA");
            return;
        }
        // primaryDevice and secondaryDevice are checked separately because they need not be list
        // entries; in the list only the first match is updated, and none of these updates writes
        // ATLockItem.
        if (primaryDevice != null && Arrays.equals(primaryDevice.getRawData(), keyData)) {
            primaryDevice.alias = base.alias;
            primaryDevice.lockKeyA = base.lockKeyA;
            primaryDevice.lockKeyD = base.lockKeyD;
            primaryDevice.deviceTime = base.deviceTime;
            primaryDevice.rentMode = base.rentMode;
        }
        if (secondaryDevice != null && Arrays.equals(secondaryDevice.getRawData(), keyData)) {
            secondaryDevice.alias = base.alias;
            secondaryDevice.lockKeyA = base.lockKeyA;
            secondaryDevice.lockKeyD = base.lockKeyD;
            secondaryDevice.deviceTime = base.deviceTime;
            secondaryDevice.rentMode = base.rentMode;
        }
        for (LockDevice device : devices) {
            if (Arrays.equals(device.getRawData(), keyData)) {
                device.alias = base.alias;
                device.lockKeyA = base.lockKeyA;
                device.lockKeyD = base.lockKeyD;
                device.deviceTime = base.deviceTime;
                device.rentMode = base.rentMode;
                break;
            }
        }
        // The original ciphertext, not the decrypted record, is stored under the key's hex folder
        // with the server timestamp, the form loadLockItemBase later decrypts.
        String deviceUuid = BleUtils.bytesToHex(keyData);
        String fileName = deviceUuid + "/LockItemBase";
        storage.saveWithTime(fileName, data, lastModified);
    }

    public void handleLockAttach(FileChunkSyncPacket pkt) {
        if (pkt.resultCode == 0) {
            // Same checks as handleLockItemBase but for a 128-byte LockAttach body; the device
            // must be named by a 32-character hex segment, with no pairCode case.
            if (pkt.data.length == 128) {
                if (pkt.url.endsWith("LockAttach")) {
                    byte[] keyData = null;
                    String[] parts = TextUtils2.split(pkt.url, "/");
                    if (parts.length > 1 && parts[1].length() == 32) {
                        keyData = TextUtils2.hexToBytes(parts[1]);
                    }
                    if (keyData == null) {
                        return;
                    }
                    writeLockAttach(pkt.data, keyData, pkt.lastModified);
                }
            }
        }
    }

    public void writeLockAttach(byte[] data, byte[] keyData, Date lastModified) {
        byte[] decrypted = CryptoUtil.decrypt(data, keyData);
        // A matching primaryDevice or secondaryDevice gets the decrypted alias and a full
        // saveDevice, which writes ATLockItem; other list entries are reached only through
        // saveDevice's MAC match.
        if (primaryDevice != null && Arrays.equals(primaryDevice.getRawData(), keyData)) {
            primaryDevice.setAlias(decrypted);
            saveDevice(primaryDevice);
        }
        if (secondaryDevice != null && Arrays.equals(secondaryDevice.getRawData(), keyData)) {
            secondaryDevice.setAlias(decrypted);
            saveDevice(secondaryDevice);
        }
        String deviceUuid = BleUtils.bytesToHex(keyData);
        String fileName = deviceUuid + "/LockAttach";
        // Stored still encrypted with the device key, as loadLockAttach expects.
        storage.saveWithTime(fileName, data, lastModified);
    }

    /**
     * uuid/LockAttach
     * [LockAttach(128)]
     */
    public void loadLockAttach(LockDevice device) {
        if (device.deviceUuid == null || BleUtils.isAllZero(device.getRawData())) {
            return;
        }
        String fileName = device.deviceUuid + "/LockAttach";
        byte[] bytes  = storage.readBytes(fileName);
        if (bytes != null) {
            // Only a 128-byte file is used; the alias is decrypted with the device's raw data.
            if (bytes.length == 128) {
                byte[] decrypted = CryptoUtil.decrypt(bytes, device.getRawData());
                device.setAlias(decrypted);
            }
        }
    }

    // 读取一键开门、远程管理密码、本地密码、门锁基础信息及附加属性
    public void loadDeviceExtras(LockDevice device) {
        // Called by readDeviceItem for every parsed record; House and KeyC are not read here.
        loadOneKey(device);
        loadRemotePassword(device);
        loadLocalPassword(device);
        loadLockItemBase(device);
        loadLockAttach(device);
    }

    /**
     * uuid/UserInfo
     */
    public void saveUsers(LockDevice device) {
        // Exactly 40 user entries are required; any other count logs and returns before anything
        // is written or sent.
        if (device.lockStates.length != 40) {
            BleUtils.logMessage("严重错误，用户数量不是40个");
            return;
        }
        try {
            // 1360 is only the initial buffer size; the stream grows if the entries need more.
            ByteArrayOutputStream os = new ByteArrayOutputStream(1360);
            for (int i=0; i<device.lockStates.length; i++) {
                UserAccountFull info = device.lockStates[i];
                os.write(info.toBytes());
                // For each entry with userId 0 the matching keySlots slot is reset to a blank
                // CardholderRecord, so keySlots needs at least 40 slots.
                if (info.userId == 0) {
                    device.keySlots[i] = new CardholderRecord();
                }
            }
            // Encrypted with the device's raw data; the same bytes are uploaded and saved locally,
            // so the server and local copies match.
            byte[] fileBytes = CryptoUtil.encrypt(os.toByteArray(), device.getRawData());
            os.close();
            // 上传到服务器
            UploadFilePacket pkt = new UploadFilePacket();
            pkt.url = "/device/" + device.deviceUuid + "/UserInfo";
            pkt.content = fileBytes;
            pkt.modifiedTime = new Date();
            pkt.deviceId = 0;
            LockSessionManager.getInstance().send(pkt);
            // 本地保存
            String fileName = device.deviceUuid + "/UserInfo";
            storage.save(fileName, fileBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /** 获取所有用户信息 */
    public UserAccountFull[] readUsers(byte[] keyData) {
        // Starts from UserAccountFull.newArray(), which is returned as is when no file exists; a
        // wrong count is only logged, so callers can still receive a null or non-40 array.
        UserAccountFull[] infos = UserAccountFull.newArray();
        String deviceUuid = BleUtils.bytesToHex(keyData);
        String fileName = deviceUuid + "/UserInfo";
        byte[] writeBuf  = storage.readBytes(fileName);
        if (writeBuf != null) {
            byte[] decrypted = CryptoUtil.decrypt(writeBuf, keyData);
            infos = UserAccountFull.parseAll(decrypted);
        }
        if (infos == null || infos.length != 40) {
            BleUtils.logMessage("readLocalUsers 严重错误");
        }
        return infos;
    }

    public LockSettings readLockStatus(byte[] keyData) {
        String deviceUuid = BleUtils.bytesToHex(keyData);
        String fileName = deviceUuid + "/LockStatus";
        byte[] writeBuf = storage.readBytes(fileName);
        // A missing file yields a default LockSettings; a present file is decrypted with keyData.
        LockSettings status = new LockSettings();
        if (writeBuf != null) {
            byte[] decrypted = CryptoUtil.decrypt(writeBuf, keyData);
            status = new LockSettings(decrypted);
        }
        return status;
    }

    /**
     * uuid/UserItem
     */
    public void saveUserItems(LockDevice device) {
        try {
            // Unlike saveUsers there is no count check; every keySlots entry is written in order,
            // and 1280 is only the initial capacity.
            ByteArrayOutputStream os = new ByteArrayOutputStream(1280);
            for (CardholderRecord info : device.keySlots) {
                os.write(info.toBytes());
            }
            byte[] fileBytes = CryptoUtil.encrypt(os.toByteArray(), device.getRawData());
            os.close();
            // 上传到服务器
            UploadFilePacket pkt = new UploadFilePacket();
            pkt.url = "/device/" + device.deviceUuid + "/UserItem";
            pkt.content = fileBytes;
            pkt.modifiedTime = new Date();
            pkt.deviceId = 0;
            LockSessionManager.getInstance().send(pkt);
            // 本地保存
            String fileName = device.deviceUuid + "/UserItem";
            storage.save(fileName, fileBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public CardholderRecord[] readUserItems(byte[] keyData) {
        // Same pattern as readUsers: the default array is kept when no file exists, and a null or
        // non-40 result is logged but still returned.
        CardholderRecord[] infos = CardholderRecord.newArray();
        String deviceUuid = BleUtils.bytesToHex(keyData);
        String fileName = deviceUuid + "/UserItem";
        byte[] writeBuf  = storage.readBytes(fileName);
        if (writeBuf != null) {
            byte[] decrypted = CryptoUtil.decrypt(writeBuf, keyData);
            infos = CardholderRecord.parseAll(decrypted);
        }
        if (infos == null || infos.length != 40) {
            BleUtils.logMessage("readLocalUserItems 严重错误");
        }
        return infos;
    }

    // 读取用户信息及锁状态
    public void loadUsers(LockDevice device) {
        // All three reads take the device's raw data as both the folder name source and the
        // decryption key; a null device is ignored.
        if (device != null) {
            device.lockStates = readUsers(device.getRawData());
            device.keySlots = readUserItems(device.getRawData());
            device.settings = readLockStatus(device.getRawData());
        }
    }

    /** 读取本地授权手机号 */
    public void loadGrantPhones(LockDevice item) {
        try {
            // The list is cleared first, so a missing file or a read error leaves it empty.
            item.historyNames.clear();
            String fileName = item.deviceUuid + "/GrantPhones";
            byte[] bytes = storage.readBytes(fileName);
            if (bytes != null) {
                String str = new String(bytes, "utf-8");
                BleUtils.logMessage("本地授权手机号-->" + str);
                // Entries are split on commas without trimming; for example, "a,b" adds two
                // entries.
                String[] phones = str.split(",");
                if (phones == null || phones.length <= 0) {
                    return;
                }
                for (String phone : phones) {
                    item.historyNames.add(phone);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * uuid/House
     * [utf-8 string json object]
     */
    public void loadHouse(LockDevice device) {
        try {
            // Stored as plain UTF-8 JSON, not encrypted; a parse error is caught and leaves
            // passwordStore unchanged.
            if (BleUtils.isAllZero(device.getRawData())) {
                return;
            }
            String fileName = device.deviceUuid + "/House";
            byte[] fileBuf = storage.readBytes(fileName);
            if (fileBuf == null) {
                return;
            }
            JSONObject obj = JSONObject.parseObject(ByteUtils.decodeString(fileBuf, "utf-8"));
            device.passwordStore = new RoomInfo(obj);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveHouse(LockDevice device, RoomInfo houseInfo2) {
        saveHouse(device, houseInfo2.toJson());
    }

    public void saveHouse(LockDevice device, JSONObject obj) {
        try {
            // The roomCode check reads the device's current passwordStore, not the object being
            // saved; the passed JSON is written, but passwordStore is not replaced.
            RoomInfo houseInfo = device.passwordStore;
            if (BleUtils.isAllZero(device.getRawData())) {
                return;
            }
            if (BleUtils.isAllZero(houseInfo.roomCode)) {
                return;
            }
            if (obj == null) {
                return;
            }
            String content = obj.toString();
            byte[] fileBuf = content.getBytes("utf-8");
            String fileName = device.deviceUuid + "/House";
            storage.save(fileName, fileBuf);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean downloadVirtualCard(DeviceInfoRequest req) {
        VirtualCard virtualCard = req.card;
        byte[] writeBuf = req.extra;

        // The card is decrypted from req.extra with req.idBytes and the store's device uuid; only
        // on success are the card and download code saved and true returned.
        VirtualCard card = VirtualCard.decrypt(writeBuf, req.idBytes, storage.getDevUuid());
        if (card == null) {
            BleUtils.logMessage("下载虚拟卡失败");
            return false;
        }
        storage.saveCard(card);
        storage.saveDownloadCode(req.idBytes);
        BleUtils.logMessage("下载虚拟卡成功");
        return true;
    }

    public LockDevice findDeviceByQuery(LockAuth query) {
        for (LockDevice device : devices) {
            // A device matches if its raw data equals the query's lock bytes or its btMac equals
            // the query's; the first such device in list order is returned.
            if (Arrays.equals(device.getRawData(), query.toLockBytes())) {
                return device;
            }
            if (Arrays.equals(device.btMac, query.btMac)) {
                return device;
            }
        }
        return null;
    }

    /**
     * HotelDefaultTime
     */
    public TimeSlot loadDefaultTime() {
        TimeSlot ti = new TimeSlot();
        // Uses the same load and store pair as the configs, under HotelDefaultTime.
        storage.load(ti, "HotelDefaultTime");

        return ti;
    }

    public void saveDefaultTime(TimeSlot ti) {
        storage.store(ti, "HotelDefaultTime");
    }


    public void clearRemoteKey(LockDevice item) {
        // Delegates to clearRemotePassword, so the local password is cleared too.
        clearRemotePassword(item);
    }

    public void saveOneKey(LockDevice item) {
        try {
            // The list entry is refreshed first; the file is then rebuilt from bindingCode and
            // userId.
            saveDevice(item, false);
            DataWriter dw = new StreamDataWriter(32);
            dw.writeBytes(item.bindingCode);
            dw.writeByte(item.getUserId());
            // The layout is bindingCode, one userId byte and 15 padding bytes; with a 16-byte
            // bindingCode this totals 32, the size loadOneKey reads back.
            dw.writePadding(15);
            byte[] encrypted = CryptoUtil.encrypt(dw.toBytes(), key);
            dw.close();
            String fileName = item.deviceUuid + "/OneKey";
            storage.save(fileName, encrypted);
            BleUtils.logFormat("保存本地一键开门信息,userId = %d BindingCodeAES--> %s", item.getUserId(), BleUtils.bytesToHexString(item.bindingCode));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadOneKey(LockDevice item) {
        String fileName = item.deviceUuid + "/OneKey";
        byte[] fileBytes = storage.readBytes(fileName);
        // Only a 32-byte file is read; any other size leaves bindingCode and userId unchanged.
        if (fileBytes != null && fileBytes.length == 32) {
            byte[] decrypted = CryptoUtil.decrypt(fileBytes, key);
            DataReader dr = new StreamDataReader(decrypted);
            item.bindingCode = dr.readBytes(16);
            item.setUserId(dr.readByte());
            dr.close();
            BleUtils.logFormat("读取本地一键开门信息,userId = %d BindingCodeAES--> %s", item.getUserId(), BleUtils.bytesToHexString(item.bindingCode));
        }
    }

    public void clearOneKey(LockDevice item) {
        // userId is zeroed in memory before the file is removed, and the list entry is then
        // refreshed.
        item.setUserId((byte) 0);
        String fileName = item.deviceUuid + "/OneKey";
        storage.delete(fileName);
        saveDevice(item, false);
    }

    // 保存远程管理密码
    public void saveRemotePassword(LockDevice device) {
        try {
            saveDevice(device, false);
            DataWriter dw = new StreamDataWriter(16);
            // The 12-byte string field plus 4 padding bytes gives 16, the only size
            // loadRemotePassword accepts.
            dw.writeUtf8String(device.remotePwd, 12);
            dw.writePadding(4);
            byte[] encrypted = CryptoUtil.encrypt(dw.toBytes(), key);
            dw.close();
            String fileName = device.deviceUuid + "/RMP";
            storage.save(fileName, encrypted);
            // buildKey runs after the password is stored and before uploadKeyC, so the uploaded
            // keyC reflects any change buildKey makes.
            device.buildKey();
            uploadKeyC(device);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    // 读取远程管理密码，存放在 uuid/RMP 文件中
    public void loadRemotePassword(LockDevice item) {
        String fileName = item.deviceUuid + "/RMP";
        byte[] fileBytes = storage.readBytes(fileName);
        if (fileBytes != null && fileBytes.length == 16) {
            byte[] decrypted = CryptoUtil.decrypt(fileBytes, key);
            DataReader dr = new StreamDataReader(decrypted);
            item.remotePwd = dr.readUtf8String(12);
            dr.close();
        }
    }
    // 删除远程管理密码和本地密码
    public void clearRemotePassword(LockDevice item) {
        // Clears both passwords and both files, so a remote-password clear also drops the local
        // password.
        item.remotePwd = "";
        item.lockPwd = "";
        storage.delete(item.deviceUuid + "/RMP");
        storage.delete(item.deviceUuid + "/LP");
        saveDevice(item, false);
        BleUtils.logMessage("清空本地远程管理密码");
    }
    // 保存本地密码
    public void saveLocalPassword(LockDevice item) {
        try {
            saveDevice(item, false);
            DataWriter dw = new StreamDataWriter(16);
            // Same 12 plus 4 equals 16 byte layout as RMP, read back by loadLocalPassword.
            dw.writeUtf8String(item.lockPwd, 12);
            dw.writePadding(4);
            byte[] encrypted = CryptoUtil.encrypt(dw.toBytes(), key);
            dw.close();
            String fileName = item.deviceUuid + "/LP";
            storage.save(fileName, encrypted);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void loadLocalPassword(LockDevice item) {
        String fileName = item.deviceUuid + "/LP";
        byte[] fileBytes = storage.readBytes(fileName);
        if (fileBytes != null && fileBytes.length == 16) {
            byte[] decrypted = CryptoUtil.decrypt(fileBytes, key);
            DataReader dr = new StreamDataReader(decrypted);
            item.lockPwd = dr.readUtf8String(12);
            dr.close();
        }
    }

    public void clearLocalPassword(LockDevice item) {
        item.lockPwd = "";
        String fileName = item.deviceUuid + "/LP";
        storage.delete(fileName);
        saveDevice(item, false);
    }

    public void removeDeviceQuery(long authId) {
        // Removes only the first query whose roomAuthId equals authId; later duplicates stay in
        // the list.
        boolean exists = false;
        int i;
        for (i=0; i<deviceQueries.size(); i++) {
            LockAuth item = deviceQueries.get(i);
            if (item.roomAuthId == authId) {
                exists = true;
                break;
            }
        }
        if (exists) {
            deviceQueries.remove(i);
        }
    }

    //把KeyC上传服务器
    public void uploadKeyC(LockDevice device){
        BleUtils.logMessage("准备上传文件KeyC");
        BleUtils.logMessage(device.toString());
        byte[] keyC = device.keyC;
        UploadFilePacket pkt = new UploadFilePacket();
        // Devices in state four-or-five or state five are uploaded under pairCode, the others
        // under deviceUuid; the local copy is written only by saveKeyC.
        if(device.isStateFourOrFive() || device.isStateFive()) {
            pkt.url = "/device/" + device.pairCode + "/KeyC";
        }else {
            pkt.url = "/device/" + device.deviceUuid + "/KeyC";
        }
        //keyC用keyData来加密
        pkt.content = CryptoUtil.encrypt(keyC, device.getRawData());
        LockSessionManager.getInstance().send(pkt);

    }
    //存本地
    public void saveKeyC(LockDevice device){
        String fileName = device.deviceUuid + "/KeyC";
        //keyC用keyData来加密存储
        byte[] encrypted = CryptoUtil.encrypt(device.keyC, device.getRawData());
        storage.save(fileName, encrypted);
    }
    //读本地
    public void loadKeyC(LockDevice item){
        String fileName = item.deviceUuid + "/KeyC";
        byte[] fileBytes = storage.readBytes(fileName);
        // Only a 16-byte file is decrypted; otherwise keyC keeps its current value.
        if (fileBytes !=null && fileBytes.length == 16) {
            item.keyC = CryptoUtil.decrypt(fileBytes,item.getRawData());
        }

    }

    /**
     * A subclass can override this to change where init roots the store.
     */
    protected String getBaseDir() {
        return "/RF/Lock/Res";
    }
}
