/*
 * Manages five phone-number slots on a lock device over Bluetooth LE, shown as five rows of phone
 * field, name label, contact icon and delete icon. On resume it clears the rows and asks the
 * device for each slot's number; replies come back through onMessageReceived and fill the rows.
 * Typing a full 11-character number sends it to slot index+1 as a PasswordSetMessage, delete sends
 * an empty one, and the gateway button resends every valid number and then a sync request. Text
 * watchers are taken off while numbers are being read and put back once rowCount replies have
 * arrived, so filling rows from replies does not send them back to the device.
 */
package com.core.activity.setting;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.BleUtils;
import unnamed.ContactInfo;
import unnamed.Logger;
import unnamed.MessageListener;
import unnamed.Message2;
import unnamed.PasswordSetMessage;
import unnamed.TimeoutMessage;
import unnamed.UserNumberMessage;

public class GSMActivity extends BaseBTActivity implements View.OnClickListener
{
    private EditText phoneEdit0, phoneEdit1, phoneEdit2, phoneEdit3, phoneEdit4;
    private TextView nameView0, nameView1, nameView2, nameView3, nameView4;
    private ImageView peopleIcon0, peopleIcon1, peopleIcon2, peopleIcon3, peopleIcon4;
    private ImageView delIcon0, delIcon1, delIcon2, delIcon3, delIcon4;
    private Button gatewayButton;

    private final int maxPhoneLength = 11;

    /**
     * Row i maps to device slot i+1 in every request and reply; the order is set by the adds in
     * onHidden.
     */
    private List<PhoneRow> rows = new ArrayList<PhoneRow>(5);
    /**
     * Gates afterTextChanged: while false, edits to any row send nothing to the device.
     */
    private boolean watchEnabled = true;

