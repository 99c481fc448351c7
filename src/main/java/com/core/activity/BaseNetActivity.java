/*
 * Base activity that shows connection and login state in its subTitle view. On every resume it
 * registers itself as state and packet listener on netManager and refreshes that view; connection
 * callbacks and device-info packets refresh it again.
 */
package com.core.activity;

import android.view.View;

import unnamed.ConnectionStateListener;
import unnamed.DeviceInfoPacket2;
import unnamed.PacketListener;
import unnamed.PayloadCodec;

public class BaseNetActivity extends BaseActivity implements PacketListener, ConnectionStateListener {

    protected void onResume() {
        super.onResume();

        netManager.setStateListener(this);
        netManager.setPacketListener(this);

        updateNetworkStatus();
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        // Other packet types are ignored here.
        if (packet instanceof DeviceInfoPacket2) {
            updateNetworkStatus();
        }
    }

    protected void updateNetworkStatus() {
        if (subTitle == null)
            return;

        // The disconnected case is tested first, so the login-failure text can show only while
        // connected; connected and logged in hides the subtitle.
        if (!netManager.isConnected()) {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText("离线");
        } else if (!netManager.loggedIn) {
            subTitle.setVisibility(View.VISIBLE);
            subTitle.setText("登录服务器失败");
        } else {
            subTitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConnected() {
        updateNetworkStatus();
    }

    @Override
    public void onConnectFailed() {
        updateNetworkStatus();
    }

    @Override
    public void onDisconnected() {
        updateNetworkStatus();
    }
}
