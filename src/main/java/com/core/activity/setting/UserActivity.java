/*
 * Lists the lock's users and lets the signed-in user add, edit or delete them over Bluetooth.
 * onCreate wires the list, add button and title bar. onResume shows or hides the add and menu
 * buttons by privilege, reloads the list from app and asks app for the user list.
 * onMessageReceived merges UserListPacket replies and applies PresetTenMessage delete results.
 * Whenever app.getAllUsers() is reread, the same list goes into both users and the adapter, so
 * positions given to onDelete and onItemClick index the rows on screen. The popup menu either
 * starts the add flow or turns on edit mode, in which the menu button becomes a confirm button
 * that leaves that mode.
 */
package com.core.activity.setting;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;
import com.core.activity.user.EditUserActivity;
import com.core.activity.user.EditUserInfoActivity;

import java.util.ArrayList;
import java.util.List;

import unnamed.DeleteListener;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.MessageListener;
import unnamed.PresetTenMessage;
import unnamed.UserAccountFull;
import unnamed.UserAdapter;
import unnamed.UserListPacket;

public class UserActivity extends BaseBTActivity implements View.OnClickListener, AdapterView.OnItemClickListener, DeleteListener {
    private List<UserAccountFull> users;
    private UserAdapter adapter;
    private PopupWindow popupMenu;
    private Button menuButton;
    private Button addButton;
    private RelativeLayout titleLayout;

    public UserActivity() {
        super();
        // Replaced in onHidden by the list from app.getAllUsers(), so this list only exists until
        // onCreate runs.
        this.users = new ArrayList<UserAccountFull>(40);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        // Both onHidden and initTitleBar must finish here, because onResume sets the visibility of
        // addButton and menuButton right after onCreate.
        onHidden();
        initTitleBar();
    }

