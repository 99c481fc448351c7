/*
 * Presents an editable form over the RoomInfo held in app.primaryDevice.passwordStore and sends
 * the edited record as a HeartbeatAck whose version field is 5. onResume fills the form from that
 * record, and saveHouse copies the fields back into the same object before sending. onPacket
 * reacts to the reply: only a result of 0 with version 5 persists the house and device. From
 * onResume to onPause, location fixes are reverse-geocoded on a worker thread, and the results are
 * applied back on the UI thread.
 */
package com.core.activity.remote.house;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.at.lock.R;
import com.core.activity.BaseNetActivity;
import com.core.activity.remote.sublessor.SublessorActivity;

import java.io.IOException;
import java.util.List;

import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.HeartbeatAck;
import unnamed.LockDevice;
import unnamed.PayloadCodec;
import unnamed.RoomInfo;
import unnamed.TextUtils2;

/**
 * Edits the room record of app.primaryDevice and sends it to the server as command 5. The local
 * device is updated only after the server acknowledges. While the screen is visible, a coarse
 * location fix is used to suggest the city.
 */
public class HouseActivity extends BaseNetActivity implements View.OnClickListener {
    private static final String TAG = "HouseActivity";

    private EditText houseNameEdit;
    private Spinner kindSpinner;
    private ArrayAdapter kindAdapter;

    private EditText cityEdit;
    private EditText villageEdit;
    private EditText unitEdit;
    private EditText doorNoEdit;

    private Spinner modelSpinner;
    private ArrayAdapter modelAdapter;

    private EditText ownerPhoneEdit;
    private EditText ownerNameEdit;

    /**
     * Shared by both spinners, it turns the shown item's text gray on every selection. The null
     * check skips recolouring when no item view is passed in.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                                   long id) {
            TextView textView = (TextView) view;
            if (textView != null) {
                textView.setTextColor(getResources().getColor(R.color.gray));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_house);
        initViews();
    }

    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.layout_sublessor).setOnClickListener(this);

        houseNameEdit = (EditText) findViewById(R.id.edit_house_name);
        kindSpinner = (Spinner) findViewById(R.id.spinner_kind_name);
        cityEdit = (EditText) findViewById(R.id.edit_city);
        villageEdit = (EditText) findViewById(R.id.edit_village);
        unitEdit = (EditText) findViewById(R.id.edit_unit);
        doorNoEdit = (EditText) findViewById(R.id.edit_door_no);
        modelSpinner = (Spinner) findViewById(R.id.spinner_house_model);
        ownerPhoneEdit = (EditText) findViewById(R.id.edit_owner_phone);
        ownerNameEdit = (EditText) findViewById(R.id.edit_owner_name);

        // Spinner positions are indexes into RoomInfo.usageTypeNames (and roomModelNames below).
        // That is why fillForm selects by roomKind or roomModel and saveHouse stores
        // getSelectedItemPosition back as a byte.
        kindAdapter = new ArrayAdapter(this, R.layout.house_spinner_item, RoomInfo.usageTypeNames);
        kindAdapter.setDropDownViewResource(R.layout.dropdown_style);
        kindSpinner.setAdapter(kindAdapter);
        kindSpinner.setOnItemSelectedListener(itemSelectedListener);

        modelAdapter = new ArrayAdapter(this, R.layout.house_spinner_item, RoomInfo.roomModelNames);
        modelAdapter.setDropDownViewResource(R.layout.dropdown_style);
        modelSpinner.setAdapter(modelAdapter);
        modelSpinner.setOnItemSelectedListener(itemSelectedListener);
    }

    /**
     * The fallbacks are written into the RoomInfo itself, not only into the form, so they stay in
     * the in-memory record even if the user never saves. Because this runs on every onResume,
     * unsaved text in the fields is replaced when the screen comes back, for example after
     * returning from SublessorActivity.
     */
    private void fillForm() {
        LockDevice device = app.primaryDevice;
        RoomInfo info = device.passwordStore;
        // A stored mobile that fails BleUtils.isPhoneNumber is replaced by the configured mobile.
        // A null or empty owner name is replaced by the configured owner name.
        if (!BleUtils.isPhoneNumber(info.ownerMobile)) {
            info.ownerMobile = app.skConfig.mobile;
        }
        if (info.ownerName == null || info.ownerName.length() == 0) {
            info.ownerName = app.skConfig.ownerName;
        }
        houseNameEdit.setText(device.getDisplayName());
        // roomKind and roomModel are used directly as adapter positions, so they must lie within
        // the name arrays bound in initViews.
        kindSpinner.setSelection(info.roomKind);
        cityEdit.setText(info.cityName);
        villageEdit.setText(info.village);
        unitEdit.setText(info.unitNo);
        doorNoEdit.setText(info.doorNo);
        modelSpinner.setSelection(info.roomModel);
        ownerPhoneEdit.setText(info.ownerMobile);
        ownerNameEdit.setText(info.ownerName);
    }

