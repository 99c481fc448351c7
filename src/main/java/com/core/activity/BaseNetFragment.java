/*
 * Fragment counterpart of the network-status activity base: on every resume it registers itself on
 * networkManager and refreshes subTitleView from connection and login state.
 */
package com.core.activity;

import android.view.View;

import unnamed.ConnectionStateListener;
import unnamed.DeviceInfoPacket2;
import unnamed.PacketListener;
import unnamed.PayloadCodec;

public class BaseNetFragment extends BaseFragment implements PacketListener, ConnectionStateListener {
    public void onResume() {
        // The superclass onResume runs first because it looks up subTitleView, which
        // updateNetworkStatus needs.
        super.onResume();

        networkManager.setStateListener(this);
        networkManager.setPacketListener(this);

        updateNetworkStatus();
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        if (packet instanceof DeviceInfoPacket2) {
            updateNetworkStatus();
        }
    }

    protected void updateNetworkStatus() {
        // Without a nav_sub_title view in the layout, status updates do nothing.
        if (subTitleView == null)
            return;

        // Disconnected shows the offline text, connected but not logged in shows the login-failure
        // text, and logged in hides the view.
        if (!networkManager.isConnected()) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText("离线");
        } else if (!networkManager.loggedIn) {
            subTitleView.setVisibility(View.VISIBLE);
            subTitleView.setText("登录服务器失败");
        } else {
            subTitleView.setVisibility(View.GONE);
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
