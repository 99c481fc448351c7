/*
 * Holds the app-wide state of a lock client as one shared instance, returned by clearConfig. The
 * state covers a 40-slot user table, two emergency-key slots, a 1200-slot table of open-door
 * records, the record filter window, the phone contact list and many screen flags. Users and
 * records come from the lock page by page: requestUserList and requestRecords send a command
 * through LockCommandSender, and the matching on...Response method stores the page and asks for
 * the next until the lock runs out. rebuildUserList and buildRecordItems then turn the raw tables
 * into the ordered lists the screens show, while init resets the tables and loads phone contacts
 * in the background half a second later.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;

import com.at.lock.R;
import com.core.activity.MainActivity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Builds on DeviceManager; the primary device, the saved device list and the context it keeps are
 * read and updated by the methods below.
 */
public final class DataCenter extends DeviceManager {

    /**
     * Created when the class loads; the private constructor keeps it the only instance.
     */
    private static DataCenter instance = new DataCenter();
    /**
     * The three open-way tables are parallel and indexed by a record's event type byte; entry 0 is
     * the unknown way, and getOpenWayStyle reads them only for types 1 to 13.
     */
    public static final String[] openWayNames = {"未知", "指纹", "刷卡", "密码盘", "蓝牙密码", "应急钥匙", "本地联动", "暴力", "手机一键开门", "蓝牙钥匙", "手机授权开门失败", "手机授权", "租客密码", "SOS"};
    public static final int[] openWayIcons = {R.drawable.open_way_break, R.drawable.open_way_fp, R.drawable.open_way_nfc, R.drawable.open_way_pwd, R.drawable.open_way_pwd, R.drawable.open_way_key, R.drawable.open_way_local, R.drawable.open_way_break, R.drawable.open_way_one_key, R.drawable.open_way_bt_key, R.drawable.open_way_remote_phone, R.drawable.open_way_remote_phone, R.drawable.open_way_pwd, R.drawable.open_way_sos};
    public static final int[] openWayLineColors = {R.drawable.red_linev, R.drawable.green_linev, R.drawable.blue_linev, R.drawable.yellow_linev, R.drawable.yellow_linev, R.drawable.red_linev, R.drawable.blue_linev, R.drawable.red_linev, R.drawable.blue_linev, R.drawable.yellow_linev, R.drawable.green_linev, R.drawable.green_linev, R.drawable.yellow_linev, R.drawable.red_linev};
    public LockDevice remoteDevice = new LockDevice();
    /**
     * Slot i holds the user whose id is i+1; initUsersAndKeys and resetUsers replace the array
     * with 40 empty accounts.
     */
    public UserAccountFull[] users = UserAccountFull.newArray();

    public UserAccountFull selectedUser = null;
    public List<UserAccountFull> emergencyKeys = null;
    public MainActivity activity;
    /**
     * Filled with 1000 invalid placeholders by initUsersAndKeys; record paging in this class
     * writes to recordList2.
     */
    public List<IndexedPacket> records = null;
    /**
     * First user id of the next page asked from the lock; onUserListResponse moves it five ids on
     * after each page.
     */
    public int nextUserId = 1;
    /**
     * Set once a response would move the page start past 40; requestUserList sends nothing after
     * that.
     */
    public boolean userListFull = false;
    public boolean refreshPending = false;
    public GregorianCalendar startTime = new GregorianCalendar();
    public GregorianCalendar endTime = new GregorianCalendar();
    public String filterName = "";
    public boolean contactsLoaded = false;
    /**
     * One entry per phone number, filled by loadContacts; once it is non-empty, later loads return
     * at once.
     */
    public List<ContactInfo> contacts = new ArrayList<>();
    /**
     * Keyed by contact id; it stops a contact from being expanded twice and ends up holding the
     * last number read for that contact.
     */
    public HashMap<Integer, ContactInfo> contactsById = new HashMap<>();
    public boolean isLoadingContacts = false;
    public boolean recordsLoaded = false;
    /**
     * Slot n holds the record with index n; onRecordResponse overwrites slots in place instead of
     * appending.
     */
    public List<IndexedPacket> recordList2 = new ArrayList<>();
    /**
     * Display rows derived from recordList2; buildRecordItems clears and rebuilds the whole list
     * on every call.
     */
    public List<RecordItem> recordItems = new ArrayList<>();
    public int recordCount;
    public ResourceProvider resourceProvider = null;
    public int syncState;
    public int pageIndex;
    public ContactInfo currentContact;
    public float density;
    public boolean isBusy;
    public int pendingCount;
    /**
     * Start index of the next record page; onRecordResponse sets it ten past the start of the page
     * just received.
     */
    private int nextRecordId = 0;
    private final int pageSize = 10;
    public boolean isEditing = false;
    public int fingerMode = 1;
    /**
     * Set when the lock answers with an empty page; requestRecords sends nothing more until
     * resetRecords clears it.
     */
    private boolean recordsComplete = false;
    public boolean isLoading;
    /**
     * Start of the contact load, used only to log how many seconds it took; the delayed runnable
     * resets it just before the task starts.
     */
    private long startMillis = System.currentTimeMillis();
    public boolean isConnected = false;
    /**
     * When false, toRecordItem drops records outside startTime..endTime and records whose user is
     * not enabled in userList.
     */
    public boolean filterEnabled = true;
    /**
     * Display list in privilege order with two pseudo entries at the end; each entry's flag
     * selects that user for record filtering through isUserEnabled.
     */
    public List<UserAccountFull> userList = new ArrayList<>();
    // 设置页状态
    public boolean hasPassword = false;
    public boolean hasFinger = false;
    public String setupTip = "";
    public boolean adminPending = false;
    public boolean userTouched = false;
    public int pendingMode = 0;
    public boolean adminReady = false;
    public boolean needRelogin = false;
    public boolean adminQueryPending = false;
    // 屏幕尺寸
    public int screenWidth;
    public int screenHeight;
    // 用户和指纹
    public boolean fingerPending = true;
    public boolean pendingBind = false;
    public boolean firstUser = false;
    public int userRole = 0;
    public boolean passwordSet = false;
    public UserAccountFull tenantAdmin = null;
    public int bindMode = 0;
    public boolean bindChecked = false;
    // GSM
    public boolean gsmOpened = false;
    public List<String> gsmNumbers = null;
    public boolean skipGsmRead = false;
    public int pickedContactIndex = 0;
    public boolean syncPending = false;
    // 网关记录
    public String recordFilePath = "";
    public String recordTitle = "";
    public int recordType = 0;
    public int recordLength = 0;
    public LockDevice selectedLock = null;
    // 当前网关
    public LockDevice gateway = null;
    public boolean remoteMode = false;
    public boolean autoConnect = true;
    // 授权
    public boolean contactPicked = false;
    public boolean grantDone = false;
    public boolean grantChanged = false;
    public boolean useDefaultDevice = false;
    public boolean useHotelDevice = false;
    public boolean isResidentGrant = false;
    public boolean keepDraft = false;
    public LockAuth selectedGrant = null;
    public LockAuth editingAuth = null;
    public CardholderRecord selectedRecord = null;
    public CardholderRecord draftRecord = null;
    public CardholderRecord newRenter = null;
    public CardholderRecord selectedRenter = null;

