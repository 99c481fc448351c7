/*
 * Edits an existing lock user's name and role, or creates a new user, as chosen by app.isEditing,
 * with the user taken from app.selectedUser. submit checks the input and sends the lock a
 * PairPacket for a rename, a StatePacket for a role change, or an InfoMessage to create the user.
 * onMessageReceived applies each successful reply to the local record and saves it. The
 * nameChanged and rightsChanged flags track outstanding requests, so a successful rename reply
 * closes the page only when no role change is still outstanding.
 */
package com.core.activity.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;

import unnamed.InfoMessage;
import unnamed.Logger;
import unnamed.Message2;
import unnamed.PairPacket;
import unnamed.StatePacket;
import unnamed.UserAccountFull;

public class EditUserActivity extends BaseBTActivity implements View.OnClickListener {

    private UserAccountFull user;

    private TextView titleText = null;
    private TextView nextButton = null;
    private EditText nameEdit = null;

    private ImageView adminCheck;
    private ImageView normalCheck;
    private ImageView tmpCheck;
    private View rightsLayout;

    /**
     * Copied from app.isEditing in onCreate: true edits the given user, false adds a new one.
     */
    private boolean editMode = false;

    /**
     * Set by submit when the matching request is sent and cleared by its successful reply.
     */
    private boolean nameChanged = false;
    private boolean rightsChanged = false;

