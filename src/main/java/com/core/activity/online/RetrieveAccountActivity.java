/*
 * Reuses the phone-change screen to recover an account: it changes the title and button text,
 * fills in the saved username, and turns the confirm action into a card activation for that
 * username. A successful activation reply is saved as a virtual card and restarts the server link.
 * The reply handled after that closes the screen, whether it succeeds or fails.
 */
package com.core.activity.online;

import android.os.Bundle;

import unnamed.DeviceInfoRequest;
import unnamed.DeviceInfoPacket2;
import unnamed.PayloadCodec;

public class RetrieveAccountActivity extends ChangePhoneActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText("找回账户");
        okButton.setText("确定");
        newPhoneInput.setText(app.skConfig.username);
    }

    @Override
    protected void logoutToRegister() {
        // Replaces the parent's logout-and-register step with a card activation for the saved
        // username; the result is handled below when a DeviceInfoRequest packet comes in.
        netManager.activateCard(app.skConfig.username);
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        // The parent handles every packet first; the branches below only add this screen's own
        // reactions.
        super.onPacket(packet);

        if (packet instanceof DeviceInfoRequest) {
            DeviceInfoRequest req = ((DeviceInfoRequest) packet);
            if (req.resultCode == 0) {
                // downloadVirtualCard gets the whole reply. On false the card was not saved, so
                // only a dialog is shown and the link is left as it is.
                if (app.downloadVirtualCard(req)) {
                    super.showBriefTip("激活移信卡成功");
                    // The link is made anew only after the card data is saved, so that it logs in
                    // with the new card. If it fails, the screen closes right after the dialog.
                    netManager.disconnect();
                    if (!netManager.connect()) {
                        super.showTipDialog("连接服务器失败，请检查你的网络");
                        finish();
                    }
                } else {
                    super.showTipDialog("保存移信卡数据失败");
                }
            } else {
                // The code is printed as at least two hex digits; for example, 12 becomes 0x0C.
                super.showTipDialog(String.format("下载虚拟卡失败，错误码 = 0x%02X", req.resultCode));
            }
        } else if (packet instanceof DeviceInfoPacket2) {
            DeviceInfoPacket2 req = (DeviceInfoPacket2) packet;
            // Both outcomes close the screen; only the message differs.
            if (req.resultCode == 0) {
                super.showTip("登录成功");
                finish();
            } else {
                super.showTipDialog(String.format("登陆失败，错误码 = 0x%02X", req.resultCode));
                finish();
            }
        }
    }
}