    private DataCenter() {
    }

    /**
     * Reads every phone row sorted by the locale sort key. The first time a contact id appears, it
     * queries all phone rows of that contact and adds one ContactInfo per number, with the name,
     * sort key, photo and lookup key taken from the outer row. Later outer rows for the same id
     * are skipped, so a contact with two numbers gives two entries, not four. Runs on
     * LoadContactsTask's background thread.
     */
    private void loadContacts() {
        // Returns at once when contacts are already loaded, so a repeated task does not duplicate
        // entries.
        if (this.contacts.size() > 0) {
            return;
        }
        Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {"_id", "display_name", "data1", "sort_key", "contact_id", "photo_id", "lookup"};
        Cursor phones = context.getContentResolver().query(uri, projection, null, null, "sort_key COLLATE LOCALIZED asc");
        if (phones != null && phones.getCount() > 0) {
            // Fresh collections are made only when the query returns rows; on a null or empty
            // cursor the old ones stay.
            this.contactsById = new HashMap<>();
            this.contacts = new ArrayList<>();
            phones.moveToFirst();
            for (int i = 0; i < phones.getCount(); ++i) {
                phones.moveToPosition(i);
                String name = phones.getString(1);
                String number = phones.getString(2);
                String sortKey = phones.getString(3);
                int contactId = phones.getInt(4);
                Long photoId = phones.getLong(5);
                String lookupKey = phones.getString(6);
                if (!this.contactsById.containsKey(contactId)) {
                    Cursor phones2 = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "contact_id = " + contactId, null, null);
                    while (phones2.moveToNext()) {
                        String strPhoneTemp = phones2.getString(phones2.getColumnIndex("data1"));
                        ContactInfo contactInfo = new ContactInfo();
                        contactInfo.setName(name);
                        contactInfo.setPhone(strPhoneTemp);
                        contactInfo.setSortKey(sortKey);
                        contactInfo.setPhotoId(photoId);
                        contactInfo.setLookupKey(lookupKey);
                        this.contacts.add(contactInfo);
                        // Each put overwrites the previous number, so the map keeps the contact's
                        // last number, while containsKey still blocks a second expansion.
                        this.contactsById.put(contactId, contactInfo);
                        BleUtils.logFormat("%s %s", contactInfo.getPhone(), contactInfo.getSortKey());
                    }
                    phones2.close();
                }
            }
        }
        if (phones != null) {
            phones.close();
        }
        // Whole seconds since startMillis, which the delayed runnable set just before this task
        // started.
        long costTime = (System.currentTimeMillis() - this.startMillis) / 1000L;
        Logger.log("联系人总数" + this.contacts.size());
        Logger.log("获取通讯录耗时(秒)" + costTime);
    }

    /**
     * Only returns the shared instance; it clears nothing.
     */
    public static DataCenter clearConfig() {
        return instance;
    }

    @Override
    public void init(Context context) {
        super.init(context);
        BleUtils.logMessage("DataCenter initApp");
        this.initUsersAndKeys();
        this.resetFilterDates();
        this.resetRecords();
        this._scheduleRecordLoad();
    }

    /**
     * Waits 500 ms on the handler, then starts LoadContactsTask so the contact query runs off the
     * calling thread.
     */
    private void _scheduleRecordLoad() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataCenter.this.startMillis = System.currentTimeMillis();
                Logger.log("开始获取通讯录");
                new LoadContactsTask().execute();
            }
        }, 500L);

    }

    /**
     * The same resets as init, but without the contact load.
     */
    public void loadConfig() {
        this.initUsersAndKeys();
        this.resetFilterDates();
        this.resetRecords();
    }

    /**
     * Clears the paired, linked and connected flags of the primary device and saves it before
     * resetting the tables, so isReady reports false afterwards.
     */
    public void loadSkConfig() {
        if (this.primaryDevice != null) {
            this.primaryDevice.paired = false;
            this.primaryDevice.linked = false;
            this.primaryDevice.connected = false;
            this.saveDevice(this.primaryDevice, false);
        }
        this.loadConfig();
    }

    /**
     * True only when a primary device exists and its linked flag is set.
     */
    public boolean isReady() {
        return this.primaryDevice != null && this.primaryDevice.linked;
    }

    /**
     * Rebuilds three tables: 40 empty users, emergency-key slots A and B with id 0, and 1000
     * invalid records. Throughout this class an id of 0 marks a slot as free.
     */
    private void initUsersAndKeys() {
        this.nextUserId = 1;
        this.userListFull = false;
        this.users = new UserAccountFull[40];

        int i;
        for (i = 0; i < this.users.length; ++i) {
            this.users[i] = new UserAccountFull();
        }

        this.emergencyKeys = new ArrayList<>(2);

        // 65 and 66 are the character codes of A and B, which become the letter suffix of each
        // slot name.
        for (i = 65; i <= 66; ++i) {
            UserAccountFull user = new UserAccountFull();
            user.userId = 0;
            user.userName = "应急钥匙" + (char) i;
            this.emergencyKeys.add(user);
        }

        this.records = new ArrayList<>(1000);

        for (i = 0; i < 1000; ++i) {
            IndexedPacket ir = new IndexedPacket();
            ir.index = i;
            ir.valid = false;
            ir.index2 = 0;
            this.records.add(ir);
        }

    }

    /**
     * Resets only the user table and its paging state; emergency keys and records stay as they
     * are.
     */
    public void resetUsers() {
        this.nextUserId = 1;
        this.userListFull = false;
        this.users = new UserAccountFull[40];

        for (int i = 0; i < this.users.length; ++i) {
            this.users[i] = new UserAccountFull();
        }

    }

    /**
     * Ids 1 to 40 map to slot id-1 and return the stored object, which may be an empty account.
     * Any other id, such as 0 or a negative pseudo id, gets a new unsaved account with a
     * keypad-password name and privilege 0. For example, id -2 gives index -3 and takes this
     * branch.
     */
    public UserAccountFull getUserById(byte userId) {
        int index = userId - 1;
        if (index >= 0 && index < this.users.length) {
            return this.users[index];
        } else {
            UserAccountFull user = new UserAccountFull();
            user.userId = userId;
            user.privilege = 0;
            user.userName = "键盘密码";
            Logger.logFormat("警告！！！ 未找到用户ID= 0x%02X", userId);
            return user;
        }
    }

    /**
     * Returns the privilege-1 users in slot order; canAddUser and canDeleteUser use this group and
     * limit it to three.
     */
    public List<UserAccountFull> getUsers() {
        List<UserAccountFull> list = new ArrayList<>(3);

        for (int i = 0; i < this.users.length; ++i) {
            UserAccountFull user = this.users[i];
            if (user.privilege == 1) {
                list.add(user);
            }
        }

        return list;
    }

    /**
     * Allows the save while fewer than three privilege-1 users exist. At exactly three, a user
     * without privilege 1 is allowed, and a privilege-1 user only if its id is already one of the
     * three; so an existing one can be edited but a fourth cannot be added. With more than three
     * it refuses.
     */
    public boolean canAddUser(UserAccountFull user) {
        List<UserAccountFull> devices = this.getUsers();
        if (devices.size() < 3) {
            return true;
        } else if (devices.size() == 3) {
            if (user.privilege != 1) {
                return true;
            } else {
                boolean existingAdmin = false;

                for (UserAccountFull other : devices) {
                    if (other.userId == user.userId) {
                        existingAdmin = true;
                        break;
                    }
                }

                return existingAdmin;
            }
        } else {
            return false;
        }
    }

    /**
     * Refuses only when the given id belongs to the single privilege-1 user in the table and the
     * passed object itself does not carry privilege 1; every other case returns true.
     */
    public boolean canDeleteUser(UserAccountFull user) {
        List<UserAccountFull> devices = new ArrayList<>(3);
        boolean existingAdmin = false;

        for (int i = 0; i < this.users.length; ++i) {
            UserAccountFull other = this.users[i];
            if (other.privilege == 1) {
                devices.add(other);
                if (other.userId == user.userId) {
                    existingAdmin = true;
                }
            }
        }

        if (devices.size() == 1 && existingAdmin && user.privilege != 1) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A privilege-1 current user may act on a user without privilege 1 only if all three
     * fingerprints are enrolled; every other case is allowed.
     */
    public boolean checkPermission(UserAccount currentUser, UserAccountFull user) {
        if (currentUser.privilege == 1 && user.privilege != 1) {
            return user.fingerprint0 && user.fingerprint1 && user.fingerprint2;
        } else {
            return true;
        }
    }

    /**
     * Puts a fresh account with id 0 into slot id-1, which frees it for findFreeUser. It then
     * removes the first userList entry with that id and rebuilds the list. Ids outside 1 to 40
     * change nothing.
     */
    public void removeUser(byte userId) {
        int index = userId - 1;
        if (index >= 0 && index < this.users.length) {
            UserAccountFull user = new UserAccountFull();
            user.userId = 0;
            this.users[index] = user;

            boolean found = false;

            int i;
            for (i = 0; i < this.userList.size(); ++i) {
                if (this.userList.get(i).userId == userId) {
                    found = true;
                    break;
                }
            }

            // i points at the match only when found is true; otherwise it equals the list size.
            if (found) {
                this.userList.remove(i);
                this.rebuildUserList();
            }
        }

    }

    /**
     * Ignores null, id 0 and any id outside 1 to 40, so the negative pseudo ids never reach the
     * table. A stored user replaces the userList entry with the same id and takes over that
     * entry's flag, so a filter selection survives a refresh; a new id is appended. Either way the
     * list is rebuilt.
     */
    public void saveUser(UserAccountFull user) {
        if (user != null) {
            if (user.userId != 0) {
                int index = user.userId - 1;
                if (index >= 0 && index < this.users.length) {
                    if (user.userId == -3) {
                        user.userName = "密码";
                    }
                    Logger.logFormat("userId = %d ,name = %s", new Object[]{user.userId, user.userName});
                    this.users[index] = user;

                    int i;
                    for (i = 0; i < this.userList.size(); ++i) {
                        UserAccountFull item2 = this.userList.get(i);
                        if (item2.userId == user.userId) {
                            user.flag = item2.flag;
                            this.userList.set(i, user);
                            this.rebuildUserList();
                            return;
                        }
                    }

                    this.userList.add(user);
                    this.rebuildUserList();
                }
            }
        }
    }

    /**
     * Reorders userList into privilege 1, 2 and 3 groups, keeping order within each group, and
     * drops id-0 entries and every other privilege. It then appends fresh password (-3) and
     * emergency-key (-2) pseudo entries with flag false. The old pseudo entries have privilege 0
     * and are dropped, so repeated rebuilds keep exactly one of each.
     */
    private void rebuildUserList() {
        List<UserAccountFull> users01 = new ArrayList<>(3);
        List<UserAccountFull> users13 = new ArrayList<>();
        List<UserAccountFull> users48 = new ArrayList<>();

        int i;
        for (i = 0; i < this.userList.size(); ++i) {
            UserAccountFull item = this.userList.get(i);
            if (item.userId != 0) {
                if (item.privilege == 1) {
                    users01.add(item);
                } else if (item.privilege == 2) {
                    users13.add(item);
                } else if (item.privilege == 3) {
                    users48.add(item);
                }
            }
        }

        List<UserAccountFull> mergedUserList = new ArrayList<>();
        if (users01.size() > 0) {
            mergedUserList.addAll(users01);
        }

        if (users13.size() > 0) {
            mergedUserList.addAll(users13);
        }

        if (users48.size() > 0) {
            mergedUserList.addAll(users48);
        }

        UserAccountFull itempwd = new UserAccountFull();
        itempwd.userName = "密码";
        itempwd.privilege = 0;
        itempwd.userId = -3;
        itempwd.flag = false;
        mergedUserList.add(itempwd);
        UserAccountFull key = new UserAccountFull();
        key.userName = "应急钥匙";
        key.privilege = 0;
        key.userId = -2;
        key.flag = false;
        mergedUserList.add(key);
        this.userList = mergedUserList;
    }

    /**
     * Saves the entries in order; userList is rebuilt after each one.
     */
    public void saveUsers(List<UserAccountFull> users) {
        for (int i = 0; i < users.size(); ++i) {
            this.saveUser(users.get(i));
        }

    }

    /**
     * Re-decodes names from their password bytes, using fullPwd as a charset name, for every used
     * table slot, for the users attached to display rows and for the raw records. An unknown
     * charset name prints the stack trace and leaves that name unchanged.
     */
    public void readDeviceItem(String fullPwd) {
        for (int i = 0; i < this.users.length; ++i) {
            UserAccountFull user = this.users[i];
            if (user.userId != 0) {
                try {
                    user.userName = new String(user.password, fullPwd);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        for (RecordItem item : this.recordItems) {
            if (item.lineType != null && item.lineType.target != null) {
                try {
                    item.lineType.target.userName = new String(item.lineType.target.password, fullPwd);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

        for (IndexedPacket item : this.recordList2) {
            if (item.target != null) {
                try {
                    item.target.userName = new String(item.target.password, fullPwd);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Collects the table slots whose id is not 0 and lies between UserConfig.minId and maxId. They
     * are grouped by privilege 1 to 7 in that order, in slot order within each group, and other
     * privileges are left out. Unlike rebuildUserList it adds no pseudo entries and leaves
     * userList alone.
     */
    public List<UserAccountFull> getAllUsers() {
        List<UserAccountFull> fp = new ArrayList<>(3);
        List<UserAccountFull> nfc = new ArrayList<>();
        List<UserAccountFull> pwd = new ArrayList<>();

        List<UserAccountFull> key = new ArrayList<>(10);
        List<UserAccountFull> temp = new ArrayList<>();
        List<UserAccountFull> house = new ArrayList<>();
        List<UserAccountFull> tmpNFC = new ArrayList<>();

        byte minId = UserConfig.minId;
        byte maxId = UserConfig.maxId;

        int i;
        for (i = 0; i < this.users.length; ++i) {
            UserAccountFull user = this.users[i];
            if (user.userId >= minId && user.userId <= maxId && user.userId != 0) {
                if (user.privilege == 1) {
                    fp.add(user);
                } else if (user.privilege == 2) {
                    nfc.add(user);
                } else if (user.privilege == 3) {
                    pwd.add(user);
                } else if (user.privilege == 4) {
                    key.add(user);
                } else if (user.privilege == 5) {
                    temp.add(user);
                } else if (user.privilege == 6) {
                    house.add(user);
                } else if (user.privilege == 7) {
                    tmpNFC.add(user);
                }
            }
        }

        List<UserAccountFull> mergedUserList = new ArrayList<>(40);
        if (fp.size() > 0) {
            mergedUserList.addAll(fp);
        }

        if (nfc.size() > 0) {
            mergedUserList.addAll(nfc);
        }

        if (pwd.size() > 0) {
            mergedUserList.addAll(pwd);
        }

        if (key.size() > 0) {
            mergedUserList.addAll(key);
        }

        if (temp.size() > 0) {
            mergedUserList.addAll(temp);
        }

        if (house.size() > 0) {
            mergedUserList.addAll(house);
        }

        if (tmpNFC.size() > 0) {
            mergedUserList.addAll(tmpNFC);
        }

        return mergedUserList;
    }

    /**
     * Same grouping as getAllUsers, but it sets flag on each included shared user object and
     * appends the two pseudo entries with the same flag.
     */
    public List<UserAccountFull> getUsersWithFlag(boolean flag) {
        List<UserAccountFull> fp = new ArrayList<>(3);
        List<UserAccountFull> nfc = new ArrayList<>();
        List<UserAccountFull> pwd = new ArrayList<>();
        List<UserAccountFull> key = new ArrayList<>(10);
        List<UserAccountFull> temp = new ArrayList<>();
        List<UserAccountFull> house = new ArrayList<>();
        List<UserAccountFull> tmpNFC = new ArrayList<>();
        byte minId = UserConfig.minId;
        byte maxId = UserConfig.maxId;

        int i;
        for (i = 0; i < this.users.length; ++i) {
            UserAccountFull user = this.users[i];
            if (user.userId >= minId && user.userId <= maxId && user.userId != 0) {
                if (user.privilege == 1) {
                    user.flag = flag;
                    fp.add(user);
                } else if (user.privilege == 2) {
                    user.flag = flag;
                    nfc.add(user);
                } else if (user.privilege == 3) {
                    user.flag = flag;
                    pwd.add(user);
                } else if (user.privilege == 4) {
                    user.flag = flag;
                    key.add(user);
                } else if (user.privilege == 5) {
                    user.flag = flag;
                    temp.add(user);
                } else if (user.privilege == 6) {
                    user.flag = flag;
                    house.add(user);
                } else if (user.privilege == 7) {
                    user.flag = flag;
                    tmpNFC.add(user);
                }
            }
        }

        List<UserAccountFull> mergedUserList = new ArrayList<>(42);
        if (fp.size() > 0) {
            mergedUserList.addAll(fp);
        }

        if (nfc.size() > 0) {
            mergedUserList.addAll(nfc);
        }

        if (pwd.size() > 0) {
            mergedUserList.addAll(pwd);
        }

        if (key.size() > 0) {
            mergedUserList.addAll(key);
        }

        if (temp.size() > 0) {
            mergedUserList.addAll(temp);
        }

        if (house.size() > 0) {
            mergedUserList.addAll(house);
        }

        if (tmpNFC.size() > 0) {
            mergedUserList.addAll(tmpNFC);
        }

        UserAccountFull itempwd = new UserAccountFull();
        itempwd.userName = "密码";
        itempwd.privilege = 0;
        itempwd.userId = -3;
        itempwd.flag = flag;
        mergedUserList.add(itempwd);
        UserAccountFull key2 = new UserAccountFull();
        key2.userName = "应急钥匙";
        key2.privilege = 0;
        key2.userId = -2;
        key2.flag = flag;
        mergedUserList.add(key2);
        return mergedUserList;
    }

    /**
     * Returns a new, unsaved account for the lowest free slot inside UserConfig's id range, with
     * privilege 5 when UserConfig.useFlag is set; the caller stores it with saveUser. It needs a
     * primary device. Null means either no free slot or, for a device with a user range and
     * without extended ids, no free slot below index 18 (ids up to 18).
     */
    public UserAccountFull findFreeUser() {
        byte minId = UserConfig.minId;
        byte maxId = UserConfig.maxId;

        for (int i = 0; i < this.users.length; ++i) {
            UserAccountFull user = this.users[i];
            // i is a slot index, so ids minId..maxId correspond to indexes minId-1..maxId-1.
            if (i >= minId - 1 && i <= maxId - 1) {
                if (this.primaryDevice.isUserRange() && i > 17) {
                    if (!this.primaryDevice.settings.isUserIdExtended) {
                        return null;
                    }
                }

                if (user.userId == 0) {
                    user = new UserAccountFull();
                    user.userId = (byte) (i + 1);
                    if (UserConfig.useFlag) {
                        user.privilege = 5;
                    }

                    return user;
                }
            }
        }

        return null;
    }

    /**
     * Returns the flag of the first userList entry with a matching id; an empty list or no match
     * gives false.
     */
    public boolean isUserEnabled(byte userId) {
        if (this.userList.size() == 0) {
            return false;
        } else {
            UserAccountFull user2 = null;

            for (int i = 0; i < this.userList.size(); ++i) {
                UserAccountFull user = this.userList.get(i);
                if (user.userId == userId) {
                    return user.flag;
                }

                if (user.userId == -2) {
                    user2 = user;
                }

                // emergency key B (0xFF) follows the emergency key entry's flag
                if (userId == -1 && user2 != null) {
                    return user2.flag;
                }
            }

            return false;
        }
    }

    /**
     * Sets the record filter to run from midnight ten days ago to 23:59:59 today in GMT+8, and
     * empties userList, so filter flags and pseudo entries are gone until users are saved again.
     * For example, called at 15:00 on the 20th, the window runs from the 10th 00:00:00 to the 20th
     * 23:59:59.
     */
    public void resetFilterDates() {
        GregorianCalendar startTime = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        startTime.add(Calendar.DAY_OF_MONTH, -10);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 0);
        this.startTime = startTime;
        GregorianCalendar endTime = new GregorianCalendar(TimeZone.getTimeZone("GMT+8"));
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);
        this.endTime = endTime;
        this.userList = new ArrayList<>();
    }

    /**
     * Asks the lock for the page of users starting at nextUserId; the reply goes to
     * onUserListResponse. Nothing is sent once userListFull is set or nextUserId reaches 40.
     */
    public void requestUserList() {
        if (this.nextUserId < 40 && !this.userListFull) {
            LockCommandSender.getInstance().setLockLevel((byte) this.nextUserId);
        }

    }

    /**
     * Stores the entries of one page, then either asks for the page five ids on or, once that
     * start would pass 40, marks the list full, hands the table to the primary device and saves
     * it. Returns true only for the last page. Example: kind 31 asks for 36 next, while kind 36
     * gives 41 and ends the paging.
     */
    public boolean onUserListResponse(UserListPacket ulres) {
        Logger.logFormat("用户返回beignUserId = %d", ulres.kind);
        if (ulres.entries.size() > 0) {
            this.saveUsers(ulres.entries);
            Logger.logFormat("请求用户信息返回beingUserId=%d,userNum=%d", ulres.kind, ulres.count);
        }

        if (ulres.kind + 5 <= 40) {
            this.nextUserId = ulres.kind + 5;
            this.requestUserList();
            return false;
        } else {
            this.userListFull = true;
            this.primaryDevice.lockStates = this.users;
            this.saveUsers(this.primaryDevice);
            Logger.log("已经获取全部用户");
            return true;
        }
    }

    /**
     * Leaves out slots with id 0, so a key that was never created is not listed.
     */
    public List<UserAccountFull> getEmergencyKeys() {
        List<UserAccountFull> list = new ArrayList<>(2);

        for (int i = 0; i < this.emergencyKeys.size(); ++i) {
            UserAccountFull user = this.emergencyKeys.get(i);
            if (user.userId != 0) {
                list.add(user);
            }
        }

        return list;
    }

    /**
     * Replaces the first slot with that id by a new UserAccountFull, keeping the list at two
     * slots; no match changes nothing.
     */
    public void removeEmergencyKey(byte userId) {
        boolean found = false;

        int i;
        for (i = 0; i < this.emergencyKeys.size(); ++i) {
            if (this.emergencyKeys.get(i).userId == userId) {
                found = true;
                break;
            }
        }

        if (found) {
            UserAccountFull user = new UserAccountFull();
            this.emergencyKeys.set(i, user);
        }

    }

    /**
     * Id -2 goes to slot 0 as key A and -1 to slot 1 as key B, each renamed for its slot; null and
     * any other id are ignored.
     */
    public void setEmergencyKey(UserAccountFull user) {
        int index = -1;
        if (user == null) {
            return;
        }

        if (user.userId == -2) {
            index = 0;
            user.userName = "应急钥匙A";
        } else if (user.userId == -1) {
            index = 1;
            user.userName = "应急钥匙B";
        }

        if (index <= -1 || index >= this.emergencyKeys.size()) {
            return;
        }

        this.emergencyKeys.set(index, user);
    }

    /**
     * Returns a new, unsaved account for the first slot with id 0. Slot 0 gets id -2 and slot 1 id
     * -1, matching setEmergencyKey, and the name letter is 'A' plus the slot index. Returns null
     * when both slots are taken.
     */
    public UserAccountFull createEmergencyKey() {
        for (int i = 0; i < this.emergencyKeys.size(); ++i) {
            UserAccountFull user = this.emergencyKeys.get(i);
            if (user.userId == 0) {
                user = new UserAccountFull();
                if (i == 0) {
                    user.userId = -2;
                } else if (i == 1) {
                    user.userId = -1;
                }

                user.userName = "应急钥匙" + (char) ((char) i + 65);
                return user;
            }
        }

        return null;
    }

    /**
     * The same two empty slots as initUsersAndKeys, without touching users or records.
     */
    public void resetEmergencyKeys() {
        this.emergencyKeys = new ArrayList<>(2);

        for (int i = 65; i <= 66; ++i) {
            UserAccountFull user = new UserAccountFull();
            user.userId = 0;
            user.userName = "应急钥匙" + (char) i;
            this.emergencyKeys.add(user);
        }

    }

    /**
     * Restarts record paging at index 0 and refills recordList2 with 1200 invalid placeholders,
     * giving every index from 0 to 1199 a slot; onRecordResponse drops records with higher
     * indexes.
     */
    public void resetRecords() {
        this.nextRecordId = 0;
        this.recordsComplete = false;
        this.recordItems.clear();
        this.recordList2.clear();

        for (int i = 0; i < 1200; ++i) {
            IndexedPacket ir = new IndexedPacket();
            ir.index = i;
            ir.valid = false;
            this.recordList2.add(ir);
        }

    }

    /**
     * Asks the lock for records starting at nextRecordId; the reply goes to onRecordResponse.
     */
    public void requestRecords() {
        if (!this.recordsComplete) {
            LockCommandSender.getInstance().setTimeCycle(this.nextRecordId);
        }

    }

    /**
     * A non-empty page is written into recordList2 by each record's own index, the display rows
     * are rebuilt, and the next page ten indexes on is requested at once. An empty page ends
     * paging and returns true; false means more pages are coming. Example: startIndex 20 leads to
     * a request from 30.
     */
    public boolean onRecordResponse(CardListPacket response) {
        Logger.logFormat("接收到开门记录beginId = %d,num = %d", response.startIndex, response.count);
        if (response.count > 0) {
            // A copy of the page list, so the loop works on its own list.
            List<IndexedPacket> records = new ArrayList<>(response.cards);

            int i;
            IndexedPacket rec;
            for (i = 0; i < records.size(); ++i) {
                rec = records.get(i);
                if (rec.index >= 0 && rec.index < this.recordList2.size()) {
                    this.recordList2.set(rec.index, rec);
                }
            }

            this.buildRecordItems();
            this.nextRecordId = response.startIndex + 10;
            this.requestRecords();
        } else {
            this.recordsComplete = true;
            Logger.log("已经获取全部记录，size = " + this.recordItems.size());
            return true;
        }

        return false;
    }

    /**
     * Rebuilds recordItems in recordList2 order from the valid records with a non-zero user id
     * that fall inside a date window. The window runs from 1970 to one day after now or, when the
     * primary device has a valid session, no user range and a sessionB, from sessionB's start to
     * its stop. It needs a primary device. Without a user range, ids above 18 outside UserConfig's
     * range are also dropped, and toRecordItem may drop more.
     */
    public void buildRecordItems() {
        this.recordItems.clear();
        byte minId = UserConfig.minId;
        byte maxId = UserConfig.maxId;
        Date startDate = (new GregorianCalendar(1970, 0, 1)).getTime();
        Date endDate = OleDateUtils.addDays(new Date(), 1);
        boolean isUserRange = !this.primaryDevice.isUserRange();
        if (this.primaryDevice != null && this.primaryDevice.isSessionValid() && !this.primaryDevice.isUserRange() && this.primaryDevice.sessionB != null) {
            startDate = this.primaryDevice.sessionB.startTime;
            endDate = this.primaryDevice.sessionB.stopTime;
        }

        for (IndexedPacket item : this.recordList2) {
            // skip empty entries, entries outside the date window and ids outside the allowed user range
            if (!item.valid || item.index2 == 0 || item.time.getTime() < startDate.getTime() || item.time.getTime() > endDate.getTime()
                    || isUserRange && item.index2 > 18 && (item.index2 < minId || item.index2 > maxId) && item.index2 != -3) {
                continue;
            }

            RecordItem recordItem = this.toRecordItem(item);
            if (recordItem != null) {
                this.recordItems.add(recordItem);
            }
        }
    }

    /**
     * Attaches the user for the record's id to the packet and builds one display row: name, a date
     * line prefixed with the privilege name, an HH:mm time, and the line colour and icon from the
     * open-way tables. Records of emergency keys -2 and -1 get fixed names, privilege 2, the red
     * line and the key icon, and event type 11 is labelled as a phone grant. Returns null when
     * filterEnabled is false and the record is outside startTime..endTime or its user is not
     * enabled.
     */
    private RecordItem toRecordItem(IndexedPacket packet) {
        RecordItem item = new RecordItem();
        // Masking keeps the low 8 bits and the cast restores the signed byte, so a stored 0xFE
        // maps back to id -2.
        byte userId = (byte) (packet.index2 & 255);
        packet.target = this.getUserById(userId);
        item.lineType = packet;
        boolean isEmergency = false;
        if (!this.filterEnabled) {
            GregorianCalendar start = this.startTime;
            GregorianCalendar end = this.endTime;
            if (start.getTimeInMillis() > packet.time.getTime() || end.getTimeInMillis() < packet.time.getTime()) {
                return null;
            }

            if (!this.isUserEnabled(packet.index2)) {
                Logger.logFormat("不在筛选用户内  userId=0x%02X name=%s", packet.target.userId, packet.target.userName);
                return null;
            }
        }

        String iconUrl;
        if (packet.target.userId == -2) {
            packet.target.privilege = 2;
            packet.target.userName = "应急钥匙A";
            isEmergency = true;
        }

        if (packet.target.userId == -1) {
            packet.target.privilege = 2;
            packet.target.userName = "应急钥匙B";
            isEmergency = true;
        }

        if (packet.target.userId == -3) {
            packet.target.userName = "密码";
        }

        item.name = packet.target.userName;
        iconUrl = packet.target.getPrivilegeName();
        if (isEmergency) {
            iconUrl = "应急钥匙";
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        if (packet.eventType == 11) {
            item.name = "手机授权";
            item.date = "手机授权 " + sdf.format(packet.time);
        } else {
            item.date = iconUrl + " " + sdf.format(packet.time);
        }

        // The same formatter is reused; switching the pattern turns the date formatter into the
        // time formatter.
        sdf.applyPattern("HH:mm");
        item.time = sdf.format(packet.time);
        DataCenter.OpenWayStyle style = this.getOpenWayStyle(packet.eventType);
        int lineColor = style.lineColor;
        int iconRes = style.iconRes;
        if (isEmergency == true) {
            lineColor = R.drawable.red_linev;
            iconRes = R.drawable.open_way_key;
        }

        item.lineIcon = lineColor;
        item.wayIcon = iconRes;
        return item;
    }

    /**
     * Types 1 to 13 take their values from the three parallel tables; 0, negative or larger types
     * keep the OpenWayStyle defaults. Example: type 2 gives the blue line and the NFC icon.
     */
    public DataCenter.OpenWayStyle getOpenWayStyle(byte type) {
        DataCenter.OpenWayStyle style = new DataCenter.OpenWayStyle();
        if (type > 0 && type < openWayIcons.length) {
            style.lineColor = openWayLineColors[type];
            style.iconRes = openWayIcons[type];
            style.name = openWayNames[type];
        }

        return style;
    }

    /**
     * Finds the first saved device that has the primary device's MAC address, ignoring case and
     * surrounding spaces, and carries this user id. It sets that device's user id to 0 and lets
     * DeviceManager clear its one-key data, then stops.
     */
    public void revokeDevice(byte userId) {
        for (int i = 0; i < this.devices.size(); ++i) {
            LockDevice device = this.devices.get(i);
            if (device.macAddress.trim().equalsIgnoreCase(this.primaryDevice.macAddress.trim()) && userId == device.getUserId()) {
                device.setUserId((byte) 0);
                super.clearOneKey(device);
                break;
            }
        }

    }

    /**
     * First saved entry for the primary device's MAC address whose user id is not 0, or null when
     * there is none.
     */
    public LockDevice findActiveDevice() {
        for (int i = 0; i < this.devices.size(); ++i) {
            LockDevice device = this.devices.get(i);
            if (device.getUserId() != 0 && this.primaryDevice.macAddress.trim().equalsIgnoreCase(device.macAddress.trim())) {
                return device;
            }
        }

        return null;
    }

    /**
     * Makes the device primary and saves it as the bound device.
     */
    public void setCurrentDevice(LockDevice device) {
        this.primaryDevice = device;
        this.saveBoundDevice();
    }

    /**
     * Clears the pairing flags of the lock opened with one key (the connected primary device), as
     * loadSkConfig does, without saving or reloading.
     */
    public void resetCurrentLock() {
        if (this.primaryDevice != null) {
            this.primaryDevice.paired = false;
            this.primaryDevice.linked = false;
            this.primaryDevice.connected = false;
        }
    }

    /**
     * Only clears the device list kept by DeviceManager; the user and record tables are untouched.
     */
    public void refresh() {
        this.clearDevices();
    }

    /**
     * Privileges 1 to 4 each have their own avatar, 5 to 7 keep the remote-guest avatar, and any
     * other value returns 0.
     */
    public int getAvatarRes(byte type) {
        int result = R.drawable.remote_guser_avatar;
        switch (type) {
            case 1:
                result = R.drawable.admin_avatar;
                break;
            case 2:
                result = R.drawable.guser_avatar;
                break;
            case 3:
                result = R.drawable.tmp_user_avatar;
                break;
            case 4:
                result = R.drawable.remote_admin_avatar;
                break;
            case 5:
            case 6:
            case 7:
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * The same mapping as getAvatarRes, for the small user icons.
     */
    public int getIconRes(byte type) {
        int result = R.drawable.remote_guser;
        switch (type) {
            case 1:
                result = R.drawable.admin;
                break;
            case 2:
                result = R.drawable.guser;
                break;
            case 3:
                result = R.drawable.tmp_user;
                break;
            case 4:
                result = R.drawable.remote_admin;
                break;
            case 5:
            case 6:
            case 7:
                break;
            default:
                result = 0;
        }
        return result;
    }

    /**
     * Display style of one open way; the constructor defaults are what getOpenWayStyle returns for
     * types it cannot look up.
     */
    public static class OpenWayStyle {
        public int lineColor;
        public int iconRes;
        public String name;

        public OpenWayStyle() {
            this.lineColor = R.drawable.green_linev;
            this.iconRes = R.drawable.way_fp;
            this.name = "未知";
        }
    }

    /**
     * Runs loadContacts on the AsyncTask background thread; exceptions are printed and swallowed,
     * so a failed load leaves contacts as they were and onPostExecute reports nothing.
     */
    class LoadContactsTask extends AsyncTask<Void, Void, Void> {
        private LoadContactsTask() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Void result = null;

            try {
                loadContacts();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
        }
    }

}