    /**
     * Zero-based role index: 0 for the admin row, 1 for the normal row, 2 for the tmp row. The
     * privilege sent is this index plus 1.
     */
    private int selectedRole = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_user);

        editMode = app.isEditing;
        user = app.selectedUser;

        this.onHidden();

        bleManager.setResponseCallback(this);
    }

    /**
     * Binds the views and fills them from user, so it must run after user is set in onCreate,
     * since it reads user.privilege and user.userName.
     */
    private void onHidden() {
        titleText = findViewById(R.id.title);
        nameEdit = findViewById(R.id.name);
        findViewById(R.id.back).setOnClickListener(this);

        findViewById(R.id.layout_admin).setOnClickListener(this);
        findViewById(R.id.layout_normal).setOnClickListener(this);
        findViewById(R.id.layout_tmp).setOnClickListener(this);

        adminCheck = findViewById(R.id.img_admin_check);
        normalCheck = findViewById(R.id.img_normal_check);
        tmpCheck = findViewById(R.id.img_tmp_check);

        rightsLayout = findViewById(R.id.layout_rights);

        // Role choice is shown only for privileges below 4, and never for a tenant admin
        // (slave key, lockMode 21-40).
        if (user.privilege < 4 && !app.primaryDevice.isSpecialMode()) {
            rightsLayout.setVisibility(View.VISIBLE);
        }
        else {
            rightsLayout.setVisibility(View.GONE);
        }

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(this);

        findViewById(R.id.btn_next).setOnClickListener(this);

        if (editMode) {
            titleText.setText("编辑用户");

            nextButton.setText("确定");

            // The name is trimmed; a blank name leaves the field empty and user.userName
            // unchanged.
            String userName = user.userName.trim();
            if (userName.length() > 0) {
                user.userName = userName;
                nameEdit.setText(userName);
                nameEdit.setSelection(userName.length());
            }

            // Privilege 1 to 7 becomes index privilege-1; for example, privilege 2 gives index 1
            // (normal), and indexes above 2 check no row. Privilege 0 or 8 and above keeps index
            // 0.
            if (user.privilege > 0 && user.privilege < 8) {
                selectedRole = user.privilege - 1;
            }
        } else {
            titleText.setText("添加新用户");
            nextButton.setText("下一步");
        }

        // When adding while app.getUsers() holds exactly 3 users, the default becomes the normal
        // role, which matches the admin row being refused in onClick.
        if (editMode == false && app.getUsers().size() == 3) {
            selectedRole = 1;
        }
        this.refreshRoleChecks();
    }

    /**
     * Resets all three marks, then marks the row for selectedRole; an index outside 0-2 leaves
     * every mark off.
     */
    private void refreshRoleChecks() {
        adminCheck.setImageResource(R.drawable.week_off);
        normalCheck.setImageResource(R.drawable.week_off);
        tmpCheck.setImageResource(R.drawable.week_off);

        switch (selectedRole) {
            case 0:
                adminCheck.setImageResource(R.drawable.week_on);
                break;

            case 1:
                normalCheck.setImageResource(R.drawable.week_on);
                break;

            case 2:
                tmpCheck.setImageResource(R.drawable.week_on);
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            // 返回键
            this.finish();
        } else if (view.getId() == R.id.next) {
            this.submit();
        } else if (view.getId() == R.id.layout_admin) {
            // Same three-user rule as in onHidden: the admin row opens the limit dialog instead of
            // being selected.
            if (editMode == false && app.getUsers().size() == 3) {
                this.showAdminLimitDialog();
            } else {
                selectedRole = 0;
                this.refreshRoleChecks();
            }
        } else if (view.getId() == R.id.layout_normal) {
            selectedRole = 1;
            this.refreshRoleChecks();
        } else if (view.getId() == R.id.layout_tmp) {
            selectedRole = 2;
            this.refreshRoleChecks();
        } else if (view.getId() == R.id.btn_next) {
            this.submit();
        }
    }

    /**
     * Emptiness is checked on the trimmed name, but the text sent to the lock is the field as
     * typed.
     */
    private void submit() {
        String userName = nameEdit.getText().toString();
        if (userName.trim().length() == 0) {
            super.showTipDialog("请输入用户名");
            return;
        }
        nameChanged = false;
        rightsChanged = false;

        byte role = (byte) (selectedRole + 1);

        // Choosing the administrator privilege first asks app.canAddUser about a candidate with
        // this userId and privilege 1; a refusal shows the limit dialog and nothing is sent.
        if (role == 1) {
            UserAccountFull tmpUser = new UserAccountFull();
            tmpUser.userId = user.userId;
            tmpUser.privilege = 1;

            if (!app.canAddUser(tmpUser)) {
                this.showAdminLimitDialog();
                return;
            }
        }

        if (editMode) {
            // 判断用户ID与权限组合是否合法
            UserAccountFull tmpUser = new UserAccountFull();
            tmpUser.userId = user.userId;
            tmpUser.privilege = role;

            // Both checks are skipped for a tenant admin. The candidate carries the new role, so the
            // lock keeps at least one administrator and an administrator has enough fingerprints.
            if (!app.canDeleteUser(tmpUser) && app.primaryDevice.isSpecialMode() == false) {
                super.showBriefTip("必须保留一个管理员");
                return;
            }

            if (!app.checkPermission(tmpUser, user) && app.primaryDevice.isSpecialMode() == false) {
                super.showBriefTip("必须录入3个指纹才能作为管理员");
                return;
            }

            // A rename sends both the old and the new name, and the lock answers with a
            // PairPacket.
            if (!user.userName.equals(userName)) {
                nameChanged = true;

                PairPacket pkt = new PairPacket();
                pkt.kind = user.userId;
                pkt.first = user.userName;
                pkt.second = userName;

                bleManager.sendRequest(pkt);
            }

            if (role != user.privilege && app.primaryDevice.isSpecialMode() == false) {
                rightsChanged = true;

                StatePacket pkt = new StatePacket();
                pkt.userId = user.userId;
                // privilege carries the old privilege and rights the new one. userName is still
                // the old name because the rename has not been applied yet.
                pkt.privilege = user.privilege;
                pkt.rights = role;
                pkt.userName = user.userName;
                // When a rename went out just before, sleep(200) spaces the two requests apart.
                if (nameChanged) {
                    this.sleep(200);
                }

                bleManager.sendRequest(pkt);
            }

            // Nothing differs, so no reply is awaited and the page closes at once.
            if (nameChanged == false && rightsChanged == false) {
                // 关闭当前页面
                this.finish();
            }

        } else {
            // When adding, the name and privilege are written into user before sending, and the
            // InfoMessage carries that privilege as both privilege and rights. The lock-assigned
            // id arrives in the reply.
            user.userName = userName;
            user.privilege = role;
            // For a tenant admin every new user is created with privilege 5, whatever role was chosen.
            if (app.primaryDevice.isSpecialMode()) {
                user.privilege = 5;
            }

            // 发送新增用户
            InfoMessage msg = new InfoMessage();
            msg.userId = user.userId;
            msg.privilege = user.privilege;
            msg.rights = user.privilege;
            msg.userName = user.userName;

            bleManager.sendRequest(msg);
        }

    }

    /**
     * Informational only; the single button just closes the dialog.
     */
    private void showAdminLimitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("只能设置3个管理员");
        builder.setMessage("一般家庭成员建议设置为普通用户，访客设置为临时用户");
        builder.setPositiveButton("返回", null);
        builder.show();
    }

    @Override
    public void onPause() {
        bleManager.clearResponseCallback(this);

        super.onPause();
    }

    @Override
    public void onMessageReceived(Message2 msg) {
        if (msg instanceof InfoMessage) {
            InfoMessage info = (InfoMessage) msg;
            if (info.success) {
                Logger.logFormat("成功添加新用户ID=%d", info.userId);
                // The id in the reply replaces the local one before the user is saved.
                user.userId = info.userId;

                app.saveUser(user);

                this.finishAndNext();
            } else {
                super.showTipDialog("新增用户失败");
            }
        } else if (msg instanceof PairPacket) {
            PairPacket pkt = (PairPacket) msg;
            // 保存新的用户名称
            if (pkt.enabled) {
                super.showTipDialog("修改用户名称成功");

                // The new name is read from the field again, not from the request.
                user.userName = nameEdit.getText().toString();
                app.saveUser(user);

                nameChanged = false;
                // If a role change is still outstanding, the StatePacket reply closes the page
                // instead.
                if (rightsChanged == false) {
                    if (editMode) {
                        app.selectedUser = user;

                        this.finish();
                    } else {
                        this.finishAndNext();
                    }
                }

            } else {
                super.showTipDialog("修改用户名称失败");
            }

        } else if (msg instanceof StatePacket) {
            StatePacket pkt = (StatePacket) msg;
            if (pkt.success) {
                // The privilege is recomputed from selectedRole, the same value submit sent as
                // rights.
                user.privilege = (byte) (selectedRole + 1);
                app.saveUser(user);

                super.showTipDialog("修改用户权限成功");
                rightsChanged = false;

                if (editMode) {
                    app.selectedUser = user;

                    this.finish();
                } else {
                    this.finishAndNext();
                }
            } else {
                super.showTipDialog("修改用户权限失败");
            }
        }

    }

    /**
     * Publishes editMode and user on app for the next page. In add mode it starts
     * EditUserInfoActivity without finishing, so this page stays on the back stack.
     */
    private void finishAndNext() {
        app.isEditing = editMode;
        app.selectedUser = user;
        if (editMode) {
            this.finish();
        } else {
            startActivity(new Intent(this, EditUserInfoActivity.class));
        }
    }

}