    private void onHidden() {
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        users = app.getAllUsers();
        ListView listView = (ListView) findViewById(R.id.listview);
        // The adapter is built on the same list object held in users, so a list position means the
        // same user in both.
        adapter = new UserAdapter(users, this);
        adapter.clickListener = this;
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        addButton = (Button) findViewById(R.id.btn_add_new_user);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Leaves before the signed-in user (the admin who entered the lock's settings) is read when
        // app is not ready.
        if (!app.isReady()) {
            finish();
            return;
        }

        // Read-only users (neither admin nor tenant admin), and tenant admins of a lock that is not
        // rented out, get no add or menu buttons. This is recomputed on every resume.
        UserAccountFull me = app.getUserById(app.roomInfo.admin);
        // Worked cases: privilege 1 always shows the buttons; privilege 4 shows them only when the
        // primary device is in rent mode; any other value hides them.
        if ((me.privilege != 1 && me.privilege != 4) || (me.privilege == 4 && !app.primaryDevice.isRentMode())) {
            addButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
            menuButton.setVisibility(View.VISIBLE);
        }

        users = app.getAllUsers();
        adapter.setUsers(users);
        // Replies are delivered to this activity only between this call and the
        // clearResponseCallback in onPause.
        bleManager.setResponseCallback((MessageListener) this);
        // An empty local list restarts paging at user id 1 and clears the full flag before the
        // request below, so the whole list is fetched again.
        if (users.size() == 0) {
            app.nextUserId = 1;
            app.userListFull = false;
        }

        // The reply arrives later in onMessageReceived as a UserListPacket.
        app.requestUserList();
    }

    @Override
    public void onPause() {
        bleManager.clearResponseCallback(this);
        super.onPause();
    }

    private void initTitleBar() {
        titleLayout = (RelativeLayout) findViewById(R.id.title_layout);
        menuButton = (Button) findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // In edit mode the button acts as the confirm button and leaves edit mode;
                // otherwise it toggles the popup just below the title bar.
                if (adapter.editable) {
                    resetMenu();
                } else {
                    if (popupMenu.isShowing()) {
                        popupMenu.dismiss();
                    } else {
                        popupMenu.showAsDropDown(titleLayout, 0, 0);
                    }
                }

            }
        });

        View popupView = getLayoutInflater().inflate(R.layout.popup_right, null);
        popupMenu = new PopupWindow(popupView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        popupMenu.setTouchable(true);
        popupMenu.setFocusable(true);
        popupMenu.setOutsideTouchable(true);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        // An outside touch dismisses the popup and is consumed; every other event returns false so
        // the popup handles it as usual.
        popupMenu.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_OUTSIDE) {

                    popupMenu.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Closes the popup first, then runs the chosen option: option0 starts the add flow, and
     * option1 puts the adapter in edit mode and turns the menu button into the confirm button.
     */
    public void optionAction(View view) {
        popupMenu.dismiss();
        switch (view.getId()) {
        case R.id.option0:
            addUser();
            break;
        case R.id.option1:
            adapter.editable = true;
            adapter.notifyDataSetChanged();
            showConfirmMode();

            break;
        }
    }

    private void addUser() {
        // A null result means no free user slot is left, so only a tip is shown.
        UserAccountFull newUser = app.findFreeUser();
        if (newUser == null) {
            super.showTipDialog("用户已满");
        } else {
            app.isEditing = false;
            // The new user reaches EditUserActivity through app.selectedUser and app.isEditing,
            // since the intent carries no extras.
            app.selectedUser = newUser;

            Intent intent = new Intent(UserActivity.this, EditUserActivity.class);
            // With NO_HISTORY the edit screen is not kept on the back stack once the user leaves
            // it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
        }
    }

    /**
     * Undoes showConfirmMode and turns off edit mode in the adapter.
     */
    private void resetMenu() {
        menuButton.setText("");
        menuButton.setBackgroundResource(R.drawable.menu);
        adapter.editable = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDelete(int position) {
        // Checks run in order: the signed-in user can't be deleted, then non-manager users can't
        // be deleted locally, and only then is the request sent. Nothing is removed locally until
        // the reply reports success.
        UserAccountFull item = users.get(position);
        if (app.roomInfo.admin == item.userId) {
            super.showTipDialog("不能删除自己");
            return;
        }

        if (!item.isManager()) {
            super.showTipDialog("只能采用远程授权方式删除租客，不能本地删除");
            return;
        }
        PresetTenMessage req = new PresetTenMessage();
        req.userId = item.userId;
        req.userName = item.userName;
        Logger.logFormat("删除用户 userId=%d name= %s ", item.userId, item.userName);
        bleManager.sendRequest(req);
    }

    private void showConfirmMode() {
        menuButton.setText("确定");
        menuButton.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.menu) {

        } else if (v.getId() == R.id.btn_add_new_user) {
            addUser();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserAccountFull item = users.get(position);

        // Example: a non-manager row in rent mode is blocked when the signed-in user's privilege
        // is 4, but it opens for privilege 1. Outside rent mode any row opens.
        if (!item.isManager() && app.primaryDevice.isRentMode() && app.getUserById(app.roomInfo.admin).privilege != 1) {
            super.showTipDialog("只能采用远程授权方式修改租客信息，不能本地修改");
            return;
        }
        app.isEditing = true;
        app.selectedUser = item;

        Intent intent = new Intent(UserActivity.this, EditUserInfoActivity.class);
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(Message2 message) {
        if (message instanceof UserListPacket) {
            UserListPacket resp = (UserListPacket) message;
            // The list is redrawn after every page, whether or not app reports that all users are
            // loaded.
            boolean allLoaded = app.onUserListResponse(resp);
            if (allLoaded) {
                Logger.log("UserActivity 已经获取全部用户");
            }
            users = app.getAllUsers();
            adapter.setUsers(users);
        } else if (message instanceof PresetTenMessage) {
            PresetTenMessage resp = (PresetTenMessage) message;
            // On success the user is removed and its device access revoked before the list is
            // reread and shown again.
            if (resp.success) {
                app.removeUser(resp.userId);
                app.revokeDevice(resp.userId);
                users = app.getAllUsers();
                adapter.setUsers(users);
                super.showBriefTip("删除用户成功");
                super.sleep(1000L);
            } else {
                super.showTipDialog("删除用户失败");
            }
        }
    }
}
