package com.allarix.rxdrone;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.WifiDevice;
import com.Util.WifiDialog;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.FTPClientUtil;
import com.fh.hdutil.IConstant;
import com.fh.lib.Define;
import com.fh.lib.FHSDK;
import com.fh.lib.PlayInfo;
import com.fh.util.ActivtyUtil;
import com.fh.util.ClientManager;
import com.fh.util.Dbug;
import com.fh.util.FTPLoginInfo;
import com.fh.util.FlyCommand;
import com.fh.util.FtpHandlerThread;
import com.fh.util.IActions;
import com.fh.util.IConstants;
import com.fh.util.MyApplication;
import com.fh.util.ToastUtils;
import com.fh.util.WLANCfg;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.utils.Constants;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;
import com.micro.ViewUtils;
import com.micro.util.PreferencesHelper;
import com.micro.view.annotation.ViewInject;
import com.micro.view.annotation.event.OnClick;
import com.allarix.bean.DeviceDesc;
import com.allarix.dialog.RxAlbumDialog;
import com.allarix.dialog.RxHelpDialog;
import com.allarix.service.CommunicationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;
import org.opencv.android.OpenCVLoader;

public class MainActivity extends Activity implements IConstants, IActions, ICommon, FlyCommand, IConstant {
    private final static String TAG = "MainActivity";
    /**
     * Message codes for mHandler. updateDevice's upload thread sends MSG_UPLOAD_FINISH or
     * MSG_UPLOAD_FAILED, depending on the boolean that FTPClientUtil.uploadFile returns.
     */
    private static final int MSG_UPLOAD_FAILED = 257;
    private static final int MSG_UPLOAD_FINISH = 256;
    private static final String APP_KEY = "YOUR_APP_KEY";
    /**
     * Holds the upgrade prompt built in showNormalDialog, so that mHandler can dismiss it after an
     * upload finishes or fails.
     */
    private AlertDialog dialog;
    @ViewInject(R.id.m_ssid)
    private TextView m_ssid;
    @ViewInject(R.id.conntectRL)
    private RelativeLayout conntectRL;
    @ViewInject(R.id.loadingRL)
    private RelativeLayout loadingRL;
    @ViewInject(R.id.noConnectRL)
    private RelativeLayout noConnectRL;
    @ViewInject(R.id.progressBar)
    private ProgressBar progressBar;
    private ImageView imgLogo;
    private Context context;
    /**
     * Empty until wifi_scan copies the connected SSID into it.
     */
    private String mssid = "";
    /**
     * Connected SSID with its quotes removed, or "unknow" when wifi_scan finds no active network
     * or no connection info.
     */
    private String currentSsid;
    public MainApplication mApplication;
    @ViewInject(R.id.startBtn)
    private ImageView startBtn;
    @ViewInject(R.id.albumBtn)
    private ImageView albumBtn;
    @ViewInject(R.id.how_to_btn)
    private TextView how_to_btn;
    RxAlbumDialog rxAlbumDialog;

    /**
     * Set to true by wifi_scan when the gateway or SSID test passes, and never set back to false
     * here. Both control screens receive it as the "online" extra.
     */
    private boolean online;
    private MenuBroadcastReceiver mReceiver;
    private CommandHub mCommandHub;

    /**
     * Maps the first parameter of the SD card broadcast to the application's card flag: "1" marks
     * the card present and "0" marks it absent. "-1", the receiver's default "-403" and any other
     * value leave the flag unchanged.
     */
    public void onMountState(String mountState, String msg) {
        switch (mountState) {
            case "-1":
                if (!TextUtils.isEmpty(msg)) {
                }
                break;
            case "0":
                mApplication.setSdcardExist(false);
                break;
            case "1":
                mApplication.setSdcardExist(true);
                break;
        }
    }

    /**
     * Decides whether getDeviceVersion shows the upgrade prompt. The version check writes it, and
     * so do the upload result messages in mHandler.
     */
    private boolean upgradeNeeded = false;
    private String dType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // 设置屏幕常亮

