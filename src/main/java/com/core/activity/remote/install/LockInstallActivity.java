/*
 * Builds a lock installation record from form fields, the connected device and a geocoded address,
 * then sends it to the device through `netManager` as a `HeartbeatAck` packet whose reply comes
 * back through `onPacket`. `onResume` starts location updates and calls `refreshDeviceState`,
 * which sets the order number and the two remote photo paths that submission and photo upload
 * later rely on. A tap on either image label sets `isBeforeImage` and opens a popup, which leads
 * to the camera or gallery; the result is decoded, re-encoded as JPEG and uploaded in chunks of up
 * to 50000 bytes. Each successful `UploadFilePacket` reply drives the next chunk, using the shared
 * `photoBytes` and `photoUpload` state.
 */
package com.core.activity.remote.install;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.at.lock.R;
import com.core.activity.BaseBTActivity;
import com.core.activity.ConnectionActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import unnamed.BleUtils;
import unnamed.ByteUtils;
import unnamed.HeartbeatAck;
import unnamed.OleDateUtils;
import unnamed.PayloadCodec;
import unnamed.TextUtils2;
import unnamed.UploadFilePacket;
import unnamed.WorkOrder;

/**
 * Packet replies arrive through `onPacket` from `BaseBTActivity`, and the shared `app` and
 * `netManager` objects are used to read the connected device and to send packets.
 */
public class LockInstallActivity extends BaseBTActivity implements View.OnClickListener {
    /**
     * One record reused for every submission; the geocoder callback writes address fields into it
     * and `submitInstallInfo` fills the rest just before sending.
     */
    private WorkOrder installInfo = new WorkOrder();
    private TextView houseNameView, dateView;
    private ImageView image1View, image2View;
    private EditText ownerNameInput, ownerPhoneInput, projectInput;
    private EditText agentCodeInput, agentInput, businessInput;
    private EditText administrativeAreaInput, localityInput, subLocalityInput;
    private EditText neighbourhoodsInput;
    private EditText buildingNumberInput, subBuildingNumberInput, doorNoInput;
    private EditText businessNumberInput;
    private EditText remarkInput;
    private TextView image1Label, image2Label;
    private PopupWindow takePhotoPopup;
    private TextView popupInfoView;
    private Switch installTypeSwitch;
    private Spinner typeSpinner;
    /**
     * Chooses which preview and remote path the next photo uses; set by the label taps before the
     * popup opens and read later in `sendPhoto`.
     */
    private boolean isBeforeImage = false;
    /**
     * Built from the device UUID in `refreshDeviceState`; they stay null until a connected device
     * has been seen, and the photo upload then carries a null url.
     */
    private String image1Path, image2Path;
    private LocationManager locationManager;
    private String bestProvider;//最佳位置提供者
    public static File photoFile = null;//文件

    /**
     * Set by `takePhoto` or taken from the activity result data, then read by `sendPhoto` to open
     * the image stream.
     */
    private Uri photoUri;