    @Override
    public void onResume() {
        super.onResume();
        fillForm();
        // Every registration made here is paired with removeUpdates in onPause, so location
        // callbacks only arrive while the screen is in the foreground.
        startLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                saveHouse();
                break;
            case R.id.layout_sublessor:
                startActivity(new Intent(this, SublessorActivity.class));
                break;
        }
    }

    /**
     * Only an empty house name is rejected. Every other field is copied unchecked into the shared
     * RoomInfo before sending, so the in-memory record holds the edits whatever the server
     * answers. Writing to storage happens only in onPacket.
     */
    private void saveHouse() {
        String houseName = houseNameEdit.getText().toString();
        if (houseName.length() == 0) {
            super.showTipDialog("请输入房源名称");
            return;
        }
        LockDevice device = app.primaryDevice;
        RoomInfo info = device.passwordStore;
        // The lock identifier sent to the server is the hex text of the device's raw data.
        info.roomLock = BleUtils.bytesToHex(device.getRawData());
        info.roomName = houseName;
        // Positions are narrowed to byte to match the RoomInfo fields that fillForm later passes
        // back to setSelection.
        info.roomKind = (byte) kindSpinner.getSelectedItemPosition();
        info.roomModel = (byte) modelSpinner.getSelectedItemPosition();
        info.cityName = cityEdit.getText().toString();
        info.village = villageEdit.getText().toString();
        info.unitNo = unitEdit.getText().toString();
        info.doorNo = doorNoEdit.getText().toString();
        info.ownerMobile = ownerPhoneEdit.getText().toString();
        info.ownerName = ownerNameEdit.getText().toString();

        info.roomCode = app.storage.getUuid();
        info.btMac = device.btMac;

        // The version field carries the command number 5, which onPacket checks to recognise this
        // reply, and counter carries the device number. The payload is the record string encoded
        // as UTF-8 bytes.
        HeartbeatAck ack = new HeartbeatAck();
        ack.version = 5;
        ack.payload = TextUtils2.getUtf8Bytes(info.toRecordString());
        ack.counter = device.getDeviceNo();
        netManager.send(ack);
    }

    @Override
    public void onPacket(PayloadCodec packet) {
        super.onPacket(packet);
        if (packet instanceof HeartbeatAck) {
            HeartbeatAck ack = (HeartbeatAck) packet;
            if (ack.resultCode == 0) {
                if (ack.version == 5) {
                    // The house record is saved first. The alias is then taken from the confirmed
                    // roomName so that the following saveDevice stores the device under its new
                    // name.
                    app.saveHouse(app.primaryDevice, app.primaryDevice.passwordStore);
                    app.primaryDevice.alias = app.primaryDevice.passwordStore.roomName;
                    app.saveDevice(app.primaryDevice);
                    super.showTipDialog("房源信息更新成功");
                } else {
                    int command = ack.version;
                }
            } else {
                super.showTipDialog(String.format("房源信息更新失败，错误码 = 0x%02X", ack.resultCode));
            }
        }
    }

    /**
     * Created afresh in each startLocation call and used by onPause to unregister
     * locationListener.
     */
    private LocationManager locationManager;
    private String provider;
    LocationListener locationListener = new LocationListener() {

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled: " + provider + ".." + Thread.currentThread().getName());
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled: " + provider + ".." + Thread.currentThread().getName());
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.d(TAG, "onLocationChanged: .." + Thread.currentThread().getName());
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }
    };

    /**
     * Requests a coarse, low-power provider. getBestProvider with enabledOnly true returns null
     * when no enabled provider matches, and the method then returns without listening. It also
     * returns early unless fine or coarse location permission is granted. Otherwise the last known
     * fix, if any, fills the form at once, and updates then follow at most every 1000 ms and 100
     * m.
     */
    private void startLocation() {
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria mCriteria = new Criteria();
        mCriteria.setAccuracy(Criteria.ACCURACY_COARSE);
        mCriteria.setAltitudeRequired(false);                 //不要求高度
        mCriteria.setBearingRequired(false);                  //不接受方向要求
        mCriteria.setCostAllowed(true);                       //允许产生开销
        mCriteria.setPowerRequirement(Criteria.POWER_LOW);    //低电耗

        provider = locationManager.getBestProvider(mCriteria, true);
        if (provider == null) {
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "没有权限定位权限");
            return;
        }
        Location mLocation = locationManager.getLastKnownLocation(provider);
        // Logs only whether a cached fix exists; a null result simply waits for the first update.
        Log.d(TAG, "onCreate: " + (mLocation == null) + "..");
        if (mLocation != null) {
            Log.d(TAG, "onCreate: location");
            handleLocation(mLocation);
        }
        //绑定定位事件，监听位置是否改变,第一个参数为控制器类型，第2是间隔时间，单位毫秒，第三个参数是位置变化的间隔，单位是米
        locationManager.requestLocationUpdates(provider, 1000, 100, locationListener);

    }

    /**
     * Uses the first of up to three geocoder results. The geocoder looks the address up over the
     * network, so it runs off the main thread and the form is filled back on it. If the geocoder
     * throws IOException, the form is left unchanged.
     */
    private void handleLocation(final Location location) {
        Log.d(TAG, "定位成功------->location------>" + "经度为：" + location.getLongitude() + "\n"
                + "纬度为" + location.getLatitude());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    //解析地址
                    Geocoder geocoder = new Geocoder(HouseActivity.this);
                    // Asks for at most three candidate addresses, but only the first is used
                    // below. This call runs on the worker thread.
                    final List<Address> addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 3);
                    // The views and the shared RoomInfo are touched only on the UI thread. A null
                    // or empty result leaves everything unchanged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (addresses != null && addresses.size() > 0) {
                                Address address = addresses.get(0);
                                BleUtils.logMessage("完整地址getAddressLine-->" + address.getAddressLine(0));
                                BleUtils.logMessage("省getAdminArea-->" + address.getAdminArea());
                                BleUtils.logMessage("市getLocality-->" + address.getLocality());//市
                                BleUtils.logMessage("行政区getSubLocality-->" + address.getSubLocality());
                                BleUtils.logMessage("getSubAdminArea-->" + address.getSubAdminArea());
                                BleUtils.logMessage("getPremises-->" + address.getPremises());
                                BleUtils.logMessage("getThoroughfare-->" + address.getThoroughfare());
                                BleUtils.logMessage("getSubThoroughfare-->" + address.getSubThoroughfare());
                                BleUtils.logMessage("getFeatureName-->" + address.getFeatureName());

                                // The address line and province are only set in memory here.
                                // Nothing is saved or sent by this method.
                                app.primaryDevice.passwordStore.addr = address.getAddressLine(0);
                                app.primaryDevice.passwordStore.province = address.getAdminArea();
                                // The city is filled only when the field is empty, so text typed
                                // by the user or loaded by fillForm is never overwritten by a
                                // later fix.
                                if (cityEdit.length() < 1) {
                                    cityEdit.setText(address.getLocality());
                                }
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