        setContentView(R.layout.activity_main);
        MyApplication.getInstance().addActivity(this);
        com.jieli.lib.stream.util.Dbug.openOrCloseDebug(false);
        Dbug.openOrCloseDebug(false);
        mApplication = (MainApplication) getApplication();
        // The receiver is registered here, before onStart runs wifi_scan and starts a connection,
        // so the broadcasts from that connection reach it.
        mCommandHub = CommandHub.getInstance();
        initReceiver();
        Init();
        // Runtime permissions exist only from API 23; earlier versions grant them at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            requestAllPower();
        }
        // Created before onResume, because message 9 posted there shows this dialog when the
        // client is not connected.
        wifiDialog = new WifiDialog(this);
        // start_main injects the annotated views and sets the context field. wifi_scan in onStart
        // and mLoaderCallback both depend on that.
        start_main();
        isNext = false;

        requestWrite();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 600);
    }

    /**
     * Assigned only in openWIFI. getWifiSSID and ScanWifiThread use it without a null check, so
     * openWIFI must run before either of them.
     */
    WifiManager wifiMgr;
    boolean open = false;

    /**
     * Each call flips open, so calls alternate. The first call enables Wi-Fi and starts scanning,
     * the second disables Wi-Fi, the third enables it again, and so on.
     */
    private void openWIFI() {

        wifiMgr = (WifiManager) getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        open = !open;
        if (open) {
            wifiMgr.setWifiEnabled(true);
            System.out.print("wifi开启");
            getWifiSSID();
        } else {
            wifiMgr.setWifiEnabled(false);
        }
    }

    private List<WifiDevice> wifiSSID;
    private HashMap<String, String> wifiMap;

    /**
     * Starts the endless scan loop only when the GPS provider is on. It then reads at once
     * whatever results the system already holds, not the results of the scan it just started, and
     * builds wifiSSID from them.
     */
    public void getWifiSSID() {
        LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // 判断GPS模块是否开启
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getApplicationContext(), "未打开GPS,无法搜索wifi", Toast.LENGTH_SHORT).show();
        } else {
            ScanWifiThread scanThread = new ScanWifiThread();
            scanThread.start();
        }
        List<ScanResult> scanResults = wifiMgr.getScanResults();
        // A new list on every call, so results from earlier calls are dropped.
        wifiSSID = new ArrayList<>();

        for (int i = 0; i < scanResults.size(); i++) {

            if (scanResults.get(i).SSID.contains("")) {
                // calculateSignalLevel maps the RSSI in dBm onto five bars, 0 to 4. For example, a
                // strong reading of -50 dBm gives 4, stored as "rssi=4".
                int signalLevel = WifiManager.calculateSignalLevel(scanResults.get(i).level, 5);
                WifiDevice wifiDevice = new WifiDevice();
                wifiDevice.setSsid(scanResults.get(i).SSID);
                wifiDevice.setLevel("rssi=" + String.valueOf(signalLevel));
                if (scanResults.get(i).SSID.contains(mssid)) {

                }
                wifiSSID.add(wifiDevice);
            }
        }
    }

    /**
     * On API 23 and later, when Settings.System.canWrite reports that this package may not modify
     * system settings, opens the system screen where the user can grant it. NEW_TASK is set on the
     * intent.
     */
    private void requestWrite() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                Intent intent1 = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent1.setData(Uri.parse("package:" + getPackageName()));
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent1);
            }
        }
    }

    /**
     * The nine permissions that requestAllPower checks one by one.
     */
    protected String permissions[] = {
            Manifest.permission.ACCESS_WIFI_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.BODY_SENSORS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.LOCATION_HARDWARE};

    /**
     * For each permission that is not granted and has no rationale to show, requests the whole
     * list under request code 1, not only the permission that triggered it. A permission whose
     * rationale should be shown is not requested by this loop.
     */
    public void requestAllPower() {
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this,
                    permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.ACCESS_WIFI_STATE,
                                    Manifest.permission.CAMERA,
                                    Manifest.permission.ACCESS_COARSE_LOCATION,
                                    Manifest.permission.ACCESS_FINE_LOCATION,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.BODY_SENSORS,
                                    Manifest.permission.READ_PHONE_STATE,
                                    Manifest.permission.LOCATION_HARDWARE}, 1);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches the request code used in requestAllPower.
        if (requestCode == 1) { // 如果是我们设置的相关权限的申请
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    private FtpHandlerThread mWorkHandlerThread;

    /**
     * On SUCCESS, copies the raw resources rpalm and fist into rpalm.xml and fist.xml in the
     * app-private "cascade" directory, 4096 bytes at a time. Any other status goes to the base
     * class. onStart calls this directly when OpenCV is bundled.
     */
    private BaseLoaderCallback mLoaderCallback = new BaseLoaderCallback(this) {
        @Override
        public void onManagerConnected(int status) {
            switch (status) {
                case LoaderCallbackInterface.SUCCESS:
                    try {
                        InputStream is = getResources().openRawResource(R.raw.rpalm);
                        // Uses the context field assigned in start_main. onStart calls this only
                        // after onCreate has run, so the field is set by then.
                        File cascadeDir = context.getDir("cascade",
                                Context.MODE_PRIVATE);
                        mCascadeFile = new File(cascadeDir, "rpalm.xml");
                        FileOutputStream os = new FileOutputStream(mCascadeFile);

                        byte[] buffer = new byte[4096];
                        int bytesRead;
                        // read returns -1 at end of stream. Only bytesRead bytes are written each
                        // time, because the last chunk is usually shorter than the buffer.
                        while ((bytesRead = is.read(buffer)) != -1) {
                            os.write(buffer, 0, bytesRead);
                        }
                        is.close();
                        os.close();

                        InputStream fist_is = getResources().openRawResource(R.raw.fist);
                        File fist_cascadeDir = MainActivity.this.getDir("cascade",
                                Context.MODE_PRIVATE);
                        fist_mCascadeFile = new File(fist_cascadeDir, "fist.xml");
                        FileOutputStream fist_os = new FileOutputStream(
                                fist_mCascadeFile);

                        byte[] fist_buffer = new byte[4096];
                        int fist_bytesRead;
                        while ((fist_bytesRead = fist_is.read(fist_buffer)) != -1) {
                            fist_os.write(fist_buffer, 0, fist_bytesRead);
                        }
                        fist_is.close();
                        fist_os.close();

                        fist_cascadeDir.delete();
                        cascadeDir.delete();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    break;
                default:
                    super.onManagerConnected(status);
                    break;
            }

        }
    };

    /**
     * Both are assigned by mLoaderCallback to point at the copied cascade files.
     */
    private File mCascadeFile;
    private File fist_mCascadeFile;

    /**
     * Built while the activity is constructed on the main thread, so it runs there. This lets the
     * upload thread post results that touch dialogs and toasts.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD_FINISH:
                    // On success the progress dialog stays for 20 s before closing with the
                    // success toast. The prompt dialog is dismissed after 2.5 s.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            closeProgressDialog();
                            Toast.makeText(MainActivity.this, getString(R.string.update_succ),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }, 20 * 1000);

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, 2500);
                    break;

                case MSG_UPLOAD_FAILED:
                    // On failure the failure toast and the closing of the progress dialog come
                    // after 1 s. The prompt is dismissed at once.
                    mHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            closeProgressDialog();
                            MainApplication.getApplication().showToastLong(R.string.update_fail);
                        }
                    }, 1000);
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;
                // Code 260 carries a status string in msg.obj. It is compared with the localized
                // success and failure resource strings, so the sender must pass exactly those
                // texts.
                case 260:
                    String value = (String) msg.obj;
                    if (value != null) {
                        if (value.equals(getString(R.string.upload_file_success))) {
                            Dbug.e(TAG, "upload_file_success == 2333333");
                            // On success, sends command "0035" with parameter "1" to the device
                            // and clears upgradeNeeded. The success toast follows 10 s later.
                            CommandHub.getInstance().sendCommand("1", "0035", "1");
                            upgradeNeeded = false;
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    closeProgressDialog();
                                    Toast.makeText(MainActivity.this,
                                            getString(R.string.update_succ),
                                            Toast.LENGTH_SHORT).show();
                                    upgradeNeeded = false;
                                }
                            }, 10 * 1000);


                        } else if (value.equals(getString(R.string.upload_file_failed))) {
                            Dbug.e(TAG, "upload_file_failed == 555555");
                            // A failed upload keeps upgradeNeeded true, so the next
                            // getDeviceVersion can prompt again.
                            upgradeNeeded = true;
                            closeProgressDialog();
                            Toast.makeText(MainActivity.this, getString(R.string.update_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;

            }

            // Returning false lets the Handler's own handleMessage run too; by default that does
            // nothing.
            return false;
        }
    });

    /**
     * Registers on the application context, so onDestroy unregisters there as well. An existing
     * receiver instance is reused.
     */
    private void initReceiver() {
        if (mReceiver == null)
            mReceiver = new MenuBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jieli.dvflying_init_ctp_socket_success");
        filter.addAction("com.jieli.dvflying_device_connection_error");
        filter.addAction("com.jieli.dvflying_device_wifi_disconnect");
        filter.addAction("com.jieli.dvflying_sdcard_state");
        getApplicationContext().registerReceiver(mReceiver, filter);
    }

    private WLANCfg mWifiCfg;
    private int handle;
    /**
     * -1 until toSet or ishd sets it. getDeviceVersion checks versions only for 0 and 1 and clears
     * upgradeNeeded for any other value. updateDevice uses the FTP handler thread for 0 and
     * FTPClientUtil for any other value.
     */
    private int type = -1;
    /**
     * The firmware version that getDeviceVersion treats as current for type 1. Any other non-null
     * version triggers the upgrade prompt.
     */
    private final String WIFI_VERSION = "5P1.8.f";
    /**
     * Constant switch that makes onResume call getDeviceVersion.
     */
    private final boolean OPEN_UPDATE = true;
    private String SSID = null;

    /**
     * Reads the SSID through WLANCfg and strips any double quotes from it. It also creates the
     * DevSearch holder that searchDevList fills on each result.
     */
    public void Init() {
        mWifiCfg = new com.fh.util.WLANCfg(this);
        SSID = mWifiCfg.getSSID().replace("\"", "");
        // DevSearch is an inner class of Define, so creating one needs a Define instance.
        searchResult = new Define().new DevSearch();
    }

    private Define.DevSearch searchResult = null;

    @OnClick(value = R.id.conntectRL)
    private void conntectRLClick(View view) {
    }

    private static final int UPDATE = 0x01;

    /**
     * UPDATE starts a device search. Message 9 shows the Wi-Fi dialog only if the client is still
     * unconnected when the message is handled, not when it was sent.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE:
                    searchDevList();
                    break;
                case 9:
                    if (!ClientManager.getClient().isConnected()) {
                        if (wifiDialog != null) {
                            wifiDialog.show();
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private WifiDialog wifiDialog;
    private WifiInfo currentWifiInfo;

    /**
     * Handles the four actions registered in initReceiver, turning them into toasts, status
     * requests to the device or an SD card state update.
     */
    private class MenuBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // A switch on a String needs a non-null action. The filter in initReceiver only admits
            // the four named actions.
            switch (action) {
                case "com.jieli.dvflying_init_ctp_socket_success":
                    Toast.makeText(MainActivity.this, R.string.connectsucces, Toast.LENGTH_LONG).show();
                    // Once the socket is up, asks the device for three status items by their
                    // codes.
                    mCommandHub.requestStatus("1", "0001");
                    mCommandHub.requestStatus("1", "0027");
                    mCommandHub.requestStatus("1", "0009");
                    break;
                case "com.jieli.dvflying_device_connection_error":
                    Toast.makeText(MainActivity.this, R.string.connecterror, Toast.LENGTH_LONG).show();
                    break;
                case "com.jieli.dvflying_device_wifi_disconnect":
                    Toast.makeText(MainActivity.this, R.string.disconnect, Toast.LENGTH_LONG).show();
                    break;
                case "com.jieli.dvflying_sdcard_state":
                    // params[0] is the mount state and params[1] an optional message. Without a
                    // StateInfo the state stays "-403", which onMountState ignores. For example,
                    // params {"1"} gives mount state "1" and msg null, which marks the card
                    // present.
                    StateInfo stateInfo = (StateInfo) intent.getSerializableExtra("sdcard_state");
                    String mountState = "-403";
                    String msg = null;
                    if (stateInfo != null) {
                        if (stateInfo.getParam().length >= 2) {
                            mountState = stateInfo.getParam()[0];
                            msg = stateInfo.getParam()[1];
                        } else if (stateInfo.getParam().length == 1) {
                            mountState = stateInfo.getParam()[0];
                        }
                    }
                    onMountState(mountState, msg);
                    break;

            }
        }
    }

    private boolean isNext = true;

    private void start_main() {
        ViewUtils.inject(this);

        context = this;
        conntectRL.setVisibility(View.GONE);
        loadingRL.setVisibility(View.GONE);

        // The language code selects the app language: "zh" gives Chinese, "ja" gives Japanese, and
        // anything else gives English. MainApplication.language receives the language code.
        String language = Locale.getDefault().getLanguage();
        String con = getResources().getConfiguration().locale.getCountry();
        if (language.contains("CN") || language.contains("cn") || language.contains("zh")) {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.CHINESE);
        } else if (language.contains("JP") || language.contains("ja") || language.contains("jp")) {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.JAPANESE);
        } else {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.ENGLISH);
        }
        MainApplication.language = language;
        // The button images follow the system preferred locale, not the app language set above.
        // For example, a "ja" device gets the Japanese app language but the English start and
        // album images, since its locale is not zh.
        Locale locale = AppUtils.getSysPreferredLocale();
        if (!locale.equals(Locale.SIMPLIFIED_CHINESE) && !locale.getLanguage().equals("zh")) {
            startBtn.setImageResource(R.mipmap.start_btn_en);
            albumBtn.setImageResource(R.mipmap.alnum_btn_en);

        } else {
            startBtn.setImageResource(R.mipmap.start_btn);
            albumBtn.setImageResource(R.mipmap.alnum_btn);
        }
    }

    // 连接
    private void connect(Class<?> activity) {
        if (wifiMap != null) {
            String mIp = wifiMap.get("ip");

            if (PlayInfo.userID != 0) {
                progressBar.setProgress(100);
                PlayInfo.playType = 0;
                // Both values come from the "transInfo" preferences; getTransMode and
                // getFrameCacheNum supply the defaults.
                PlayInfo.transMode = getTransMode();
                PlayInfo.frameCacheNum = getFrameCacheNum();
                Intent intent = new Intent(MainActivity.this,
                        activity);
                startActivity(intent);
            } else {
                ActivtyUtil.openToast(this,
                        "Please clear process to open");
                PlayInfo.playType = 4;
                Intent intent = new Intent(this, activity);
                intent.putExtra("online", false);
                this.startActivity(intent);

            }

        } else {
            PlayInfo.playType = 4;
            Intent intent2 = new Intent(this, activity);
            intent2.putExtra("online", false);
            this.startActivity(intent2);
        }

    }

    /**
     * True when the SSID contains any of five fragments. Matching is by substring and
     * case-sensitive, so "MY_WIFI_FLOW_2" matches but "wifi_flow" does not. A null SSID gives
     * false.
     */
    private static boolean is_rx(String ssid) {
        boolean is_hd = false;
        if (ssid != null) {

            if (ssid.contains("wifi_camera")) {
                is_hd = true;

            } else if (ssid.contains("wifi_720")) {
                is_hd = true;

            } else if (ssid.contains("WIFI_FLOW")) {
                is_hd = true;

            } else if (ssid.contains("Granflow")) {
                is_hd = true;
            } else if (ssid.contains("H1W")) {
                is_hd = true;
            }
        }
        return is_hd;
    }

    /**
     * Checks only three of is_rx's fragments and also sets type: 1 on a match, 0 otherwise. A null
     * SSID returns false and leaves type unchanged.
     */
    private boolean ishd(String ssid) {
        boolean is_hd = false;
        if (ssid != null) {
            if (ssid.contains("WIFI_FLOW")) {
                is_hd = true;
                type = 1;
            } else if (ssid.contains("Granflow")) {
                is_hd = true;
                type = 1;
            } else if (ssid.contains("H1W")) {
                is_hd = true;
                type = 1;
            } else {
                type = 0;
            }

        }
        return is_hd;
    }

    /**
     * This uses context, which is assigned in start_main. It must therefore run only after
     * onCreate has called start_main. When there is no active network, currentSsid stays "unknow"
     * and online keeps its previous value.
     */
    private void wifi_scan() {
        currentSsid = "unknow";
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetwork = connManager.getActiveNetworkInfo();
        if (mNetwork == null) {
            Toast.makeText(getApplicationContext(), "Device connect failed",
                    Toast.LENGTH_LONG).show();
        } else {

            String ssid = mNetwork.getExtraInfo();
            WifiManager wifiManager = (WifiManager) this.getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            if (wifiManager == null) {
                wifiManager = (WifiManager) this.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            }
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            if (wInfo == null) {
                return;
            }


            // WifiInfo.getSSID returns the name wrapped in double quotes, so they are removed
            // before the name is stored and shown.
            currentSsid = wInfo.getSSID().replace("\"", "");
            mssid = currentSsid;
            Log.e(TAG, "------exsit---->>>ssid: " + currentSsid);
            // The DHCP server address tells which kind of device the phone is connected to
            String gateway = getGatewayIp(getApplicationContext());
            if (gateway.equals("192.168.80.1") || is_rx(currentSsid)) {
                online = true;
                m_ssid.setText(currentSsid);
                if (gateway.equals("192.168.80.1")) {
                    connectDevice(gateway);
                } else {
                    initSocket();
                }
            }

        }

    }

    /**
     * Does nothing while the client is already connected. Otherwise it asks the application to
     * start the connection, passing the IP when one is given. It then registers
     * deviceConnectStateListener, which onDestroy removes.
     */
    public void connectDevice(String ip) {
        Dbug.i(TAG, "Second, connect device IP=" + ip + ", isConnected=" + ClientManager.getClient().isConnected());
        if (!ClientManager.getClient().isConnected()) {
            if (TextUtils.isEmpty(ip)) {
                mApplication.sendCommandToService(1);
            } else {
                mApplication.sendCommandToService(1, ip);
            }
            ClientManager.getClient().registerConnectStateListener(deviceConnectStateListener);
        }
    }

    /**
     * Skips the service command while CommandHub reports an active socket.
     */
    public void initSocket() {
        if (!CommandHub.getInstance().isActive()) {
            sendCommandToService(SERVICE_CMD_INIT_SOCKET);
        }
    }

    /**
     * The command travels in the "service_command" extra. startService delivers each intent to the
     * service, even when the service is already running.
     */
    public void sendCommandToService(int action) {
        Intent service = new Intent(getApplicationContext(), CommunicationService.class);
        service.putExtra("service_command", action);
        getApplicationContext().startService(service);
    }

    /**
     * On CONNECTED, sends the app version to the device as an access request. A response code
     * other than 1 is only logged, and every other state is only logged.
     */
    private final OnConnectStateListener deviceConnectStateListener = new OnConnectStateListener() {
        @Override
        public void onStateChanged(Integer state) {
            Dbug.i(TAG, "--onStateChanged-- " + Constants.getConnectDescription(state));
            switch (state) {
                case Constants.DEVICE_STATE_CONNECTED:
                    Dbug.i(TAG, "Third, connect device success...");
                    ClientManager.getClient().tryToAccessDevice(String.valueOf(mApplication.getAppVersion()), new SendResponse() {
                        @Override
                        public void onResponse(Integer responseCode) {
                            if (responseCode != 1) {
                                Dbug.e(TAG, "tryToAccessDevice == Send failed!!!");
                            }
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Opens an FHSDK search handle and reads results into the shared searchResult until
     * searchNextDev returns nonzero. Each live device replaces wifiMap, so afterwards it holds the
     * last live device found. The handle is closed after the loop.
     */
    private void searchDevList() {
        handle = FHSDK.searchDev();
        if (handle == 0) {
        }

        while (true) {
            int res = FHSDK.searchNextDev(handle, searchResult);
            if (res != 0) {
                break;
            }

            if (searchResult.isAlive > 0) {
                wifiMap = new HashMap<>();
                wifiMap.put("mac", searchResult.devName);
                wifiMap.put("ip", searchResult.devIP);
                wifiMap.put("port", searchResult.port);

                // The SSID label is refreshed only while conntectRL is INVISIBLE and noConnectRL
                // is VISIBLE. start_main sets conntectRL to GONE, which is not INVISIBLE.
                if (conntectRL.getVisibility() == View.INVISIBLE) {
                    if (noConnectRL.getVisibility() == View.VISIBLE) {
                        m_ssid.setText(currentSsid);
                    }
                }

            }
        }

        FHSDK.searchDevClose(handle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!OpenCVLoader.initDebug()) {
            Log.d(TAG, "Internal OpenCV library not found. Using OpenCV Manager for initialization");
        } else {
            Log.d(TAG, "OpenCV library found inside package. Using it!");
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS);
        }
        wifi_scan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Message 9 is handled later on the main looper, and the connection is checked again
        // there.
        if (!ClientManager.getClient().isConnected()) {
            handler.obtainMessage(9).sendToTarget();
        }
        if (OPEN_UPDATE) {
            getDeviceVersion();
        }
    }

    ProgressDialog pDialog;

    /**
     * The positive button starts updateDevice. The shown dialog is kept in the dialog field so
     * that the upload results can dismiss it.
     */
    private void showNormalDialog() {
        final AlertDialog.Builder normalDialog =
                new AlertDialog.Builder(this);
        normalDialog.setIcon(R.drawable.icon_gcoding);
        normalDialog.setTitle("是否升级到新固件？");
        normalDialog.setMessage("升级过程中请不要关闭设备电源！！");
        normalDialog.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("ok", "ok");
                        updateDevice();
                    }
                });
        normalDialog.setNegativeButton("关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d("cancel", "cancel");
                        dialog.dismiss();

                    }
                });
        dialog = normalDialog.show();
    }

    /**
     * For type 0, uploads through mWorkHandlerThread and shows progress only when that thread
     * exists. For any other type, shows progress at once and runs FTPClientUtil.uploadFile on a
     * new thread. Its boolean result becomes MSG_UPLOAD_FINISH or MSG_UPLOAD_FAILED.
     */
    public void updateDevice() {

        if (type == 0) {

            FTPLoginInfo info = new FTPLoginInfo("192.168.1." +
                    "1", 21, "FTPX", "12345678");
            if (mWorkHandlerThread != null) {
                mWorkHandlerThread.tryToUploadFile(info);
                openProgressDialog(getString(R.string.upgrading), getString(R.string.wait_a_moment));

            }
        } else {
            openProgressDialog(getString(R.string.upgrading), getString(R.string.wait_a_moment));
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The upload runs on its own thread because it does network I/O, which Android
                    // does not allow on the main thread.
                    boolean flag = FTPClientUtil.getInstance().uploadFile("JL_AC54.bfu", "", mHandler,
                            MainActivity.this);
                    if (flag) {
                        mHandler.sendEmptyMessage(MSG_UPLOAD_FINISH);
                    } else {
                        mHandler.sendEmptyMessage(MSG_UPLOAD_FAILED);
                    }

                }
            }).start();
        }

    }

    /**
     * Replaces pDialog with a new indeterminate dialog on each call. closeProgressDialog dismisses
     * only the latest one.
     */
    private void openProgressDialog(String title, String message) {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void closeProgressDialog() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Type 0 parses the stored "device_version_msg" text and clears upgradeNeeded, so it never
     * prompts. Type 1 compares the DeviceDesc firmware version with WIFI_VERSION: any version
     * other than "5P1.8.f" sets the flag and shows the prompt. Any other type clears the flag.
     */
    public void getDeviceVersion() {
        if (type == 0) {
            String deviceVersionStr = PreferencesHelper
                    .getSharedPreferences(
                            getApplicationContext())
                    .getString("device_version_msg", null);
            ParseHelper.parseDeviceVersionText(deviceVersionStr);
            Dbug.i(TAG, "ac52");
            upgradeNeeded = false;

        } else if (type == 1) {
            Dbug.i(TAG, "ac54");
            DeviceDesc desc = MainApplication.getApplication().getDeviceDesc();

            if (desc != null) {
                Dbug.i(TAG, "ac56");
                if (desc.getFirmware_version() == null) {
                    upgradeNeeded = false;
                    // A device with no firmware version returns here, so the prompt is skipped
                    // even if an earlier failure set the flag.
                    return;
                } else {
                    if (!desc.getFirmware_version().equals(WIFI_VERSION)) {
                        upgradeNeeded = true;
                    } else {
                        upgradeNeeded = false;
                    }
                }
            }
        } else {
            upgradeNeeded = false;
        }

        // If the device description is null, upgradeNeeded keeps its previous value. A failed
        // upload, which sets upgradeNeeded to true, can therefore still bring up the prompt.
        if (upgradeNeeded) {
            showNormalDialog();
        }
    }


    @Override
    protected void onStop() {
        super.onStop();
        if (rxAlbumDialog != null) {
            rxAlbumDialog.dismiss();
            rxAlbumDialog = null;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        handle = 0;
        searchResult = null;

        if (mReceiver != null) {
            getApplicationContext().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        ClientManager.getClient().unregisterConnectStateListener(deviceConnectStateListener);
    }

    /**
     * The value is stored as a string. A missing or empty value gives 3; otherwise it is parsed,
     * so "5" gives 5 and a non-numeric string throws NumberFormatException.
     */
    public int getFrameCacheNum() {
        SharedPreferences preferences = getSharedPreferences("transInfo",
                MODE_PRIVATE);
        if (preferences != null) {
            if ("".equals(preferences.getString("mFrameCacheNum", "3"))) {
                return 3;
            }

            return Integer.parseInt(preferences.getString("mFrameCacheNum", "3"));
        }
        return 3;
    }

    /**
     * A stored 1 or a missing key gives 1. Any other stored int, such as 0, is returned unchanged.
     */
    public int getTransMode() {
        SharedPreferences preferences = getSharedPreferences("transInfo",
                MODE_PRIVATE);
        if (preferences != null) {

            if (1 == preferences.getInt("transMode", 1)) {
                return 1;
            }

            return preferences.getInt("transMode", 0);
        }
        return 1;
    }

    @OnClick(R.id.how_to_btn)
    private void howToBtnClick(View v) {
        RxHelpDialog dialog = new RxHelpDialog(this);
        dialog.show();

    }

    @OnClick(R.id.startBtn)
    private void startBtnClick(View v) {
        if (!AppUtils.isFastDoubleClick(1500)) {
            String gateway = getGatewayIp(this.getApplicationContext());
            if (gateway.equals("192.168.80.1")) {
                Intent intent = new Intent(this, HDManualCtrlActivity.class);
                intent.putExtra("online", online);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ManualCtrlActivity.class);
                intent.putExtra("online", online);
                startActivity(intent);
            }
        }

    }

    @OnClick(R.id.albumBtn)
    private void albumBtnClick(View v) {
        ToastUtils.show("Loading");
        if (!AppUtils.isFastDoubleClick(500)) {

            if (rxAlbumDialog == null) {
                rxAlbumDialog = new RxAlbumDialog(this);
            }
            rxAlbumDialog.researchData();
            rxAlbumDialog.show();
        }
    }

    @OnClick(R.id.help)
    private void toHelp(View v) {
        Intent it = new Intent(this, HelpActivity.class);
        startActivity(it);
    }

    @OnClick(R.id.settingBtn)
    private void toSet(View v) {
        String gateway = getGatewayIp(this.getApplicationContext());
        if (gateway.equals("192.168.80.1")) {
            type = 1;
            Intent intent = new Intent(this, SettingActivity.class);
            intent.putExtra("video_type", 1);
            startActivity(intent);

        } else {
            type = 0;
            Intent intent = new Intent(this, SettingActivity.class);
            intent.putExtra("video_type", 0);
            startActivity(intent);

        }
    }

    public void updateConfiguration(Configuration conf, Locale locale) {
        // setLocale exists only from API 17, JELLY_BEAN_MR1; older versions assign the public
        // locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
    }


    // Returns the DHCP server address of the current Wi-Fi network, or "" on failure
    public String getGatewayIp(Context context) {

        // Any exception, such as a null WifiManager, is caught so that callers get "" and their
        // equality tests fail.
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wm.getDhcpInfo();
            return intToIp(dhcpInfo.serverAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * DhcpInfo stores the IPv4 address with its first octet in the lowest byte, so the bytes are
     * read from low to high. For example, 0x0150A8C0 gives 192.168.80.1.
     */
    private String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "."
                + (i >> 24 & 0xFF);
    }

    /** 扫描线程 */
    class ScanWifiThread extends Thread {
        @Override
        public void run() {
            while (true) {

                // 已连接了的wifi
                currentWifiInfo = wifiMgr.getConnectionInfo();

                wifiMgr.startScan();// 开始扫描
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }


}