    /**
     * Holds the whole encoded JPEG after the first chunk is sent, so `uploadPhotoChunk` can slice
     * the following chunks from it.
     */
    private byte photoBytes[];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_install);

        initViews();
    }

    /**
     * Recolours the text of the selected spinner item; the view is null-checked because the
     * callback can pass no view.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
            TextView tv = (TextView) view;
            if (tv != null) {
                tv.setTextColor(getResources().getColor(R.color.gray));//设置颜色
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };


    private void initViews() {
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.tv_right_menu).setOnClickListener(this);

        houseNameView = findViewById(R.id.tv_house_name);
        dateView = findViewById(R.id.tv_date);

        installTypeSwitch = findViewById(R.id.switch_install_type);
        ownerNameInput = findViewById(R.id.edit_owner_name);
        ownerPhoneInput = findViewById(R.id.edit_owner_phone);
        projectInput = findViewById(R.id.edit_project);

        administrativeAreaInput = findViewById(R.id.edit_administrativeArea);
        localityInput = findViewById(R.id.edit_locality);
        subLocalityInput = findViewById(R.id.edit_subLocality);
        neighbourhoodsInput = findViewById(R.id.edit_neighbourhoods);

        buildingNumberInput = findViewById(R.id.edit_buildingNumber);//楼栋号
        subBuildingNumberInput = findViewById(R.id.edit_subBuildingNumber);
        doorNoInput = findViewById(R.id.edit_door_no);

        agentCodeInput = findViewById(R.id.edit_agentCode);
        agentInput = findViewById(R.id.edit_agent);
        businessInput = findViewById(R.id.edit_business);
        typeSpinner = findViewById(R.id.spinner_type);

        image1View = findViewById(R.id.image1);
        image2View = findViewById(R.id.image2);

        image1Label = findViewById(R.id.tv_image1);
        image2Label = findViewById(R.id.tv_image2);

        businessNumberInput = findViewById(R.id.edit_businessNumber);
        remarkInput = findViewById(R.id.edit_remark);

        image1Label.setOnClickListener(this);
        image2Label.setOnClickListener(this);

        // The spinner lists `WorkOrder.workTypeNames`; only the selected position index is stored
        // in the record, not the name.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.house_spinner_item, WorkOrder.workTypeNames);
        adapter.setDropDownViewResource(R.layout.dropdown_style);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(itemSelectedListener);//添加监听

        // Must run here, because `onClick` for the image labels uses `popupInfoView` and
        // `takePhotoPopup` straight away.
        initPopupWindow();
    }


    /**
     * The `autoConnect` flag is consumed once: when it is set and no device is connected, the
     * connection screen opens and the order fields stay unset.
     */
    private void refreshDeviceState() {

        if (app.autoConnect) {
            app.autoConnect = false;
            if (app.primaryDevice == null || !app.primaryDevice.connected) {
                openConnectionActivity();
                return;
            }
        }

        if (app.primaryDevice != null && app.primaryDevice.connected) {
            // The 32-character device UUID becomes the order number, so `submitInstallInfo`
            // refuses to send until a connected device has passed through here.
            installInfo.orderNo = app.primaryDevice.deviceUuid;//设备编号当做工单号
            image1Path = "/device/" + installInfo.orderNo + "/1.jpg";
            image2Path = "/device/" + installInfo.orderNo + "/2.jpg";
            // The record's `startTime` and `endTime` fields carry the before and after photo
            // paths, "/device/<uuid>/1.jpg" and "/device/<uuid>/2.jpg".
            installInfo.startTime = image1Path;
            installInfo.endTime = image2Path;

            houseNameView.setText(app.primaryDevice.getDisplayName());
        }
    }

    private void openConnectionActivity() {
        Intent intent = new Intent(this, ConnectionActivity.class);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        dateView.setText(OleDateUtils.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss"));

        // Runs on every resume and is paired with `removeUpdates` in `onPause`, so the listener is
        // only registered while the screen is in front.
        startLocationUpdates();

        refreshDeviceState();
    }

    @Override
    public void onPause() {
        super.onPause();
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onClick(View view) {
        // The popup's buttons share this handler, because `initPopupWindow` registers the activity
        // as their click listener.
        switch (view.getId()) {
            case R.id.back:
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_ok:
                submitInstallInfo();
                break;
            case R.id.tv_right_menu:
                openConnectionActivity();
                break;
            case R.id.tv_image1:
                // The flag must be set before the photo is chosen, because the image arrives later
                // through `onActivityResult` and `sendPhoto` reads the flag then.
                isBeforeImage = true;
                popupInfoView.setText("安装前图片");
                takePhotoPopup.showAtLocation(getContentView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.tv_image2:
                isBeforeImage = false;
                popupInfoView.setText("安装后图片");
                takePhotoPopup.showAtLocation(getContentView(), Gravity.CENTER, 0, 0);
                break;
            case R.id.tv_camera:
                takePhotoPopup.dismiss();
                takePhoto();
                break;
            case R.id.tv_photo:
                takePhotoPopup.dismiss();
                onHidden();
                break;
            case R.id.btn_cancel:
                takePhotoPopup.dismiss();
                break;
            default:
                break;
        }
    }

    /**
     * 提交安装信息
     */
    private void submitInstallInfo() {
        // A null or wrongly sized order number means no connected device has been recorded; a
        // dialog is shown and nothing is sent.
        if (installInfo.orderNo == null || installInfo.orderNo.length() != 32) {
            super.showTipDialog("未连接门锁");
            return;
        }
        installInfo.payType = "" + typeSpinner.getSelectedItemPosition();
        installInfo.lockNo = projectInput.getText().toString();
        installInfo.customerName = ownerNameInput.getText().toString();
        installInfo.customerMobile = ownerPhoneInput.getText().toString();

        installInfo.workerMobile = agentCodeInput.getText().toString();
        installInfo.workerName = agentInput.getText().toString();

        // Checked switch gives "1", unchecked gives "0".
        installInfo.payType = installTypeSwitch.isChecked() ? "1" : "0";
        installInfo.roomNo = doorNoInput.getText().toString();
        installInfo.materialNo = "" + typeSpinner.getSelectedItemPosition();
        // Without a stored download code the submission stops with a tip; otherwise the bytes are
        // sent as a hex string in `keyNo`.
        byte[] smCardNumberBytes = app.storage.loadDownloadCode();//获取不到为空
        if (smCardNumberBytes == null) {
            super.showTipDialog("未注册移信卡号");
            return;
        }
        installInfo.keyNo = BleUtils.bytesToHex(smCardNumberBytes);
        installInfo.contact = businessInput.getText().toString();

        installInfo.invoiceNo = businessNumberInput.getText().toString();
        installInfo.remark = remarkInput.getText().toString();
        installInfo.buildingNo = buildingNumberInput.getText().toString();

        // A version-0x04 packet carries the record string as UTF-8 and the device number as
        // `counter`; the device's answer returns as a `HeartbeatAck` in `onPacket`.
        HeartbeatAck packet = new HeartbeatAck();
        packet.version = 0x04;
        packet.payload = TextUtils2.getUtf8Bytes(installInfo.toRecordString());
        packet.counter = app.primaryDevice.getDeviceNo();
        netManager.send(packet);
    }


    LocationListener locationListener = new LocationListener() {//监听器
        @Override
        //如果位置发生变化将重新赋予当前位置的经纬度
        public void onLocationChanged(Location location) {
            Log.d("LockInstallActivity", "onLocationChanged: .." + Thread.currentThread().getName());
            handleLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("LockInstallActivity", "onProviderEnabled: " + provider + ".." + Thread.currentThread().getName());
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("LockInstallActivity", "onProviderDisabled: " + provider + ".." + Thread.currentThread().getName());
        }
    };

    /**
     * 获取位置信息
     */
    private void startLocationUpdates() {
        // The criteria ask for coarse, low-power fixes with no altitude or bearing.
        // `getBestProvider` with `true` considers only enabled providers, so null means no updates
        // are registered.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);//获取LOCATION_SERVICE系统服务
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        bestProvider = locationManager.getBestProvider(criteria, true);
        if (bestProvider == null) {
            return;
        }

        // Either fine or coarse permission is enough; if neither is granted, the method only logs
        // and returns without asking for permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d("LockInstallActivity", "没有权限定位权限");
            return;
        }

        // A cached fix fills the address fields at once, without waiting for the first update.
        Location location = locationManager.getLastKnownLocation(bestProvider);//获取最后的位置
        Log.d("LockInstallActivity", "onCreate: " + (location == null) + "..");
        if (location != null) {
            Log.d("LockInstallActivity", "onCreate: location");
            handleLocation(location);
        }
        // Updates come at most every 1000 ms, and only after moving 100 metres.
        locationManager.requestLocationUpdates(bestProvider, 1000, 100, locationListener);//每隔100米更新位置信息
    }


    /**
     * 获取位置信息. The geocoder looks the address up over the network, so it runs off the main
     * thread and the fields are filled back on it.
     */
    private void handleLocation(final Location location) {
        // Each fix starts its own thread, so several fixes in a row can fill the fields in any
        // order.
        Log.d("LockInstallActivity", "定位成功------->location------>经度为：" + location.getLongitude() + "\n纬度为" + location.getLatitude());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Geocoder geocoder = new Geocoder(LockInstallActivity.this);
                try {
                    // Asks for up to three addresses and uses only the first; an `IOException` is
                    // printed and leaves the record and fields unchanged.
                    final List<Address> result = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 3);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty result list leaves everything untouched, including the
                            // latitude and longitude in `extra`.
                            if (result.size() > 0) {
                                Address address = result.get(0);
                                BleUtils.logMessage("完整地址getAddressLine-->" + address.getAddressLine(0));
                                BleUtils.logMessage("省getAdminArea-->" + address.getAdminArea());
                                BleUtils.logMessage("市getLocality-->" + address.getLocality());
                                BleUtils.logMessage("行政区getSubLocality-->" + address.getSubLocality());
                                BleUtils.logMessage("getSubAdminArea-->" + address.getSubAdminArea());
                                BleUtils.logMessage("getPremises-->" + address.getPremises());
                                BleUtils.logMessage("getThoroughfare-->" + address.getThoroughfare());
                                BleUtils.logMessage("getSubThoroughfare-->" + address.getSubThoroughfare());
                                BleUtils.logMessage("getFeatureName-->" + address.getFeatureName());

                                // Stored as "latitude,longitude", for example "31.2,121.5".
                                installInfo.extra = "" + location.getLatitude() + "," + location.getLongitude();//经纬度用逗号分隔
                                installInfo.address = address.getAddressLine(0);
                                installInfo.province = address.getAdminArea();
                                installInfo.city = address.getLocality();
                                installInfo.district = address.getSubLocality();
                                // Only empty inputs are filled, so later fixes never overwrite
                                // text the user has typed.
                                if (administrativeAreaInput.length() < 1)
                                    administrativeAreaInput.setText(address.getAdminArea());
                                if (localityInput.length() < 1)
                                    localityInput.setText(address.getLocality());
                                if (subLocalityInput.length() < 1)
                                    subLocalityInput.setText(address.getSubLocality());
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onPacket(PayloadCodec p) {
        super.onPacket(p);
        // A result code of 0 means success; otherwise the code is shown in hex, so 10 appears as
        // "0x0A".
        if (p instanceof HeartbeatAck) {
            HeartbeatAck packet = (HeartbeatAck) p;
            if (packet.resultCode == 0) {
                super.showTipDialog("上传安装信息成功");
            } else {
                super.showTipDialog(String.format("上传安装信息失败，错误码 = 0x%02X", packet.resultCode));
            }
        } else if (p instanceof UploadFilePacket) {
            UploadFilePacket packet = (UploadFilePacket) p;
            if (packet.resultCode == 0) {
                // Each successful upload reply triggers the next chunk; a failed reply stops the
                // upload, with `photoBytes` left as it was.
                uploadPhotoChunk(packet);
            } else {
                super.showTipDialog(String.format("上传图片失败，错误码 = 0x%02X", packet.resultCode));
            }
        }
    }

    /**
     * 初始化弹出层view
     */
    private void initPopupWindow() {
        View view = this.getLayoutInflater().inflate(R.layout.popup_take_photo, null);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_camera).setOnClickListener(this);
        view.findViewById(R.id.tv_photo).setOnClickListener(this);
        popupInfoView = (TextView) view.findViewById(R.id.tv_info);
        //创建弹窗
        takePhotoPopup = new PopupWindow(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        takePhotoPopup.setTouchable(true);
        takePhotoPopup.setFocusable(true);
        takePhotoPopup.setOutsideTouchable(true);
        takePhotoPopup.setBackgroundDrawable(new BitmapDrawable());//设置空白背景，这两行代码是点击弹窗外部，弹窗消失用的。
        // Touches outside the popup close it and are consumed; all other touches pass through to
        // the popup.
        takePhotoPopup.setTouchInterceptor(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    takePhotoPopup.dismiss();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results do nothing. Request code 1 is the camera and 2 is the gallery,
        // matching `takePhoto` and `onHidden`.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case 1://拍照
                // When the camera wrote to the `EXTRA_OUTPUT` location, `photoUri` was already set
                // by `takePhoto`; only a null one falls back to the returned data's URI.
                if (photoUri == null)
                    photoUri = data.getData();
                sendPhoto();
                break;
            case 2: //从相册选取照片
                photoUri = data.getData();
                sendPhoto();
                break;
            default:
                break;
        }
    }


    /*从相册中选取图片*/
    public void onHidden() {
        // Opens an image picker under request code 2; the chosen URI always replaces `photoUri`.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 2);

    }

    /*启动相机拍照*/
    public void takePhoto() {
        //用于保存调用相机拍照后所生成的文件
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);//调用android的相机
        // When external storage is not mounted, the camera starts without an output target and the
        // result URI comes from the returned intent.
        if (isSdCardMounted()) {
            // The file is named by timestamp in the pattern yyyy_MM_dd_HH_mm_ss.jpg under the
            // external storage root.
            String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
            photoFile = new File(Environment.getExternalStorageDirectory(), fileName + ".jpg");
            if (Build.VERSION.SDK_INT < 24) {
                photoUri = Uri.fromFile(photoFile);// 从文件中创建uri
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            } else {
                ContentValues contentValues = new ContentValues(1);
                contentValues.put(MediaStore.Images.Media.DATA, photoFile.getAbsolutePath());
                // Without write permission a toast is shown and the camera is not started.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "请开启存储权限", Toast.LENGTH_SHORT).show();
                    return;
                }
                photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            }
        }
        startActivityForResult(intent, 1);
    }


    public static boolean isSdCardMounted() {
        // True only in the mounted, read-write state, not in the read-only one.
        String sdState = Environment.getExternalStorageState();
        return sdState.equals(Environment.MEDIA_MOUNTED);
    }

    private void sendPhoto() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Subsamples each side of the image to cut memory and upload size; the decoder may
            // round the factor down to a power of two.
            options.inSampleSize = 5; // 5 表示原图大小的1/5
            options.inJustDecodeBounds = false;
            InputStream photoStream = getContentResolver().openInputStream(photoUri);
            Bitmap bitmap;
            try {
                bitmap = BitmapFactory.decodeStream(photoStream, null, options);
            } finally {
                photoStream.close();
            }

            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            // Re-encodes at JPEG quality 100; these bytes, not the original file, are what gets
            // uploaded in chunks.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bao);
            photoBytes = bao.toByteArray();
            bao.close();
            BleUtils.logMessage("图片大小" + photoBytes.length);
            String remotePathString = image1Path;
            // The before or after flag picks both the preview shown and the remote path the bytes
            // are written to.
            if (isBeforeImage) {
                remotePathString = image1Path;
                image1View.setImageBitmap(bitmap);
                image1View.setVisibility(View.VISIBLE);
            } else {
                remotePathString = image2Path;
                image2View.setImageBitmap(bitmap);
                image2View.setVisibility(View.VISIBLE);
            }
            byte chunkBytes[] = photoBytes;

            // The first chunk is at most `maxChunkSize`, so a 120000-byte photo sends bytes 0 to
            // 49999 first.
            if (chunkBytes.length > maxChunkSize) {
                chunkBytes = new byte[maxChunkSize];
                System.arraycopy(photoBytes, 0, chunkBytes, 0, chunkBytes.length);
            }

            // `remoteId` serves as the byte offset of this chunk within the remote file, so the
            // first chunk starts at 0; `uploadPhotoChunk` advances it.
            photoUpload.remoteId = 0;
            photoUpload.url = remotePathString;
            photoUpload.content = chunkBytes;
            photoUpload.modifiedTime = new Date();
            photoUpload.deviceId = 0;
            netManager.send(photoUpload);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A single packet object is reused for every chunk of the current photo; its `remoteId` keeps
     * the running offset.
     */
    private UploadFilePacket photoUpload = new UploadFilePacket();
    private int maxChunkSize = 50000;//分包

    /**
     * Works out the next chunk from each reply. For 120000 bytes: the reply (0, 50000) leaves
     * 70000, so 50000 bytes go from offset 50000. The reply (50000, 50000) leaves 20000, so the
     * last 20000 go from offset 100000. The reply (100000, 20000) leaves 0, and success is shown.
     */
    private void uploadPhotoChunk(UploadFilePacket packet) {
        if (photoBytes == null)
            return;

        // The remaining size comes from the reply's own offset plus its size, so the device must
        // echo the offset it received.
        long remainSize = photoBytes.length - (packet.remoteId + packet.size);
        if (remainSize <= 0) {
            super.showTip("上传图片成功");
            return;
        }
        photoUpload.remoteId += packet.size;

        // A full chunk is sent while more than `maxChunkSize` bytes remain; otherwise the chunk
        // runs to the end of the array.
        if (remainSize > maxChunkSize) {
            photoUpload.content = new byte[maxChunkSize];
        } else {
            photoUpload.content = new byte[photoBytes.length - (int) photoUpload.remoteId];
        }
        System.arraycopy(photoBytes, (int) photoUpload.remoteId, photoUpload.content, 0, photoUpload.content.length);
        netManager.send(photoUpload);
    }

}
