package com.core.activity;

import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.at.lock.R;
import com.core.activity.online.AccountSettingsActivity;
import com.core.activity.online.ChangePhoneActivity;
import com.core.activity.other.AboutActivity;
import com.core.activity.other.BaseUrlSockListViewActivity;
import com.core.activity.other.ConfigActivity;
import com.core.activity.other.HelpListActivity;
import com.core.activity.other.LogActivity;
import com.core.activity.other.QuestionListActivity;
import com.core.activity.other.VersionActivity;
import com.core.activity.remote.bill.RenterBillActivity;
import com.core.activity.remote.bill.RenterListActivity;
import com.core.activity.remote.gateway.GatewaySettingsActivity;
import com.core.activity.remote.gateway.GatewayTableActivity;
import com.core.activity.remote.grant.RenterAdvTableViewActivity;
import com.core.activity.remote.house.HouseActivity;
import com.core.activity.remote.house.HouseTableViewActivity;
import com.core.activity.remote.install.LockInstallActivity;
import com.core.activity.remote.lock.LockTableViewActivity;
import com.core.activity.remote.record.RemoteControlActivity;
import com.core.activity.test.TestActivity;
import com.core.app.NetworkConnectChangedReceiver;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityRoute;

/**
 * Main screen: page 0 is FragmentOneKey, page 1 FragmentSettings, page 2 the list of the screens
 * nothing else opens. The two fragments are created once and reused on every switch.
 */
public class MainActivity extends BaseActivity {

    private Fragment[] pages = {new FragmentOneKey(), new FragmentSettings()};

    /**
     * As in RemoteGirdViewActivity, the instances serve only for getClass(); a list screen gets
     * the class name of its second activity in the "NextActivity" extra.
     */
    private ActivityRoute[] items = {
            new ActivityRoute(0, "远程管理", new RemoteGirdViewActivity(), null),
            new ActivityRoute(0, "常住授权", new LockTableViewActivity(), new RenterAdvTableViewActivity()),
            new ActivityRoute(0, "远程控制", new LockTableViewActivity(), new RemoteControlActivity()),
            new ActivityRoute(0, "租客账单", new LockTableViewActivity(), new RenterBillActivity()),
            new ActivityRoute(0, "生成账单", new LockTableViewActivity(), new RenterListActivity()),
            new ActivityRoute(0, "房源管理", new HouseTableViewActivity(), new HouseActivity()),
            new ActivityRoute(0, "网关管理", new GatewayTableActivity(), null),
            new ActivityRoute(0, "网关设置", new GatewaySettingsActivity(), null),
            new ActivityRoute(0, "安装信息", new LockInstallActivity(), null),
            new ActivityRoute(0, "登记钥匙", new BTKeyActivity(), null),
            new ActivityRoute(0, "配对门锁", new PairActivity(), null),
            new ActivityRoute(0, "账户设置", new AccountSettingsActivity(), null),
            new ActivityRoute(0, "更换手机号", new ChangePhoneActivity(), null),
            new ActivityRoute(0, "版本信息", new VersionActivity(), null),
            new ActivityRoute(0, "关于", new AboutActivity(), null),
            new ActivityRoute(0, "产品手册", new HelpListActivity(), null),
            new ActivityRoute(0, "使用说明", new BaseUrlSockListViewActivity(), null),
            new ActivityRoute(0, "常见问题", new QuestionListActivity(), null),
            new ActivityRoute(0, "蓝牙设置", new ConfigActivity(), null),
            new ActivityRoute(0, "日志", new LogActivity(), null),
            new ActivityRoute(0, "测试", new TestActivity(), null)
    };

    private View content;
    private ListView listView;
    private NetworkConnectChangedReceiver networkReceiver = new NetworkConnectChangedReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        app.activity = this;
        startService(new Intent(this, MyService.class));
        // Since API 24 the network broadcasts reach only a receiver registered at run time.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);

        content = findViewById(R.id.content);
        listView = (ListView) findViewById(R.id.listview);
        List<String> labels = new ArrayList<String>();
        for (ActivityRoute item : items) {
            labels.add(item.label);
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivityRoute item = items[position];
                Intent intent = new Intent(MainActivity.this, item.fromActivity.getClass());
                if (item.toActivity != null) {
                    intent.putExtra("NextActivity", item.toActivity.getClass().getName());
                }
                startActivity(intent);
            }
        });

        int[] tabs = {R.id.tab0, R.id.tab1, R.id.tab2};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTo(index);
                }
            });
        }
        switchTo(0);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(networkReceiver);
        super.onDestroy();
    }

    /**
     * Shows page index. Screens above this one call it before they finish, when this activity has
     * already saved its state, hence commitAllowingStateLoss.
     */
    public void switchTo(int index) {
        boolean fragmentPage = index < pages.length;
        content.setVisibility(fragmentPage ? View.VISIBLE : View.GONE);
        listView.setVisibility(fragmentPage ? View.GONE : View.VISIBLE);
        if (fragmentPage) {
            getFragmentManager().beginTransaction().replace(R.id.content, pages[index]).commitAllowingStateLoss();
        }
    }
}