    /**
     * Number of UserNumberMessage replies since the last readGsmNumbers; reaching rowCount puts
     * the watchers back.
     */
    private int gotNumberCount = 0;
    private final int rowCount = 5;
    private int focusedRow = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gsm);

        // Needs the layout set first, otherwise findViewById finds none of these views.
        onHidden();
    }

    private void onHidden()
    {
        phoneEdit0 = (EditText) findViewById(R.id.phone0);
        nameView0 = (TextView) findViewById(R.id.name0);
        peopleIcon0 = (ImageView) findViewById(R.id.people0);
        delIcon0 = (ImageView) findViewById(R.id.del0);
        peopleIcon0.setOnClickListener(this);
        delIcon0.setOnClickListener(this);

        phoneEdit1 = (EditText) findViewById(R.id.phone1);
        nameView1 = (TextView) findViewById(R.id.name1);
        peopleIcon1 = (ImageView) findViewById(R.id.people1);
        delIcon1 = (ImageView) findViewById(R.id.del1);
        peopleIcon1.setOnClickListener(this);
        delIcon1.setOnClickListener(this);

        phoneEdit2 = (EditText) findViewById(R.id.phone2);
        nameView2 = (TextView) findViewById(R.id.name2);
        peopleIcon2 = (ImageView) findViewById(R.id.people2);
        delIcon2 = (ImageView) findViewById(R.id.del2);
        peopleIcon2.setOnClickListener(this);
        delIcon2.setOnClickListener(this);

        phoneEdit3 = (EditText) findViewById(R.id.phone3);
        nameView3 = (TextView) findViewById(R.id.name3);
        peopleIcon3 = (ImageView) findViewById(R.id.people3);
        delIcon3 = (ImageView) findViewById(R.id.del3);
        peopleIcon3.setOnClickListener(this);
        delIcon3.setOnClickListener(this);

        phoneEdit4 = (EditText) findViewById(R.id.phone4);
        nameView4 = (TextView) findViewById(R.id.name4);
        peopleIcon4 = (ImageView) findViewById(R.id.people4);
        delIcon4 = (ImageView) findViewById(R.id.del4);
        peopleIcon4.setOnClickListener(this);
        delIcon4.setOnClickListener(this);

        gatewayButton = (Button) findViewById(R.id.gateway);
        gatewayButton.setOnClickListener(this);

        // The list order must match the fixed indexes used in onClick and the ids used in
        // onActivityResult and fillRow.
        rows.add(new PhoneRow(phoneEdit0, nameView0, peopleIcon0, delIcon0));
        rows.add(new PhoneRow(phoneEdit1, nameView1, peopleIcon1, delIcon1));
        rows.add(new PhoneRow(phoneEdit2, nameView2, peopleIcon2, delIcon2));
        rows.add(new PhoneRow(phoneEdit3, nameView3, peopleIcon3, delIcon3));
        rows.add(new PhoneRow(phoneEdit4, nameView4, peopleIcon4, delIcon4));

        for (int i = 0; i < rows.size(); i++)
        {
            PhoneRow row = rows.get(i);
            // The watcher is kept in the row so readGsmNumbers and onMessageReceived can remove
            // and re-add the same instance.
            row.watcher = new NumberTextWatcher(i);
            row.focusListener = new NumberFocusListener(i);
            row.phoneEdit.addTextChangedListener(row.watcher);
            row.phoneEdit.setOnFocusChangeListener(row.focusListener);
        }

        ImageView img = (ImageView) findViewById(R.id.back);
        img.setOnClickListener(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Replies reach this activity only between onResume and onPause, where the callback is
        // cleared.
        bleManager.setResponseCallback((MessageListener) this);

        // When skipGsmRead is false, every row is blanked and all five slots are read again.
        if (!app.skipGsmRead)
        {
            readGsmNumbers();
        }

        // A pending contact is applied after the read starts; fillRow rejects it unless the number
        // passes BleUtils.isPhoneNumber.
        ContactInfo info = app.currentContact;
        if (info != null)
        {
            String phone = info.getPhone();
            phone = normalizePhone(phone);
            fillRow(app.pickedContactIndex, phone, info.getName());
        }

    }

    @Override
    public void onPause()
    {
        super.onPause();
        bleManager.clearResponseCallback(this);
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.back)
        {
            finish();
        }
        else if (v.getId() == R.id.people0)
        {
            showInputHint(0);
        }
        else if (v.getId() == R.id.people1)
        {
            showInputHint(1);
        }
        else if (v.getId() == R.id.people2)
        {
            showInputHint(2);
        }
        else if (v.getId() == R.id.people3)
        {
            showInputHint(3);
        }
        else if (v.getId() == R.id.people4)
        {
            showInputHint(4);
        }
        else if (v.getId() == R.id.del0)
        {
            clearRow(0);
        }
        else if (v.getId() == R.id.del1)
        {
            clearRow(1);
        }
        else if (v.getId() == R.id.del2)
        {
            clearRow(2);
        }
        else if (v.getId() == R.id.del3)
        {
            clearRow(3);
        }
        else if (v.getId() == R.id.del4)
        {
            clearRow(4);
        }
        else if (v.getId() == R.id.gateway)
        {
            // The sync request's reply is shown by the TimeoutMessage branch of onMessageReceived,
            // where value 0x55 means success.
            sendAllNumbers();

            TimeoutMessage msg2 = new TimeoutMessage();
            msg2.number = 0xaa;
            bleManager.sendRequest(msg2);
        }
    }

    private void showInputHint(int index)
    {
        Toast.makeText(this, "请直接输入手机号码", Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Resetting skipGsmRead makes the next onResume read all slots again.
        if (resultCode == RESULT_OK)
        {
            app.skipGsmRead = false;
            try
            {
                ContentResolver reContentResolverol = getContentResolver();
                Uri contactData = data.getData();
                Cursor cursor = reContentResolverol.query(contactData, null, null, null, null);
                cursor.moveToFirst();
                String username = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                Logger.log("username = " + username);
                String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                // Every number of the chosen contact goes through fillRow for the same row, so
                // each valid number overwrites the last and the final valid one stays. Any
                // exception, such as a null intent or a missing column, is logged and ignored.
                Cursor phone = reContentResolverol.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
                        + " = " + contactId, null, null);
                while (phone.moveToNext())
                {
                    String usernumber = phone.getString(phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    usernumber = normalizePhone(usernumber);

                    Logger.log("usernumber = " + usernumber);
                    fillRow(requestCode, usernumber, username);
                }
                phone.close();
                cursor.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Logger.log(e.toString());
            }
        }
    }

    /**
     * Removes every "-" and "+86", then drops a five-character prefix when the result is still
     * longer than 11 characters. Both checks run in turn, so "1259313800000000" (16 characters)
     * becomes "13800000000".
     */
    private String normalizePhone(String phone)
    {
        phone = phone.replace("-", "");
        phone = phone.replace("+86", "");

        if (phone.length() > 11 && phone.startsWith("12593"))
        {
            phone = phone.substring(5);
        }

        if (phone.length() > 11 && phone.startsWith("17951"))
        {
            phone = phone.substring(5);
        }
        return phone;
    }

    /**
     * The number is checked before the index, so a bad number shows a tip even for an index out of
     * range. setText fires the row's watcher, so an 11-character number is also sent to the device
     * when watchEnabled is true.
     */
    private void fillRow(int index, String phone, String name)
    {
        if (!BleUtils.isPhoneNumber(phone))
        {
            super.showBriefTip("手机号码格式不正确");
            return;
        }

        if (index <= -1 || index >= rows.size())
        {
            return;
        }

        PhoneRow row = rows.get(index);
        row.phoneEdit.setText(phone);
        row.nameView.setText(name);
    }

    /**
     * The text becomes empty, so the watcher's onPhoneTyped returns early; the device slot is
     * cleared only by the empty-digits request below.
     */
    private void clearRow(int index)
    {
        PhoneRow row = rows.get(index);
        row.phoneEdit.setText("");
        row.nameView.setText("");
        // The slot is empty now, so the same number typed again is sent again.
        row.lastPhone = null;

        PasswordSetMessage phoneMsg = new PasswordSetMessage();
        phoneMsg.number = index + 1;
        phoneMsg.digits = "";
        bleManager.sendRequest(phoneMsg);
    }

    /**
     * Runs on every change, whatever watchEnabled is, and hides the keyboard once 11 or more
     * characters are present.
     */
    private void onRowTextChanged(int index)
    {
        PhoneRow row = rows.get(index);
        EditText phoneEdit = row.phoneEdit;
        String phone = phoneEdit.getText().toString();
        if (phone.length() >= 11)
        {
            hideKeyboard();
        }
    }

    /**
     * Only an exact length of 11 reaches the send branch; shorter text returns at once and longer
     * text matches no branch.
     */
    private void onPhoneTyped(int index)
    {
        PhoneRow row = rows.get(index);
        EditText phoneEdit = row.phoneEdit;
        String phone = phoneEdit.getText().toString();

        if (phone.length() < 11)
        {
            return;
        }

        if (phone.length() == 0)
        {
            row.nameView.setText("");

            // 清除某一个GSM
            PasswordSetMessage msg = new PasswordSetMessage();
            msg.number = index + 1;
            msg.digits = "";
            bleManager.sendRequest(msg);
            return;
        }

        if (phone.length() == 11)
        {
            hideKeyboard();

            // 如果是曾经读取过号码就忽略
            if (row.lastPhone != null && row.lastPhone.equals(phone))
            {
                return;
            }

            if (!BleUtils.isPhoneNumber(phone))
            {
                // Clearing fires the watcher again with empty text, which returns at the length
                // check.
                phoneEdit.setText("");
                showBriefTip("手机号码格式不正确");
                return;
            }

            String username = lookupName(phone);
            row.nameView.setText(username);
            // Recorded before sending, so a second setText with the same text is ignored.
            row.lastPhone = phone;

            PasswordSetMessage msg = new PasswordSetMessage();
            msg.number = index + 1;
            msg.digits = phone;
            bleManager.sendRequest(msg);

            return;
        }
    }

    /**
     * The five requests are spaced 200 ms apart on the calling thread, so the call takes at least
     * one second.
     */
    private void readGsmNumbers()
    {
        try
        {
            // 读取GSM号码时暂时将监听关闭
            watchEnabled = false;
            // Restarts the reply count that decides when the watchers are put back.
            gotNumberCount = 0;

            // 界面上初始化数据
            for (int idx = 0; idx < rows.size(); idx++)
            {
                PhoneRow phoneRow = rows.get(idx);
                // The watchers are still attached here, but watchEnabled is false, so blanking the
                // rows sends nothing.
                phoneRow.phoneEdit.setText("");
                phoneRow.nameView.setText("");
            }

            for (int i = 0; i < rows.size(); i++)
            {
                Thread.sleep(200);

                PhoneRow row = rows.get(i);
                // Removed before the request so the reply's setText in onMessageReceived cannot
                // trigger a send.
                row.phoneEdit.removeTextChangedListener(row.watcher);

                UserNumberMessage msg = new UserNumberMessage();
                msg.number = i + 1;
                bleManager.sendRequest(msg);
                Logger.log("Get GSM Number index = " + msg.number);
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rows that fail BleUtils.isPhoneNumber, empty ones included, are skipped and their slots are
     * left unchanged on the device. Each send is followed by a 200 ms pause, plus one more after
     * the loop.
     */
    private void sendAllNumbers()
    {
        try
        {
            for (int i = 0; i < rows.size(); i++)
            {
                PhoneRow row = rows.get(i);
                EditText phoneEdit = row.phoneEdit;
                String phone = phoneEdit.getText().toString();
                if (!BleUtils.isPhoneNumber(phone))
                {
                    continue;
                }

                PasswordSetMessage msg = new PasswordSetMessage();
                msg.number = i + 1;
                msg.digits = phone;
                bleManager.sendRequest(msg);

                Thread.sleep(200);
            }
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onMessageReceived(Message2 message)
    {
        if (message instanceof PasswordSetMessage)
        {
            PasswordSetMessage setMsg = (PasswordSetMessage) message;
            // 0 means failure, 0x55 success and (byte)0xaa, which is -86, a duplicate number; any
            // other result shows nothing.
            if (setMsg.result == 0)
            {
                super.showBriefTip("设置失败");
            }
            else if (setMsg.result == 0x55)
            {
                super.showBriefTip("设置成功");
            }
            else if (setMsg.result == (byte) 0xaa)
            {
                super.showBriefTip("发现有重复号码");
            }
        }
        else if (message instanceof UserNumberMessage)
        {
            UserNumberMessage msg = (UserNumberMessage) message;
            // The device numbers slots from 1, so slot 1 fills row 0.
            int index = msg.number - 1;

            // Counted even when nothing was found or the index is out of range, so putting the
            // watchers back depends only on how many replies arrive.
            gotNumberCount ++;
            Logger.logFormat("index = %d ,phone = %s,mGetNumCount = %d", msg.number, msg.code, gotNumberCount);

            if (msg.found && (index >= 0 && index < rows.size()))
            {
                PhoneRow row = rows.get(index);
                row.phoneEdit.setText(msg.code);
                row.nameView.setText(lookupName(msg.code));
            }

            // Equality means the watchers are added once per read; if fewer than rowCount replies
            // arrive, they stay off and watchEnabled stays false.
            if (gotNumberCount == rowCount)
            {
                for (int i = 0; i < rows.size(); i++)
                {
                    PhoneRow row = rows.get(i);
                    row.phoneEdit.addTextChangedListener(row.watcher);
                }
                watchEnabled = true;
            }
        }
        else if (message instanceof TimeoutMessage)
        {
            TimeoutMessage getMsg = (TimeoutMessage) message;
            if (getMsg.value == 0x55)
            {
                super.showBriefTip("同步成功");
            }
            else
            {
                super.showBriefTip("同步失败");
            }
        }
    }

    // No contact lookup is done; the name is always empty.
    private String lookupName(String phone)
    {
        return "";
    }

    /**
     * One slot's views, its listeners, and lastPhone, the last number this row sent after typing.
     */
    class PhoneRow
    {
        public EditText phoneEdit;
        public TextView nameView;
        public ImageView peopleIcon;
        public ImageView delIcon;
        public NumberTextWatcher watcher;
        public NumberFocusListener focusListener;
        public String lastPhone;

        public PhoneRow(EditText edit_Phone, TextView tv_name, ImageView im_biao, ImageView deletebutton)
        {
            this.phoneEdit = edit_Phone;
            this.nameView = tv_name;
            this.peopleIcon = im_biao;
            this.delIcon = deletebutton;
        }
    }

    /**
     * onTextChanged always runs the keyboard check, while afterTextChanged sends only when
     * watchEnabled is true.
     */
    class NumberTextWatcher implements TextWatcher
    {
        private int rowIndex = 0;

        public NumberTextWatcher(int index)
        {
            this.rowIndex = index;
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            if (watchEnabled)
            {
                onPhoneTyped(rowIndex);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            onRowTextChanged(rowIndex);
        }

    }

    class NumberFocusListener implements View.OnFocusChangeListener
    {
        private int rowIndex;

        public NumberFocusListener(int index)
        {
            rowIndex = index;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Updated when focus is gained and when it is lost.
            focusedRow = rowIndex;

            PhoneRow row = rows.get(rowIndex);
            EditText phoneEdit = row.phoneEdit;

            String phone = phoneEdit.getText().toString();
            // One to ten characters count as incomplete and are wiped on any focus change; "13800"
            // is cleared with a tip, while empty or 11-character text is kept.
            if(phone.length() > 0 && phone.length() < 11)
            {
                // 手机号码位数不够
                row.nameView.setText("");
                phoneEdit.setText("");
                showBriefTip("手机号码格式不正确");
            }
        }

    }
}
