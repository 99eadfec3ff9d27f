/*
 * Drives the manual flight-control screen: it shows the device's live video, turns the on-screen
 * stick, phone tilt, buttons and trims into control packets, and captures photos and video either
 * on the device card or on the phone. All flight input is written into the one protocol1 object,
 * and each send packages and hex-encodes it as command "3"/"0139", once per button press or every
 * 50 ms in rocker mode. Status requests go out through CommandHub, and their replies come back as
 * broadcasts that open or close streams, size the video views and continue pending capture tasks
 * through mHandler. onCreate must set mCommandHub, mCommandManager and the injected views, and
 * onResume must create the handlers, before clicks, recording or onDestroy use them.
 */
package com.allarix.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fh.hdutil.AppUtils;
import com.fh.util.ActivtyUtil;
import com.fh.util.BufChangeHex;
import com.fh.util.Common;
import com.fh.util.FlyCommand;
import com.fh.util.IActions;
import com.fh.util.IConstants;
import com.fh.util.MsgCallback;
import com.fh.util.MyApplication;
import com.fh.util.Protocol1;
import com.fh.util.ProtocolCallback;
import com.fh.util.ShootSoundTask;
import com.fh.util.StorageUtil;
import com.fh.util.TimeFormater;
import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.interfaces.OnRecordListener;
import com.jieli.lib.stream.tools.AVIStreamer;
import com.jieli.lib.stream.tools.AVPlayer;
import com.jieli.lib.stream.tools.AVPlayerException;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.udp.UdpClientImpl;
import com.jieli.lib.stream.util.Dbug;
import com.jieli.lib.stream.util.ICommon;
import com.micro.ViewUtils;
import com.micro.util.CommandManager;
import com.micro.util.PreferencesHelper;
import com.micro.view.annotation.ViewInject;
import com.micro.view.annotation.event.OnClick;
import com.allarix.service.CommunicationService;
import com.allarix.widget.ManualView;
import com.allarix.widget.MicroTrimView;
import com.allarix.widget.MjpegView;
import com.allarix.widget.MotionView;
import com.allarix.widget.MyCountTimer;
import com.allarix.widget.PathView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Besides being the screen, the activity is the OnRecordListener that initComm hands to
 * mAVIStreamer. Its own MsgCallback and record callbacks have empty bodies, so the working logic
 * sits in the click handlers, the broadcast receiver and the anonymous callbacks below.
 */
public class ManualCtrlActivity extends AppCompatActivity implements MsgCallback, IConstants, IActions, ICommon, FlyCommand, OnRecordListener {
    private static final String TAG = "PreviewActivityTAG";
    /**
     * 是否在线
     */
    private boolean online;
    public static long PBStartTime = 0;
    public static long PBStopTime = 0;
    // 全局变量
    private DisplayMetrics dm;// 手机部分参数

    // 按钮以及对应的布尔变量
    private boolean menuShow, isRoker = false, nohead, isVr, drawline, isFlagShow, isHold, issave, isRev, rightmode,
            arm, grayFlag, isViewMode = false;
    private boolean isInitData = false;
    // Handler
    private Handler rcHandler, hRecFlag, hRecTime;
    private AVIStreamer mAVIStreamer;
    private CommandHub mCommandHub;
    private CommandManager mCommandManager;
    private PackageManager manager;
    private PackageInfo info;
    // 对象
    private Protocol1 protocol1 = new Protocol1();
    ProtocolCallback pcb = new ProtocolCallback();
    private AVPlayer mAVPlayer;
    private DeviceBroadcastReceiver mReceiver;
    private LayoutInflater inflater;
    private View view;
    /**
     * mState holds the last param1 of a generic "3100" reply and is read by rev to choose which
     * value to send. speedLevel mirrors the speed button as 0, 1 or 2 and selects the tilt scaling
     * in motionViewInit.
     */
    private int mState, speedLevel = 0;

    public MainApplication mApplication;

    /**
     * Appended to the external storage directory in initAVIStreamer to give the folder for
     * phone-side recordings.
     */
    private final static String REC_PATH = "/DCIM/Camera";
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes. Half of it, 52,428,800 bytes, is the minimum free
     * space for both a phone-side recording and a phone-side snapshot. Multiples of it bound
     * noCardRecordMax.
     */
    private static final long DEFAULT_VIDEO_SIZE = 100 * 1024 * 1024; // 100Mb.
    /**
     * 600, which takeVideo hands to mAVIStreamer.setDuration through initAVIStreamer.
     */
    private static final int DEFAULT_INTERVAL_TIME = 10 * 60;
    boolean stop;
    private boolean isinit;
    /**
     * Lookup table for appendHex: a nibble value from 0 to 15 indexes its uppercase hex digit.
     */
    private static final String HEX = "0123456789ABCDEF";

    // 视频录制
    private boolean isSelectRTSLevel = false;
    /**
     * Seconds shown by recTimeRunnable. It is read before it is incremented and is reset to 0 in
     * stopNoCardRecording, so each recording's timer starts again from zero.
     */
    private int secondCount = 0;// 录制秒数
    /**
     * These are the what codes that mHandler switches on. takeVideo, takePhoto and the "0001" mode
     * reply send the first two as empty messages.
     */
    private static final int MSG_TAKE_VIDEO = 0xABC0;
    private static final int MSG_TAKE_PHOTO = 0xABC1;
    private static final int MSG_UPDATE_RECORDING_UI = 0xABC3;
    private static final int MSG_BROWSE_FILE = 0xABC2;
    private int serialHandle;
    /**
     * mStep counts tilt callbacks in follow mode while the sensor reports no height step, and it
     * wraps to 0 at 70.
     */
    int mvalue, mStep;
    // 跟随飞行
    private boolean followFlag = false, isManual = true, sendFlag, isVga;
    boolean shace = true, isfull = true;
    private boolean isFill = true;

    private int mTransMode = 1;
    int time;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private int videoWidth = 640;
    private int videoHeight = 480;
    private int light = 0;
    /**
     * Defaults to 30. A "0050" reply with a seventh parameter replaces it with 1,000,000 divided
     * by that value, using integer division, so 33333 gives 30 and 40000 gives 25. takeVideo
     * passes the current value to the recorder.
     */
    private int frameRate = 30;
    /**
     * Starts at 30 and can only fall. startNoCardRecording lowers it whenever free space is below
     * the current limit times 104,857,600 bytes, and each new value is below the old one.
     */
    private int noCardRecordMax = 30;
    private int deviceVideoTime = 0;
    /**
     * noCardRecording is true while mAVIStreamer records frames from the live stream. noCardTaking
     * asks onVideo to save the next frame as a photo. It is cleared once that frame is used, when
     * a card comes online, or when a mode reply arrives.
     */
    private boolean noCardRecording = false;
    private boolean noCardTaking = false;
    private boolean isOpenFlash = false;
    /**
     * Keeps the stream-open command "0050" from being sent twice before its reply arrives. It is
     * set when an open is sent and cleared by the reply paths.
     */
    private boolean isCmdSend = false;
    /**
     * True while the main view is sized for 640×480 frames. Type 4 and type 5 frames in onVideo
     * flip it, and they resize the view only when the frame size actually changes.
     */
    private boolean isVgaFrame = true;
    private boolean isRTSVoiceOpen = false;
    private boolean isPhotoStyle = false;
    private boolean isVideoTask = false;
    /**
     * Definition and size that are sent back with "0050" when the front stream must be opened.
     * Both are refreshed from each successful "0050" reply, and deviceRTSize becomes "1" only for
     * 1280×720.
     */
    private String deviceDefinition = "1";
    private String deviceRTSize = "0";
    /**
     * Size index sent with "0050" "5" after a stream close that vga started. It is 0 when isVga
     * turns on, 1 when it turns off, and -1 before vga is ever pressed.
     */
    private int currentSizePosition = -1;

    private Handler followHandler;
    /**
     * While rocker mode is on, this sends the current packet about every 50 ms, roughly 20 packets
     * a second, and then reposts itself. rockercon starts and stops it, and onDestroy removes it.
     * It sends through UdpClientImpl directly rather than mCommandHub, with the same "3"/"0139"
     * header as the one-shot sends.
     */
    Runnable rcRunnable = new Runnable() {
        @Override
        public void run() {
            UdpClientImpl.getInstance().sendCommand("3", "0139", toHex(protocol1.packaging()));
            rcHandler.postDelayed(rcRunnable, 50);
        }
    };
    /**
     * Sleeps one second on whichever thread runs it, then sets shace back to true.
     */
    Runnable followRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            shace = true;
        }
    };

    private Handler holdHandler;
    /**
     * Stop, arm, land, calibrate, return, take-off and roll each post this 1000 ms after their
     * send. It clears both flag groups in protocol1 and restores the calibration and roll icons,
     * so packets the rocker loop sends during that second still carry the command. Each press
     * posts its own copy, and only onDestroy removes pending copies, so two presses within a
     * second clear the flags twice.
     */
    Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            protocol1.clearFlag1();
            protocol1.clearFlag2();
            calibration.setImageResource(R.mipmap.calibra_nomall);
            rollView.setImageResource(R.mipmap.con_roll);
        }
    };
    /**
     * Time of the last back press that showed the exit toast. onKeyDown measures the 2000 ms
     * window from it.
     */
    private long mExitTime;

    private Handler timeHandler = new Handler();
    /**
     * Each run adds one to time and reposts itself with a 1 ms delay. time therefore counts
     * callbacks, which the looper may space more than 1 ms apart, not elapsed milliseconds.
     */
    Runnable timerunnable = new Runnable() {
        @Override
        public void run() {
            time++;
            timeHandler.postDelayed(timerunnable, 1);
        }
    };

    /**
     * SD卡挂载状态
     *
     * @param mountState 挂载状态
     * @param msg         附加信息
     */
    public void onMountState(String mountState, String msg) {

        // The receiver passes "-403" when the broadcast carried no usable state. That value falls
        // to default and leaves the card flag unchanged. Only "0" and "1" change the flag, and
        // "-1" has no further effect.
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
            default:
                break;
        }

    }

    @OnClick(R.id.con_rl_stop)
    private void stop(View view) {
        // Sends the stop flag at once in a single packet, independent of the rocker loop.
        // holdRunnable then clears it one second later.
        protocol1.stop();
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * Records which stream was playing so the next syncDeviceStatus asks only for that stream's
     * status. The "0050" and "0061" replies call it once a stream is playing and sized.
     */
    private void savePlayState() {
        if (mAVPlayer != null) {
            mApplication.setFrontLastState(mAVPlayer.isFrontStreamPlaying());
            mApplication.setRearLastState(mAVPlayer.isRearStreamPlaying());
        }
    }

    @ViewInject(R.id.jpegview)
    private MjpegView mjpegView;

    @ViewInject(R.id.jpegview1)
    private MjpegView mjpegView1;
    @ViewInject(R.id.con_video)
    private ImageView takevideo;
    @ViewInject(R.id.con_takephoto)
    private ImageView takephoto;

    @ViewInject(R.id.tvBitRate)
    private TextView tvBitRate;

    @ViewInject(R.id.tvRecTime)
    private TextView tvRecTime;

    @ViewInject(R.id.con_pathview)
    private PathView pathview;

    @ViewInject(R.id.con_calibration)
    private ImageView calibration;

    @ViewInject(R.id.con_roll)
    private ImageView rollView;

    @ViewInject(R.id.con_takeoff)
    private ImageView con_takeoff;

    @ViewInject(R.id.con_land)
    private ImageView con_land;

    @ViewInject(R.id.con_return)
    private ImageView con_return;

    @ViewInject(R.id.con_speed)
    private ImageView btn_speed;

    @ViewInject(R.id.con_nohead)
    private ImageView con_nohead;

    @ViewInject(R.id.con_vr)
    private ImageView vr;

    @ViewInject(R.id.con_vga)
    private ImageView vga;

    @ViewInject(R.id.con_drawline)
    private ImageView con_drawline;

    @ViewInject(R.id.con_rev)
    private ImageView con_rev;

    @ViewInject(R.id.con_rockercon)
    private ImageView con_rockercon;

    @ViewInject(R.id.con_rl_stop)
    private RelativeLayout con_stop;

    @ViewInject(R.id.con_time)
    private ImageView con_time;

    @ViewInject(R.id.rl_manualview)
    private RelativeLayout rl_manual;

    @ViewInject(R.id.con_ll_trim)
    private LinearLayout ll_trim;

    @ViewInject(R.id.con_zhongli)
    private ImageView manualBtn;

    @ViewInject(R.id.manualView)
    private ManualView manualView;

    @ViewInject(R.id.motionView)
    private MotionView motionView;

    @ViewInject(R.id.trim_1)
    private MicroTrimView trim1;
    @ViewInject(R.id.trim_2)
    private MicroTrimView trim2;
    @ViewInject(R.id.trim_3)
    private MicroTrimView trim3;
    @ViewInject(R.id.trim_4)
    private MicroTrimView trim4;

    public void getScreenSize(){
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        float scaleWidth = (float) outSize.x/ 1280;
        float scaleHeight = (float) outSize.y/720;
    }

    /**
     * Starts CommunicationService with SERVICE_CMD_INIT_SOCKET only when the CommandHub socket is
     * not yet active.
     */
    public void initSocket() {
        // 是否创建了CTP socket
        boolean isActive = CommandHub.getInstance().isActive();
        if (!isActive) {
            sendCommandToService(SERVICE_CMD_INIT_SOCKET);
        }

    }

    /**
     * send command to communication service
     *
     * @param cmd
     */
    public void sendCommandToService(int cmd) {
        // The service reads the command from the "service_command" extra. Starting a service that
        // is already running hands it the new intent rather than creating a second instance.
        Intent intent = new Intent(getApplicationContext(), CommunicationService.class);
        intent.putExtra("service_command", cmd);
        getApplicationContext().startService(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set. That is why this call and
        // the language choice come before super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//保持屏幕常亮
        //设置语言
        String language = Locale.getDefault().getLanguage();
        // Locale.getLanguage returns a lowercase code, so "zh" selects Chinese, "ja" selects
        // Japanese, and any other code, such as "fr", selects English.
        if (language.contains("CN") || language.contains("cn") || language.contains("zh")) {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.CHINESE);
        } else if (language.contains("JP") || language.contains("ja") || language.contains("jp")) {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.JAPANESE);
        } else {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.ENGLISH);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_ctrl);
        MyApplication.getInstance().addActivity(this);
        getScreenSize();
        Intent intent = getIntent();
        online = intent.getBooleanExtra("online", false);
        if (online){
            initSocket();
        }
        mApplication = (MainApplication) this.getApplication();
        mAVPlayer = new AVPlayer();
        // The live-stream socket is opened on port 2224 before views are injected. The player
        // starts listening only if the socket opened. Otherwise a toast reports the failure, and
        // no frames arrive later.
        boolean result = mAVPlayer.createSocket(2224, -1, "", 2);
        // Fills every @ViewInject field and binds the @OnClick methods. The views that viewInit,
        // onResume and the receiver use are null until this runs.
        ViewUtils.inject(this);
        if (result) {
            mAVPlayer.setQueueMax(1, 30, 256);
            try {
                mAVPlayer.startListening();
            } catch (AVPlayerException e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "初始化play失败", Toast.LENGTH_LONG).show();
        }

        manager = this.getPackageManager();
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must be set before initComm, which sends its first status requests through it.
        mCommandHub = CommandHub.getInstance();

        initComm();
        playInit();
        // Set here and cleared as the first step of onDestroy.
        sendFlag = true;

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start. Each time the activity becomes visible, the trim callbacks are
        // rebound, the recording time is hidden and the screen returns to stick mode.
        viewInit();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The five handlers are created here, not as field initializers, so stopNoCardRecording,
        // the click handlers and onDestroy depend on onResume having run at least once, and each
        // resume replaces them. syncDeviceStatus needs the mCommandManager that initComm set in
        // onCreate, and motionViewInit restarts the tilt sensor and reinstalls its callback.
        hRecTime = new Handler();
        hRecFlag = new Handler();
        rcHandler = new Handler();
        holdHandler = new Handler();
        followHandler = new Handler();
        syncDeviceStatus();
        motionViewInit();

        SharedPreferences share = getSharedPreferences("data", Context.MODE_PRIVATE);
        editor = share.edit();
        // The "data" preferences file holds saveparam, right, and the trim positions trim1, trim2
        // and trim4 that the trim callbacks write. A missing trim defaults to 128, the centre of
        // 0..255.
        issave = share.getBoolean("saveparam", false);
        rightmode = share.getBoolean("right", false);
        if (issave) {
            // In right mode trim1 and trim2 are saved under each other's key (trim1CB, trim2CB).
            trim1.setPosition(share.getInt(rightmode ? "trim2" : "trim1", 128));
            trim2.setPosition(share.getInt(rightmode ? "trim1" : "trim2", 128));
            trim4.setPosition(share.getInt("trim4", 128));
        }

        // In right mode trim4 is hidden and trim3 takes its saved value. trim3CB and trim4CB both
        // store under "trim4" and both set protocol trim 4.
        if (rightmode) {
            trim4.setVisibility(View.INVISIBLE);
            manualView.setRight(true);
            if (issave){
                trim3.setPosition(share.getInt("trim4", 128));
            }

        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    private void initComm() {
        mCommandManager = CommandManager.getInstance();
        // These are requests only. Each reply arrives later as a broadcast handled by
        // DeviceBroadcastReceiver, so nothing here waits for a result. The streamer is created
        // once and kept across calls.
        mCommandHub.requestStatus("1", "0056");
        mCommandHub.requestStatus("1", "0057");
        mCommandHub.requestStatus("1", "0052");
        mCommandHub.requestStatus("1", "0027");
        mCommandHub.requestStatus("1", "0009");
        mCommandHub.requestStatus("3", "0136");
        mCommandHub.requestStatus("1", "3100");
        if (mAVIStreamer == null) {
            mAVIStreamer = new AVIStreamer();
            mAVIStreamer.setOnRecordListener(this);
        }

        registerBroadcastReceiver();
    }

    /**
     * 注册广播
     */
    private void registerBroadcastReceiver() {
        // 注册广播
        if (mReceiver == null) {
            mReceiver = new DeviceBroadcastReceiver();
        }
        // Registered on the application context, so onDestroy must unregister it on that same
        // context. The first action goes to the IntentFilter constructor and the rest are added
        // one by one.
        IntentFilter filter = new IntentFilter("com.jieli.dvflying_special_data");
        filter.addAction("com.jieli.dvflying_device_language_changed");
        filter.addAction("com.jieli.dvflying_init_ctp_socket_success");
        filter.addAction("com.jieli.dvflying_sdcard_online");
        filter.addAction("com.jieli.dvflying_sdcard_state");
        filter.addAction("com.jieli.dvflying_generic_data"); // 通用指令返回数据
        filter.addAction("com.jieli.dvflying_modify_flash_setting");// 修改闪关灯拍照设置
        filter.addAction("com.jieli.dvflying_device_connection_error");
        filter.addAction("com.jieli.dvflying_flying_data");
        filter.addAction("gesture_take");
        filter.addAction("gesture_takevideo");
        filter.addAction("time_finish");
        filter.addAction("time_finish_video");
        getApplication().registerReceiver(mReceiver, filter);
    }

    /**
     * Reads cached device values from CommandManager and asks the device again only where a value
     * is missing or is "-1". An empty or null value is first replaced by "-403", which also keeps
     * the string switches from receiving null, since switching on a null String throws.
     */
    private void syncDeviceStatus() {
        Dbug.i(TAG, "syncDeviceStatus is start!");
        String value = null;
        // 查询设备模式
        value = mCommandManager.getDeviceStatus("0001");
        if (TextUtils.isEmpty(value)) {
            value = "-403";
        }
        // Mode "0" is the mode the video path expects and "1" is the photo mode. For either, the
        // matching recording or photo state is requested again only if its cached value is
        // unknown. An unknown or "-1" mode is itself re-requested.
        switch (value) {
            case "0":
                value = mCommandManager.getDeviceStatus("0027");
                if (TextUtils.isEmpty(value)) {
                    value = "-403";
                }
                switch (value) {
                    case "-403":
                        mCommandHub.requestStatus("1", "0027");
                        break;
                    case "0": // 没有录像
                        break;
                    case "1": // 正在录像
                        break;
                }
                break;
            case "1":
                value = mCommandManager.getDeviceStatus("0009");
                if (TextUtils.isEmpty(value)) {
                    value = "-403";
                }
                switch (value) {
                    case "-403":
                        mCommandHub.requestStatus("1", "0009");
                        break;
                    case "0": // 没拍照
                        break;
                    case "1": // 拍照
                        break;
                }
                break;
            case "2":
                break;
            case "10":
                break;
            case "-403":
                mCommandHub.requestStatus("1", "0001");
                break;
            case "-1":
                mCommandHub.requestStatus("1", "0001");
                break;
        }
        value = mCommandManager.getDeviceStatus("0012");
        if (TextUtils.isEmpty(value)) {
            value = "-403";
        }
        switch (value) {
            case "0":
                break;
            case "1":
                break;
            case "-403":
                mCommandHub.requestStatus("1", "0012");
                break;
            case "-1":
                mCommandHub.requestStatus("1", "0012");
                break;
        }

        value = mCommandManager.getDeviceStatus("0054");
        if (TextUtils.isEmpty(value)) {
            value = "-403";
        }
        switch (value) {
            case "1":
                break;
            case "0":
                break;
            case "-1":
                mCommandHub.requestStatus("1", "0054");
                break;
            case "-403":
                mCommandHub.requestStatus("1", "0054");
                break;
        }

        // The "0031" status is always requested. Its reply decides whether browse mode is allowed.
        mCommandHub.requestStatus("1", "0031");
        boolean isFrontLastState = mApplication.getFrontLastState();
        boolean isRearLastState = mApplication.getRearLastState();

        Dbug.w(TAG, "-syncDeviceStatus- isFront : " + isFrontLastState + " , isRear : " + isRearLastState);
        // Asks for the status of whichever stream played last, or of both when neither did. The
        // "0061" and "0050" replies then open or size the views. For example, front true and rear
        // false sends only "0050".
        if (isRearLastState) {
            mCommandHub.requestStatus("1", "0061");
        }
        if (isFrontLastState) {
            mCommandHub.requestStatus("1", "0050");
        }
        if (!isFrontLastState && !isRearLastState) {
            mCommandHub.requestStatus("1", "0061");
            mCommandHub.requestStatus("1", "0050");
        }
    }

    public void playInit() {
        setVideoShowRect(isFill);
    }

    public void viewInit() {
        // Re-registers the trim callbacks on each start. Each callback receives the trim's new
        // position.
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim3.onClickEvent(trim3CB);
        trim4.onClickEvent(trim4CB);
        rl_rec_time.setVisibility(View.INVISIBLE);
        manualViewInit();
    }

    /**
     * Switches to stick mode. The stick view replaces the motion view, its right stick is centred
     * at (128, 128), and a new callback copies the stick channels into protocol1 on each
     * MANUAL_VALUE message.
     */
    public void manualViewInit() {
        isManual = true;
        manualView.setVisibility(View.VISIBLE);
        motionView.setVisibility(View.GONE);
        manualView.setRightRudderPoint(new Point(128, 128));
        manualView.setMsgCallback(new MsgCallback() {

            @Override
            public void onCallback(Message msg) {
                if (msg.what == Common.MANUAL_VALUE) {
                    Bundle bundle = msg.getData();
                    // Channel3 and Channel4 from the view are crossed over: the view's Channel4
                    // goes to protocol channel 3, and its Channel3 goes to protocol channel 4.
                    protocol1.setChannel1(bundle.getByte("Channel1"));
                    protocol1.setChannel2(bundle.getByte("Channel2"));
                    protocol1.setChannel3(bundle.getByte("Channel4"));
                    protocol1.setChannel4(bundle.getByte("Channel3"));
                }
            }
        });
    }

    public void motionViewInit() {
        dm = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(dm);

        motionView.startSensor();
        motionView.setMsgCallback(new MsgCallback() {

            @Override
            public void onCallback(Message msg) {
                if (msg.what == Common.MOTION_VALUE) {
                    Bundle bundle = msg.getData();
                    // Masking with 0xff turns the signed byte into 0..255, so the tiltX < 0 and
                    // tiltX > 255 branches below are never reached from this value. A tiltX of
                    // exactly 128 falls through to the final else.
                    int tiltX = bundle.getByte("Channel1") & 0x0ff;// 左右
                    // Java applies the subtraction before the mask, so this is (255 - byte) &
                    // 0xff. That equals 255 minus the unsigned Channel2 value: byte 0 gives 255,
                    // byte -1 gives 0 and byte -128 gives 127. Like tiltX, tiltY always lies in
                    // 0..255.
                    int tiltY = (255 - bundle.getByte("Channel2") & 0x0ff); // 前后

                    int degree = bundle.getInt("degree");
                    boolean step = bundle.getBoolean("step");// 高度

                    // The heading is stored on every sensor callback, whatever the mode. The block
                    // below maps tilt onto the sticks only in motion mode (grayFlag), outside
                    // follow mode, and while getRightState() is false.
                    protocol1.setData(degree);
                    // 体感模式下按速度档位映射摇杆值
                    if (!followFlag && !manualView.getRightState() && grayFlag) {

                        int x;
                        int y;
                        // Speed 0 scales the tilt to 30% around the 128 centre: tiltX = 0 gives 89,
                        // tiltX = 127 gives 127 and tiltX = 255 gives 166. Speed 1 uses 50%, so 0
                        // gives 64 and 255 gives 191. Speed 2 passes the raw value through, and any
                        // other speedLevel holds both axes at 128.
                        if (speedLevel == 0) {
                            if (tiltX < 128 && tiltX >= 0) {
                                x = (int) (89.6 + 0.3 * tiltX);
                            } else if (tiltX < 0) {
                                x = 128;
                            } else if (tiltX > 255) {
                                x = 128;
                            } else if (tiltX > 128 && tiltX < 256) {
                                x = (int) (128.0 + 0.3 * (tiltX - 128));
                            } else {
                                x = 128;
                            }

                            if (tiltY < 128 && tiltY >= 0) {
                                y = (int) (89.6 + 0.3 * tiltY);
                            } else if (tiltY < 0) {
                                y = 128;
                            } else if (tiltY > 255) {
                                y = 128;
                            } else if (tiltY > 128 && tiltY < 256) {
                                y = (int) (128.0 + 0.3 * (tiltY - 128));
                            } else {
                                y = 128;
                            }

                        } else if (speedLevel == 1) {
                            if (tiltX < 128 && tiltX >= 0) {
                                x = (int) (64.0 + 0.5 * tiltX);
                            } else if (tiltX < 0) {
                                x = 128;
                            } else if (tiltX > 255) {
                                x = 128;
                            } else if (tiltX > 128 && tiltX < 256) {
                                x = (int) (128.0 + 0.5 * (tiltX - 128));
                            } else {
                                x = 128;
                            }
                            if (tiltY < 128 && tiltY >= 0) {
                                y = (int) (64.0 + 0.5 * tiltY);
                            } else if (tiltY < 0) {
                                y = 128;
                            } else if (tiltY > 255) {
                                y = 128;
                            } else if (tiltY > 128 && tiltY < 256) {
                                y = (int) (128.0 + 0.5 * (tiltY - 128));
                            } else {
                                y = 128;
                            }
                        } else if (speedLevel == 2) {
                            x = tiltX;
                            y = tiltY;
                        } else {
                            x = 128;
                            y = 128;
                        }
                        // The cast keeps the low eight bits, so 200 becomes -56 and 128 becomes
                        // -128. packaging therefore sees the same bit pattern as the unsigned
                        // value.
                        protocol1.setChannel1((byte) x);
                        protocol1.setChannel2((byte) y);
                        if (rightmode) {
                            // The on-screen stick shows the unscaled tilt (tiltX and the unsigned
                            // Channel2 value), not the speed-limited x and y sent in the packet.
                            // manualBtnClick recentres this same stick when motion mode is left.
                            manualView.setLeftRudderPoint(new Point(tiltX, 255 - tiltY));
                        } else {
                            manualView.setRightRudderPoint(new Point(tiltX, 255 - tiltY));
                        }
                    }

                    // While following with no height step, channel 1 is held at -128 (128
                    // unsigned) on every callback. Every 70th such callback also resets channel 2
                    // to that centre, and any step callback restarts the count.
                    if (followFlag && !step && !manualView.getRightState()) {
                        protocol1.setChannel1((byte) -128);
                        mStep++;
                        if (mStep == 70) {
                            mStep = 0;
                            protocol1.setChannel2((byte) -128);
                        }
                    }
                    if (followFlag && step) {
                        mStep = 0;
                        // As unsigned values, -56 is 200, -86 is 170, 80 stays 80 and -128 is the
                        // 128 centre. A tiltY from 51 to 170 inclusive falls to the last branch.
                        if (tiltY > 190 && tiltY <= 255) {// 起飞
                            protocol1.setChannel2((byte) (-56));
                        } else if (tiltY > 170 && tiltY <= 190) {// 降落
                            protocol1.setChannel2((byte) (-86));
                        } else if (tiltY >= 0 && tiltY <= 50) {// 倾斜
                            protocol1.setChannel2((byte) (80));
                        } else {// 悬停
                            protocol1.setChannel2((byte) (-128));
                        }
                        // Each step callback sends the same packet 140 times in a row on the
                        // callback's thread, with no delay between sends.
                        for (int i = 0; i < 140; i++) {
                            mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
                        }
                    }
                }
            }
        });
    }

    public void setVideoShowRect(boolean isfull1) {
        Rect rect = new Rect();
        rect.left = 0;

        rect.right = this.getWindowManager().getDefaultDisplay().getWidth();
        rect.top = 0;
        rect.bottom = this.getWindowManager().getDefaultDisplay().getHeight();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setVideoShowRect(isFill);
    }

    public static String getSettingPath() {

        return REC_PATH;
    }

    /**
     * 返回当前时间，格式 yyyyMMdd_HHmmss
     */
    public String getCurSysDate() {
        // Formats in the default locale as eight date digits, an underscore and six time digits,
        // fifteen characters in all.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sDateFormat.format(new Date());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Only back presses more than 2000 ms after the last toast are intercepted: the press
        // shows the exit toast and is consumed. A second press within 2000 ms goes to the default
        // key handling. Presses at 0 and 1500 ms pass the second one through, while presses at 0
        // and 2500 ms show the toast twice. Keys other than back always go to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && (System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(this, (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // 释放资源; the sensor was started on every onResume, whatever the mode.
        motionView.finishSensor();

        sendFlag = false;
        // The packet loop stops before the final "0129" command, so no queued frame follows it.
        rcHandler.removeCallbacks(rcRunnable);
        mCommandHub.sendCommand("3", "0129", "0");
        holdHandler.removeCallbacks(holdRunnable);
        // Unregistered from the application context it was registered on. A registration left
        // behind would keep delivering broadcasts to this destroyed activity.
        getApplication().unregisterReceiver(mReceiver);
        // A phone-side recording ends with the screen, and the player stops delivering to it.
        stopNoCardRecording();
        mAVPlayer.setOnRTStreamListener(null);
        super.onDestroy();
    }

    @Override
    public void onCallback(Message msg) {
    }

    /*
     * 手动／遥控按钮事件响应
     */
    @OnClick(R.id.con_zhongli)
    private void manualBtnClick(View view) {
        if (followFlag) {
            Toast.makeText(ManualCtrlActivity.this, R.string.isfollow, Toast.LENGTH_LONG).show();
            return;
        }
        // isManual is read before it flips, so setGrayFlag gets the same value as grayFlag: true
        // entering motion mode, false leaving it. Follow mode blocks switching in either
        // direction.
        if (isManual) {
            grayFlag = true;
            motionView.setGrayFlag(isManual);
            isManual = false;
        } else {
            grayFlag = false;
            motionView.setGrayFlag(isManual);
            isManual = true;
            // Only the stick that motion mode drove is re-centred, the left one in right mode.
            // manualViewInit then reinstalls the stick callback.
            if (rightmode) {
                manualView.setLeftRudderPoint(new Point(128, 128));
            } else {
                manualView.setRightRudderPoint(new Point(128, 128));
            }
            manualViewInit();
        }
    }

    /*
     * 解锁
     */
    @OnClick(R.id.con_rl_arm)
    private void setArm(View v) {
        // Sends the arm field's value as the lock state in a single packet. holdRunnable clears
        // the flags one second later.
        protocol1.setLock(arm);
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    @OnClick(R.id.con_land)
    private void land(View v) {
        // Landing swaps the buttons so that take-off becomes available again. takeoff does the
        // reverse.
        protocol1.setOneKeyDown(true);
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        con_takeoff.setVisibility(View.VISIBLE);
        con_land.setVisibility(View.GONE);
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    @OnClick(R.id.con_hidemenu)
    private void hideMenu(View v) {
        menuShow = !menuShow;
        if (menuShow) {
            // The VR button appears only outside rocker mode. The other three buttons follow the
            // menu state directly.
            if (!isRoker) {
                vr.setVisibility(View.VISIBLE);
            }
            con_rev.setVisibility(View.VISIBLE);
            con_nohead.setVisibility(View.VISIBLE);
            manualBtn.setVisibility(View.VISIBLE);
        } else {
            vr.setVisibility(View.INVISIBLE);
            con_rev.setVisibility(View.INVISIBLE);
            con_nohead.setVisibility(View.INVISIBLE);
            manualBtn.setVisibility(View.INVISIBLE);
        }
    }

    @OnClick(R.id.con_rev)
    private void rev(View v) {
        // The "3100" request is answered later by broadcast, so this click toggles from the mState
        // of an earlier reply. A value of 0 sends "1", and any other value sends "0".
        if (isVga) {
            Toast.makeText(this, R.string.rear_cmarea, Toast.LENGTH_SHORT).show();
        } else {
            mCommandHub.requestStatus("1", "3100");
            if (mState == 0) {
                mCommandHub.sendCommand("1", "3100", "1");
            } else {
                mCommandHub.sendCommand("1", "3100", "0");
            }
        }
    }

    @OnClick(R.id.con_rockercon)
    private void rockercon(View v) {
        // Rocker mode tells the device with "068" "1" or "0" and starts or stops the 50 ms packet
        // loop. When leaving the mode, the loop is removed before "068" "0" is sent.
        isRoker = !isRoker;
        if (isRoker) {
            mCommandHub.sendCommand("3", "068", "1");
            rcHandler.post(rcRunnable);
            rokerOn();
        } else {
            rcHandler.removeCallbacks(rcRunnable);
            mCommandHub.sendCommand("3", "068", "0");
            rokerOff();
        }
    }

    /**
     * Shows the stick area and flight buttons. rokerOn and rokerOff both hide the same trim, trim3
     * in right mode and trim4 otherwise, and rokerOff hides the remaining controls as well.
     */
    public void rokerOn() {
        rl_manual.setVisibility(View.VISIBLE);
        con_takeoff.setVisibility(View.VISIBLE);
        con_land.setVisibility(View.VISIBLE);
        rollView.setVisibility(View.GONE);
        con_stop.setVisibility(View.VISIBLE);
        ll_trim.setVisibility(View.GONE);
        if (rightmode) {
            trim3.setVisibility(View.INVISIBLE);
        } else {
            trim4.setVisibility(View.INVISIBLE);
        }
        con_drawline.setVisibility(View.GONE);
        con_return.setVisibility(View.GONE);
        con_rockercon.setImageResource(R.mipmap.on);
    }

    public void rokerOff() {
        rl_manual.setVisibility(View.INVISIBLE);
        con_takeoff.setVisibility(View.INVISIBLE);
        con_land.setVisibility(View.INVISIBLE);
        rollView.setVisibility(View.INVISIBLE);
        con_stop.setVisibility(View.INVISIBLE);
        ll_trim.setVisibility(View.INVISIBLE);
        if (rightmode) {
            trim3.setVisibility(View.INVISIBLE);
        } else {
            trim4.setVisibility(View.INVISIBLE);
        }
        con_drawline.setVisibility(View.INVISIBLE);
        con_return.setVisibility(View.INVISIBLE);
        con_rockercon.setImageResource(R.mipmap.off);
    }

    @OnClick(R.id.con_calibration)
    private void calibration(View v) {
        // The pressed icon stays until holdRunnable restores it one second later.
        protocol1.calibration();
        calibration.setImageResource(R.mipmap.calibra_press);
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    @OnClick(R.id.con_nohead)
    private void noHead(View v) {
        // Both branches send nohead's new value at once in a single packet. Only the icon differs.
        nohead = !nohead;
        if (nohead) {
            con_nohead.setImageResource(R.mipmap.nohead_press);
            protocol1.noHead(nohead);
            mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));

        } else {
            con_nohead.setImageResource(R.mipmap.nohead_nomall);
            protocol1.noHead(nohead);
            mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        }
    }

    @OnClick(R.id.con_return)
    private void returnHome(View v) {
        protocol1.rth();
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    @OnClick(R.id.con_drawline)
    private void drawline(View v) {
        // The same flag enables both path drawing and the right-stick behaviour in manualView.
        // Turning it off also hides pathview.
        drawline = !drawline;
        if (drawline) {
            manualView.setRightRoker(drawline);
            manualView.setDrawLineEnable(drawline);
            con_drawline.setImageResource(R.mipmap.drawline_press);
        } else {
            manualView.setRightRoker(drawline);
            manualView.setDrawLineEnable(drawline);
            con_drawline.setImageResource(R.mipmap.drawline_nomall);
            pathview.setVisibility(View.GONE);
        }
    }

    private int speed;

    @OnClick(R.id.con_speed)
    private void speed(View v) {
        // speed starts at 0 and is incremented before the check, so taps give levels 1, 2, 0, 1, 2
        // and so on. After level 2 it is set to -1, so the next tap lands on 0. speedLevel mirrors
        // the level for the motion mapping.
        speed++;
        if (speed == 0) {
            btn_speed.setImageResource(R.mipmap.speed1);
            manualView.setSpeed(0);
            protocol1.setSpeed(0);
            speedLevel = 0;
        } else if (speed == 1) {
            btn_speed.setImageResource(R.mipmap.speed2);
            manualView.setSpeed(1);
            protocol1.setSpeed(1);
            speedLevel = 1;
        } else if (speed == 2) {
            btn_speed.setImageResource(R.mipmap.speed3);
            manualView.setSpeed(2);
            protocol1.setSpeed(2);
            speedLevel = 2;
            speed = -1;
        }
    }

    @OnClick(R.id.con_back)
    private void back(View v) {
        finish();
    }

    @OnClick(R.id.con_vga)
    private void vga(View v) {
        // Flips isVga, picks the size index and closes whatever is playing. Because
        // isSelectRTSLevel is now true, the "0051"/"0062" close reply reopens the front stream
        // with "0050" "5" and that index, and the "0050" reply shows mjpegView again. For example,
        // the first tap makes isVga true and reopens with size "0".
        if (!online) {
            return;
        }
        isSelectRTSLevel = true;
        isVga = !isVga;
        if (isVga) {
            currentSizePosition = 0;
        } else {
            currentSizePosition = 1;
        }
        tryToStop();
        mjpegView.setVisibility(View.GONE);
    }

    private void tryToStop() {
        // Only streams the player reports as playing are closed. If neither is playing, nothing is
        // sent and no reopen follows.
        if (mAVPlayer.isFrontStreamPlaying()) {
            mCommandHub.sendCommand("1", "0051", "1");
        }
        if (mAVPlayer.isRearStreamPlaying()) {
            mCommandHub.sendCommand("1", "0062", "1");
        }
    }

    @OnClick(R.id.con_vr)
    private void vr(View v) {
        // Shows or hides the second view. onVideo draws into it the same frames as the main view,
        // except type 4 frames.
        isVr = !isVr;
        if (isVr) {
            mjpegView1.setVisibility(View.VISIBLE);
        } else {
            mjpegView1.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.con_takeoff)
    private void takeoff(View v) {
        // Take-off hides its own button and shows the landing button.
        protocol1.setOneKeyFly(true);
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        con_takeoff.setVisibility(View.GONE);
        con_land.setVisibility(View.VISIBLE);
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first, and returns "" for null. For
     * example, {0x01, -1} becomes "01FF".
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // b >> 4 sign-extends negative bytes, so the & 0x0f mask is what keeps the index within
        // 0..15. For -1 (0xFF), both digits are F.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly. Cases that end in empty switches only log or do nothing.
     */
    private class DeviceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            StateInfo stateInfo;
            switch (action) {
                case "gesture_takevideo": {
                    // A gesture starts a 3100 ms countdown that ticks every 1000 ms in con_time.
                    // The last argument is false for video and true for photo. The
                    // "time_finish_video" and "time_finish" cases then take the video or photo and
                    // clear the gesture flag in MjpegView.
                    MyCountTimer videoCountTimer = new MyCountTimer(ManualCtrlActivity.this, 3100, 1000, con_time, "", false);
                    videoCountTimer.start();
                    break;
                }
                case "time_finish_video":
                    takeVideo(takevideo);
                    MjpegView.setIsGesture(false);
                    break;
                case "time_finish":
                    takePhoto(takephoto);
                    MjpegView.setIsGesture(false);
                    break;
                case "gesture_take": {
                    MyCountTimer myCountTimer = new MyCountTimer(ManualCtrlActivity.this, 3100, 1000, con_time, "", true);
                    myCountTimer.start();
                    break;
                }
                case "com.jieli.dvflying_generic_data": {
                    stateInfo = (StateInfo) intent.getSerializableExtra("generic_state");
                    if (stateInfo == null) {
                        Dbug.e(TAG, "error:stateInfo is null");
                        break;
                    }
                    // mState is taken from the first parameter of a "3100" reply, before the
                    // empty-command check below.
                    String param1 = stateInfo.getParam()[0];
                    String cmdResult = stateInfo.getCmdNumber();
                    if (cmdResult.equals("3100")) {
                        mState = Integer.valueOf(param1);
                    }
                    Dbug.i(TAG, "ACTION_GENERIC_DATA:stateInfo cmdResult=" + stateInfo.getCmdNumber() + ", param1=" + param1);
                    if (TextUtils.isEmpty(cmdResult)) {
                        cmdResult = "-403";
                    }
                    switch (cmdResult) {
                        case "1000":
                        case "1003":
                        case "1004":
                        case "2000":
                        case "1005":
                        default:
                            break;
                    }
                    break;
                }
                case "com.jieli.dvflying_special_data": {
                    stateInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    // Each reply carries its command number and a parameter array whose first
                    // entry is read as the result. Replies with no parameters are ignored.
                    String[] params = stateInfo.getParam();
                    if (params != null && params.length > 0) {
                        String param1 = params[0];
                        String cmdResult = stateInfo.getCmdNumber();
                        String cmdNumber;
                        if (TextUtils.isEmpty(cmdResult)) {
                            cmdNumber = "-403";
                        } else {
                            cmdNumber = cmdResult;
                        }
                        switch (cmdNumber) {
                            // A mode reply finishes a pending task. MSG_TAKE_VIDEO switched modes
                            // with "0001" "0" and set isVideoTask, so the reply "0" sends
                            // MSG_TAKE_VIDEO again, and this time it can start or stop recording.
                            // Photos work the same way with "1" and isPhotoTask.
                            case "0001": // 设备模式切换
                                if (!"-1".equals(param1)) {
                                    switch (param1) {
                                        case "0": // 进入视频模式.
                                            if (isVideoTask) {
                                                isVideoTask = false;
                                                if (mHandler != null) {
                                                    mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
                                                }
                                            }
                                            break;
                                        case "1": // 进入拍照模式 .
                                            if (isPhotoTask) {
                                                isPhotoTask = false;
                                                if (mHandler != null) {
                                                    mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // Any mode reply other than "-1" also ends the phone-side
                                    // recording and clears the snapshot flag.
                                    if (noCardRecording) {
                                        stopNoCardRecording();
                                    }
                                    if (noCardTaking) {
                                        noCardTaking = false;
                                    }
                                }
                                break;
                            case "0012":
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    case "2":
                                    case "3":
                                    case "4":
                                    default:
                                        break;
                                }
                                break;
                            case "0013":
                                // Photo reply: "0" means success, and the second parameter, if
                                // present, is the file name shown in a toast. Otherwise,
                                // parameters from index 1 on are joined with trailing spaces, so
                                // {"1", "no", "card"} gives "no card " in the failure message.
                                if ("0".equals(param1)) {
                                    if (isOpenFlash) {
                                    }
                                    if (params.length > 1) {
                                        String filename = params[1];
                                        if (!TextUtils.isEmpty(filename)) {
                                            Toast.makeText(ManualCtrlActivity.this, filename, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (params.length > 1) {
                                    String errReason = "";
                                    for (int i = 1; i < params.length; i++) {
                                        errReason = errReason + params[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(errReason)) {
                                        String text = String.format(getString(R.string.take_photo_failed), errReason);
                                        Toast.makeText(ManualCtrlActivity.this, text, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case "0014":
                                // For the record-start reply, success is "1", unlike the "0" used
                                // by the photo and record-stop replies.
                                if ("1".equals(param1)) {
                                    if (noCardRecording) {
                                    }
                                    if (params.length > 1) {
                                        String filename = params[1];
                                        if (!TextUtils.isEmpty(filename)) {
                                            Toast.makeText(ManualCtrlActivity.this, filename, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } else if (params.length > 1) {
                                    String errReason = "";
                                    for (int i = 1; i < params.length; i++) {
                                        errReason = errReason + params[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(errReason)) {
                                        String text = String.format(getString(R.string.take_video_open_failed), errReason);
                                        Toast.makeText(ManualCtrlActivity.this, text, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case "0015":
                                // After recording stops, the status of whichever stream is playing
                                // is requested again, so its reply can resize or reattach the
                                // view.
                                if ("0".equals(param1)) {
                                    if (mAVPlayer.isFrontStreamPlaying()) {
                                        mCommandHub.requestStatus("1", "0050");
                                    }
                                    if (mAVPlayer.isRearStreamPlaying()) {
                                        mCommandHub.requestStatus("1", "0061");
                                    }
                                } else if (params.length > 1) {
                                    String errReason = "";
                                    for (int i = 1; i < params.length; i++) {
                                        errReason = errReason + params[i] + " ";
                                    }
                                    if (!TextUtils.isEmpty(errReason)) {
                                        String text = String.format(getString(R.string.take_video_close_failed), errReason);
                                        Toast.makeText(ManualCtrlActivity.this, text, Toast.LENGTH_LONG).show();
                                    }
                                }
                                break;
                            case "0024":
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    case "2":
                                    default:
                                        break;
                                }
                                break;
                            case "0027":
                                switch (param1) {
                                    case "0":
                                    case "1":
                                    default:
                                        break;
                                }
                                break;
                            case "0031":
                                // Text that cannot be parsed leaves avSize at -1. A size of 0 or
                                // less, including a parse failure, allows browse mode, while "3"
                                // disallows it.
                                if (!TextUtils.isEmpty(param1)) {
                                    int avSize = -1;
                                    try {
                                        avSize = Integer.parseInt(param1);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (avSize <= 0) {
                                        mApplication.setAllowEnterBrowseMode(true);
                                    } else {
                                        mApplication.setAllowEnterBrowseMode(false);
                                    }
                                }
                                break;
                            case "0032":
                                Dbug.i(TAG, "CMD_EXIT_BROWSING_MODE------------------:");
                                if (!mApplication.isAllowEnterBrowseMode()) {
                                    mApplication.setAllowEnterBrowseMode(true);
                                    syncDeviceStatus();
                                }
                                break;
                            case "0061":
                                // 获取后摄实时流的状态
                                if (!TextUtils.isEmpty(param1) && param1.compareTo("0") >= 0) {
                                    // The compareTo above compares text, not numbers: "0" and "1"
                                    // pass, while "-1" fails because '-' sorts before '0'.
                                    if (mAVPlayer.isRearStreamPlaying()) {
                                        if (mAVPlayer != null) {
                                            mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                        }
                                        // Parameters 3, 4 and 5 give width, height and light
                                        // level. The view is shown if it is hidden. Otherwise it
                                        // is hidden and shown again only when the size differs
                                        // from the size it last compressed to.
                                        int rearWidth = Integer.parseInt(stateInfo.getParam()[3]);
                                        int rearHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                        int rearLight = Integer.parseInt(stateInfo.getParam()[5]);
                                        int contrastWidth = mjpegView.getContrastCompressWidth();
                                        int contrastHeight = mjpegView.getContrastCompressHeight();
                                        mjpegView.setJpegWidthAndHeightAndLevel(rearWidth, rearHeight, rearLight);
                                        if (mjpegView.getVisibility() == View.GONE) {
                                            Dbug.w(TAG, " rear view visible");
                                            mjpegView.setVisibility(View.VISIBLE);
                                        } else if (contrastWidth != rearWidth || contrastHeight != rearHeight) {
                                            Dbug.w(TAG, " ====update rear view==========");
                                            mjpegView.setVisibility(View.GONE);
                                            mjpegView.setJpegWidthAndHeightAndLevel(rearWidth, rearHeight, rearLight);
                                            mjpegView.setVisibility(View.VISIBLE);
                                        }
                                        savePlayState();
                                        break;
                                    }
                                    if (mAVPlayer.isFrontStreamPlaying()) {
                                        Dbug.w(TAG, "Front view is playing.");
                                        break;
                                    }
                                    // Reached only when neither stream plays. A width (parameter
                                    // 3) of 640 selects size "0", 1280 (720p) selects "1" and
                                    // anything else keeps "0". The rear stream is then requested
                                    // with parameter 1 and that size.
                                    int size = Integer.parseInt(stateInfo.getParam()[3]);
                                    Dbug.w(TAG, "resolution = " + size);
                                    String rtsSize = "0";
                                    switch (size) {
                                        case 640:
                                            rtsSize = "0";
                                            break;
                                        case 1280:
                                            rtsSize = "1";
                                            break;
                                        default:
                                            break;
                                    }
                                    videoHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                    mCommandHub.sendCommand("1", "0061", stateInfo.getParam()[1], rtsSize);
                                }
                                break;
                            case "0050": {
                                // 打开实时流
                                if (mAVPlayer.isRearStreamPlaying()) {
                                    Dbug.w(TAG, "Rear view is playing.");
                                    break;
                                }
                                mjpegView.setBackground(null);
                                mjpegView1.setBackground(null);
                                // On success ("0"), parameter 1 updates deviceDefinition unless it
                                // is "CMD_NOT_REALIZE" or "-1", and the player cache is cleared
                                // before the listener is attached. A parameter 2 of "1" also
                                // requests the voice state "0054", and parameters 3 to 6 update
                                // the size, light and frame rate. Any other result just clears
                                // isCmdSend.
                                if ("0".equals(param1)) {
                                    if (stateInfo.getParam().length <= 1) {
                                        Dbug.e(TAG, "param2 not exit");
                                        break;
                                    }
                                    String param2 = stateInfo.getParam()[1];
                                    Dbug.i(TAG, "CMD_RT_STREAM_OPEN success...................param2=" + param2);
                                    if (TextUtils.isEmpty(param2)) {
                                        Dbug.e(TAG, "param2 not exit");
                                        break;
                                    }
                                    if (!param2.equals("CMD_NOT_REALIZE") && !param2.equals("-1")) {
                                        deviceDefinition = param2;
                                    }
                                    if (mAVPlayer != null) {
                                        try {
                                            mAVPlayer.clearCache();
                                        } catch (AVPlayerException e) {
                                            e.printStackTrace();
                                        }
                                        mAVPlayer.setOnRTStreamListener(onRTStreamListener);
                                    }
                                    if (stateInfo.getParam().length <= 2) {
                                        Dbug.e(TAG, "param3 not exit");
                                        break;
                                    }
                                    String param3 = stateInfo.getParam()[2];
                                    if (TextUtils.isEmpty(param3)) {
                                        Dbug.e(TAG, "param3 is empty!");
                                        break;
                                    }
                                    switch (param3) {
                                        case "0":
                                            isCmdSend = false;
                                            break;
                                        case "1":
                                            isCmdSend = false;
                                            isSelectRTSLevel = false;
                                            mCommandHub.requestStatus("1", "0054");
                                            break;
                                        default:
                                            break;
                                    }
                                    if (stateInfo.getParam().length >= 6) {
                                        // 宽、高、亮度等级
                                        videoWidth = Integer.parseInt(stateInfo.getParam()[3]);
                                        videoHeight = Integer.parseInt(stateInfo.getParam()[4]);
                                        light = Integer.parseInt(stateInfo.getParam()[5]);
                                        Dbug.e(TAG, " isRTSOpening = " + mAVPlayer.isFrontStreamPlaying() + " ,w=" + videoWidth + ", h=" + videoHeight + ", l=" + light);
                                        if (mAVPlayer.isFrontStreamPlaying()) {
                                            int contrastWidth = mjpegView.getContrastCompressWidth();
                                            int contrastHeight = mjpegView.getContrastCompressHeight();
                                            mjpegView.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                                            mjpegView1.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                                            if (mjpegView.getVisibility() == View.GONE) {
                                                Dbug.w(TAG, " mSurfaceView visible");
                                                mjpegView.setVisibility(View.VISIBLE);
                                            } else if (contrastWidth != videoWidth || contrastHeight != videoHeight) {
                                                Dbug.w(TAG, " ====mSurfaceView==========");
                                                mjpegView.setVisibility(View.GONE);
                                                mjpegView.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                                                mjpegView1.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                                                mjpegView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                        // Only exactly 1280×720 maps to "1". Any other size, such
                                        // as 640×480 or 1280×960, gives "0".
                                        if (videoWidth == 1280 && videoHeight == 720) {
                                            deviceRTSize = "1"; // 720P
                                        } else {
                                            deviceRTSize = "0"; // 640
                                        }
                                        // 帧率值
                                        if (stateInfo.getParam().length >= 7) {
                                            int delayTime = Integer.parseInt(stateInfo.getParam()[6]);
                                            if (delayTime > 0) {
                                                frameRate = 1000000 / delayTime;
                                            }
                                        }
                                    }
                                    // If the player is not yet receiving the front stream, the
                                    // open command is sent once with the stored definition and
                                    // size, and its reply comes back into this case. savePlayState
                                    // runs only after the front stream is playing.
                                    if (!mAVPlayer.isFrontStreamPlaying()) {
                                        if (!isCmdSend) {
                                            isCmdSend = true;
                                            mCommandHub.sendCommand("1", "0050", deviceDefinition, deviceRTSize);
                                        }
                                        break;
                                    }
                                    savePlayState();
                                    break;
                                }
                                isCmdSend = false;
                                break;
                            }
                            case "0062":
                            case "0051":
                                // 关闭实时流
                                if ("0".equals(param1)) {
                                    // A close that vga started reopens the front stream with mode
                                    // "5" and the chosen size, once per isCmdSend cycle. Any other
                                    // successful close detaches the listener, so no more frames
                                    // are delivered.
                                    if (isSelectRTSLevel) {
                                        if (!isCmdSend) {
                                            isCmdSend = true;
                                            mCommandHub.sendCommand("1", "0050", "5", "" + currentSizePosition);
                                        }
                                    } else {
                                        if (mAVPlayer != null) {
                                            mAVPlayer.setOnRTStreamListener(null);
                                        }
                                    }
                                } else {
                                    Dbug.w(TAG, "CMD_RT_STREAM_CLOSE fail");
                                }
                                break;
                            case "0054":
                                if ("0".equals(param1)) {
                                    if (stateInfo.getParam().length <= 1) {
                                        Dbug.e(TAG, "param2 not exit");
                                        break;
                                    }
                                    String param2 = stateInfo.getParam()[1];
                                    switch (param2) {
                                        case "0":
                                        case "1":
                                        default:
                                            break;
                                    }
                                } else {
                                    Dbug.e(TAG, "CMD_CONTROL_RTS_VOICE failed!");
                                }
                                break;
                            case "0057":
                                if (stateInfo.getParam().length >= 1) {
                                    int level = Integer.parseInt(stateInfo.getParam()[0]);
                                    // Levels from 0 to 16 are accepted. An out-of-range level
                                    // keeps the previous light, which is still pushed to the view.
                                    // A non-numeric level throws from parseInt.
                                    if (level >= 0 && level <= 16 && light != level) {
                                        light = level;
                                    }
                                    mjpegView.updateLightLevel(light);
                                }
                                break;
                            case "-403":
                                Dbug.e(TAG, "error:cmdResult= " + cmdResult);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case "com.jieli.dvflying_device_language_changed":
                    CommandHub.getInstance().requestStatus("1", "0001");
                    break;
                case "com.jieli.dvflying_init_ctp_socket_success": // 初始化socket成功.
                    Dbug.i(TAG, "ACTION_INIT_CTP_SOCKET_SUCCESS:");
                    // A new socket resets the recording and task flags, repeats the status
                    // requests from initComm, and then resyncs.
                    noCardRecording = false;
                    isPhotoTask = false;
                    isVideoTask = false;
                    CommandHub.getInstance().requestStatus("1", "0056");
                    CommandHub.getInstance().requestStatus("1", "0057");
                    CommandHub.getInstance().requestStatus("1", "0052");
                    CommandHub.getInstance().requestStatus("1", "0027");
                    CommandHub.getInstance().requestStatus("1", "0009");
                    syncDeviceStatus();
                    break;
                case "com.jieli.dvflying_sdcard_state": {
                    // sd卡状态
                    StateInfo sdcardState = (StateInfo) intent.getSerializableExtra("sdcard_state");
                    // Parameter 0 is the mount state and parameter 1 is an optional message.
                    // Without a state object, mountState stays "-403". The photo and video retries
                    // below run before onMountState, so they see the card flag as it was before
                    // this broadcast.
                    String mountState = "-403";
                    String msg = null;
                    if (sdcardState != null) {
                        if (sdcardState.getParam().length >= 2) {
                            mountState = sdcardState.getParam()[0];
                            msg = sdcardState.getParam()[1];
                        } else if (sdcardState.getParam().length == 1) {
                            mountState = sdcardState.getParam()[0];
                        }
                    }
                    if (msg != null && msg.equals("PHOTO_SD_found_wrong")) {
                        takePhoto(takephoto);
                    }
                    if (msg != null && msg.equals("VIDEO_SD_found_wrong")) {
                        takeVideo(takevideo);
                    }
                    onMountState(mountState, msg);
                    break;
                }
                case "com.jieli.dvflying_sdcard_online":
                    // A card coming online ends phone-side capture, as a mode reply does.
                    if (noCardRecording) {
                        stopNoCardRecording();
                    }
                    if (noCardTaking) {
                        noCardTaking = false;
                    }
                    break;
                case "com.jieli.dvflying_modify_flash_setting": {
                    SharedPreferences sharedPreferences = PreferencesHelper.getSharedPreferences(mApplication);
                    isOpenFlash = sharedPreferences.getBoolean("take_photo_flash_setting", false);
                    break;
                }
                case "com.jieli.dvflying_device_connection_error":
                    intent.getIntExtra("device_connection_error", -1);
                    break;
                case "com.jieli.dvflying_flying_data": {
                    StateInfo flyingInfo = (StateInfo) intent.getSerializableExtra("special_state");
                    String[] parameters = flyingInfo.getParam();
                    if (null != parameters && parameters.length > 0) {
                        Dbug.i(TAG, "收到航拍命令数据：\n" + flyingInfo.toString());
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;

    /**
     * 录制计时，每秒更新一次
     */
    Runnable recTimeRunnable = new Runnable() {

        @Override
        public void run() {
            // Shows secondCount and then increments it, so the first run shows zero. It reposts
            // every 1000 ms on hRecTime until stopNoCardRecording removes it.
            String recordTime = Common.intToTime(secondCount++);
            tvRecTime.setText(recordTime);
            hRecTime.postDelayed(recTimeRunnable, 1000);
        }
    };
    @ViewInject(R.id.record_flag)
    private ImageView record_flag;

    /**
     * Toggles the record marker every 300 ms, a 600 ms blink cycle, until stopNoCardRecording
     * removes it.
     */
    Runnable recFlagRunnable = new Runnable() {
        @Override
        public void run() {
            if (isFlagShow) {
                record_flag.setBackgroundResource(0);
            } else {
                record_flag.setBackgroundResource(R.mipmap.time_stamp);
            }
            isFlagShow = !isFlagShow;
            hRecFlag.postDelayed(recFlagRunnable, 300);
        }
    };

    private boolean isRecOn = false;

    /**
     * 录制摁钮
     *
     * @param view
     */
    @OnClick(R.id.con_video)
    private void takeVideo(View view) {
        if (!online) {
            return;
        }
        // 判断卡在不在
        if (mApplication.isSdcardExist()) {
            // Both paths can run on one tap: with a card the device request is queued, and the
            // phone-side toggle below still follows.
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
            }
        }

        // 没卡的情况
        if (noCardRecording) {
            // 停止录影, with the timer and marker
            stopNoCardRecording();
        } else {
            // Sizes the recorder from the latest stream reply (frameRate, videoWidth, videoHeight)
            // before it starts.
            initAVIStreamer(frameRate, videoWidth, videoHeight, DEFAULT_INTERVAL_TIME);
            // 开始录影; the timer and marker run only if the recording started.
            startNoCardRecording();
            if (noCardRecording) {
                rl_rec_time.setVisibility(View.VISIBLE);
                hRecTime.post(recTimeRunnable);
                hRecFlag.post(recFlagRunnable);
            }
        }
    }

    /**
     * The flag is cleared whenever a streamer exists, even if it was not recording. The record
     * timer and marker stop with it.
     */
    private void stopNoCardRecording() {
        if (mAVIStreamer != null) {
            if (mAVIStreamer.isRecording()) {
                mAVIStreamer.stopRecording();
            }
            noCardRecording = false;
        } else {
            Dbug.i(TAG, "stopNoCardRecording Already stop recording=");
        }
        // The UI and the counter are reset whether or not anything was recording.
        rl_rec_time.setVisibility(View.INVISIBLE);
        hRecTime.removeCallbacks(recTimeRunnable);
        hRecFlag.removeCallbacks(recFlagRunnable);
        secondCount = 0;
    }

    private void initAVIStreamer(int frameRate, int videoWidth, int videoHeight, int intervalTime) {
        Dbug.i(TAG, "initAVIStreamer frameRate=" + frameRate);
        // Without a device UUID, the recorder is left unconfigured, and startNoCardRecording still
        // runs after this returns.
        if (TextUtils.isEmpty(mApplication.getDeviceUUID())) {
            Dbug.e(TAG, "initAVIStreamer UUID is null");
            return;
        }
        File sd = Environment.getExternalStorageDirectory();
        String dirPath = sd.getPath() + getSettingPath();
        if (TextUtils.isEmpty(dirPath)) {
            Dbug.e(TAG, "Record dir is null");
            return;
        }
        File f = new File(dirPath);
        // mkdir creates only the last folder, so if the parent is missing the check fails and an
        // IllegalAccessError is thrown. Nothing in this class catches it.
        if (!(f.exists()) && !(f.mkdir())) {
            throw new IllegalAccessError("Create " + dirPath + " failure.");
        }
        Dbug.i(TAG, "initAVIStreamer dirPath = " + dirPath);

        if (mAVIStreamer != null) {
            mAVIStreamer.configureAudio(8000, 16, 1);
            mAVIStreamer.configureVideo(frameRate, videoWidth, videoHeight);
            mAVIStreamer.setFilePath(dirPath);
            mAVIStreamer.setDuration(intervalTime);
        }
    }

    /**
     * Records only when external storage is mounted, more than 52,428,800 bytes are free and
     * nothing is already recording. Otherwise, or if the streamer does not start (no folder was
     * set), noCardRecording stays false.
     */
    private void startNoCardRecording() {
        if (mAVIStreamer != null && !mAVIStreamer.isRecording()) {
            String sdStatus = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
                // 是否有足够的空间录制视频
                long free = StorageUtil.getSdCardFreeBytes();
                if (free > DEFAULT_VIDEO_SIZE / 2) {
                    // noCardRecordMax * DEFAULT_VIDEO_SIZE is computed as a long. Example: with
                    // 1,000,000,000 bytes free, below 3,145,728,000, the limit becomes 800,000,000
                    // / 104,857,600 = 7 by integer division.
                    if (free < noCardRecordMax * DEFAULT_VIDEO_SIZE) {
                        noCardRecordMax = (int) ((free / 5 * 4) / DEFAULT_VIDEO_SIZE);
                    }
                    Dbug.e(TAG, "startNoCardRecording startRecording=");
                    mAVIStreamer.startRecording();
                    noCardRecording = mAVIStreamer.isRecording();
                }
            }
        } else {
            Dbug.i(TAG, "startNoCardRecording Already start recording=");
        }
    }

    /**
     * 实时流回调
     */
    private final OnRTStreamListener onRTStreamListener = new OnRTStreamListener() {

        /**
         * 视频流
         */
        @Override
        public void onVideo(final byte[] data, int type, int rtsCH) {
            // In this listener, view visibility and size changes are posted through mHandler,
            // while drawBitmap, drawThumbnail and writeAudioData are called directly from the
            // callback. The "0050" and "0061" replies attach the listener, and a plain stream
            // close or onDestroy detaches it.
            if (isPhotoStyle) {
                isPhotoStyle = false;
                // After onPhoto sets isPhotoStyle, the next video frame only schedules a resize to
                // the current stream size. That frame itself is neither recorded, saved nor drawn.
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mjpegView.setVisibility(View.GONE);
                        mjpegView.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                        mjpegView1.setJpegWidthAndHeightAndLevel(videoWidth, videoHeight, light);
                        mjpegView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                if (noCardRecording && (mAVIStreamer != null)) {
                    // Track 2 receives the video frames here and track 1 receives the audio in
                    // onAudio, both only while noCardRecording is true.
                    mAVIStreamer.addData(2, data, data.length);
                }
                // A pending snapshot saves this frame's bytes unchanged as the .jpg file named in
                // startNoCardTaking. The flag is cleared first, so only one frame is used even if
                // the write fails.
                if (noCardTaking) {
                    noCardTaking = false;
                    if ((!TextUtils.isEmpty(savePhotoPath)) && (!TextUtils.isEmpty(savePhotoName))) {
                        boolean ret = BufChangeHex.byte2File(data, savePhotoPath, savePhotoName);
                        if (ret) {
                            Dbug.w(TAG, "save picture ok. photoName : " + savePhotoName);
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        Toast.makeText(ManualCtrlActivity.this, savePhotoName, Toast.LENGTH_LONG).show();
                                    }

                                });
                            }

                            try {
                                String editPicPath = savePhotoPath + File.separator + savePhotoName;
                                TextUtils.isEmpty(editPicPath);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
                // Front frames (channel 1) are drawn only while the front stream plays. Type 2
                // goes to both views, type 4 switches to 640×480 and goes to the main view only,
                // and type 5 switches to 1280×720 and goes to both views. Other types are dropped.
                if (mAVPlayer.isFrontStreamPlaying() && rtsCH == 1) {
                    switch (type) {
                        case 2:
                            if (mjpegView != null) {
                                mjpegView.drawBitmap(data, true);
                                mjpegView1.drawBitmap(data, true);
                            }
                            break;
                        case 4:
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // isVgaFrame tracks the decoded frame size and is separate
                                    // from the isVga button state used by vga() and rev().
                                    if (!isVgaFrame) {
                                        isVgaFrame = true;
                                        mjpegView.setVisibility(View.GONE);
                                        mjpegView.setJpegWidthAndHeightAndLevel(640, 480, light);
                                        mjpegView.setVisibility(View.VISIBLE);
                                    }
                                }

                            });
                            if (mjpegView != null) {
                                mjpegView.drawBitmap(data, true);
                            }
                            break;
                        case 5:
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (isVgaFrame) {
                                        isVgaFrame = false;
                                        mjpegView.setVisibility(View.GONE);
                                        mjpegView.setJpegWidthAndHeightAndLevel(1280, 720, light);
                                        mjpegView1.setJpegWidthAndHeightAndLevel(1280, 720, light);
                                        mjpegView.setVisibility(View.VISIBLE);
                                    }
                                }

                            });
                            if (mjpegView != null) {
                                mjpegView.drawBitmap(data, true);
                                mjpegView1.drawBitmap(data, true);
                            }
                            break;
                    }
                } else if (2 == rtsCH && mAVPlayer.isRearStreamPlaying()) {
                    // 后摄数据.
                    switch (type) {
                        // Rear frames (channel 2) of type 6 or 7 go to both views unchanged.
                        case 6:
                            if (mjpegView != null) {
                                mjpegView.drawBitmap(data, true);
                                mjpegView1.drawBitmap(data, true);
                            }
                            break;
                        case 7:
                            if (mjpegView != null) {
                                mjpegView.drawBitmap(data, true);
                                mjpegView1.drawBitmap(data, true);
                            }
                            break;
                    }
                }
            }
        }

        /**
         * 音频流
         */
        @Override
        public void onAudio(byte[] data) {
            if (noCardRecording && (mAVIStreamer != null)) {
                mAVIStreamer.addData(1, data, data.length);
            }
            if (isRTSVoiceOpen) {
                if (mjpegView != null) {
                    mjpegView.writeAudioData(data);
                }
            }
        }

        /**
         * 图片流
         */
        @Override
        public void onPhoto(byte[] data) {
            if (!isPhotoStyle) {
                // Marks that a photo stream is showing, so the next video frame restores the video
                // size.
                isPhotoStyle = true;
            }
            if (mjpegView != null) {
                mjpegView.drawThumbnail(data);
            }
        }
    };

    @Override
    public void onStart(String mRecordFile) {

    }

    @Override
    public void onCompletion(String mRecordFile, boolean mSaveSuccess, boolean mLastFrame) {

    }

    @Override
    public void onError(int type, String mRecordFile) {

    }

    /**
     * isPhotoTask plays the role of isVideoTask for photos. startNoCardTaking sets savePhotoPath
     * and savePhotoName, and onVideo reads them.
     */
    private boolean isPhotoTask = false;
    private String savePhotoPath;
    private String savePhotoName;

    /**
     * 拍照摁钮
     *
     * @param view
     */
    @OnClick(R.id.con_takephoto)
    private void takePhoto(View view) {
        if (!online) {
            return;
        }
        if (mApplication.isSdcardExist()) {
            // 有sd卡的情况下手机就主动去切换
            if (mHandler != null) {
                mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
            }
        }
        // The shutter sound plays on every online tap, before it is known whether a phone-side
        // snapshot can be taken.
        new ShootSoundTask(this).execute();
        // 没卡的情况
        if (noCardTaking) {
            Toast.makeText(this, "正在拍照", Toast.LENGTH_SHORT).show();
        } else {
            startNoCardTaking();
        }
    }

    private void startNoCardTaking() {
        String sdStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(sdStatus)) {
            // 是否有足够的空间
            long free = StorageUtil.getSdCardFreeBytes();
            // Uses the same 52,428,800-byte minimum as recording. With less free space, a toast is
            // shown and no snapshot is armed.
            if (free <= DEFAULT_VIDEO_SIZE / 2) {
                Toast.makeText(this, R.string.phone_space_inefficient, Toast.LENGTH_LONG).show();
                return;
            }
            // 图片保存到Sd卡
            Environment.getExternalStorageDirectory();
            // The folder depends on whether the rear stream is playing. An empty result aborts the
            // snapshot.
            String destPath = com.fh.util.AppUtils.getAppStoragePath(mApplication, "record", mAVPlayer.isRearStreamPlaying());

            if (TextUtils.isEmpty(destPath)) {
                Dbug.e(TAG, "Record dir is null");
                return;
            }

            File f = new File(destPath);
            if (!(f.exists()) && !(f.mkdir())) {
                throw new IllegalAccessError("Create " + destPath + " failure.");
            }
            savePhotoPath = destPath;
            // Only the path and name are set here. onVideo writes the file from the next video
            // frame it receives while the listener is attached.
            savePhotoName = "JPG_" + TimeFormater.formatYMD_HMS(System.currentTimeMillis()) + ".jpg";
            Dbug.w(TAG, "-startNoCardTaking- isOpenFlash = " + isOpenFlash);
            if (isOpenFlash) {
            }
            noCardTaking = true;
        } else {
            Toast.makeText(this, "no sdcard", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 处理有卡时的拍照、录像消息
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // mHandler is created as a field while the activity is built on the main thread, so
            // its callback runs there. Returning false also lets the Handler's own handleMessage
            // see each message.
            if (msg != null) {
                if (mCommandHub == null) {
                    mCommandHub = CommandHub.getInstance();
                }
                String value = null;
                switch (msg.what) {
                    case MSG_UPDATE_RECORDING_UI:
                        ((Integer) msg.obj).intValue();
                        break;
                    case MSG_TAKE_VIDEO:
                        // 查询设备状态，查看当前处于哪个模式
                        value = mCommandManager.getDeviceStatus("0001");
                        Dbug.w(TAG, "TEST : MSG_TAKE_VIDEO >> devMode = " + value);
                        if ("0".equals(value)) {
                            // 处于视频模式
                            // 查询当前是否正在录制视频
                            value = mCommandManager.getDeviceStatus("0027");
                            Dbug.w(TAG, "TEST : MSG_TAKE_VIDEO >> devState = " + value);
                            if ("0".equals(value)) {
                                // 没有录制, 开始录制视频
                                mCommandHub.sendCommand("1", "0014", "1");
                            } else {
                                // An empty or "-1" recording state is requested again, and this
                                // tap does nothing more. Any other value is treated as recording
                                // and stops it.
                                if (TextUtils.isEmpty(value) || "-1".equals(value)) {
                                    mCommandHub.requestStatus("1", "0027");
                                } else {
                                    // 正在录制视频.
                                    mCommandHub.sendCommand("1", "0015", "1");
                                }
                            }
                        } else {
                            // 没有处于视频模式
                            // 先切换模式
                            mCommandHub.sendCommand("1", "0001", "0");
                            // isVideoTask makes the "0001" reply send MSG_TAKE_VIDEO again, and
                            // that run then checks the cached mode again.
                            isVideoTask = true;
                        }
                        break;
                    case MSG_TAKE_PHOTO:
                        // In photo mode ("1"), a picture is taken only when the photo state is
                        // "0". A state of "1" does nothing, and any other state is re-requested.
                        // In video mode, a running recording ("0027" equal to "1") blocks the
                        // switch. Otherwise, and from any other mode, the device is switched with
                        // "0001" "1" and isPhotoTask continues the task after the reply.
                        value = mCommandManager.getDeviceStatus("0001");
                        Dbug.w(TAG, "TEST :MSG_TAKE_PHOTO >> devMode = " + value);
                        if ("1".equals(value)) {
                            value = mCommandManager.getDeviceStatus("0009");
                            Dbug.w(TAG, "TEST :MSG_TAKE_PHOTO >> devState = " + value);
                            if ("0".equals(value)) {
                                mCommandHub.sendCommand("1", "0013", "1");
                            } else if ("1".equals(value)) {

                            } else {
                                mCommandHub.requestStatus("1", "0009");
                            }
                        } else if ("0".equals(value)) {
                            value = mCommandManager.getDeviceStatus("0027");
                            if ("1".equals(value)) {
                            } else {
                                mCommandHub.sendCommand("1", "0001", "1");
                                isPhotoTask = true;
                            }
                        } else {
                            mCommandHub.sendCommand("1", "0001", "1");
                            isPhotoTask = true;
                        }
                        break;
                    case MSG_BROWSE_FILE:
                        break;
                }
            }
            return false;
        }
    });

    /**
     * In right mode this trim drives protocol trim 2 and is stored under "trim2", and onResume
     * reads it back with the same swap. Positions are saved only when saveparam is on, and commit
     * writes them before returning.
     */
    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {

        @Override
        public void onClickButton(int position) {
            if (issave) {
                if (rightmode) {
                    editor.putInt("trim2", position);
                } else {
                    editor.putInt("trim1", position);
                }
                editor.commit();
            }
            if (rightmode) {
                protocol1.setTrim2(position);
            } else {
                protocol1.setTrim1(position);
            }
        }
    };
    /**
     * Mirrors trim1CB: it drives trim 2 normally and trim 1 in right mode, with the matching
     * preference key.
     */
    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {

        @Override
        public void onClickButton(int position) {
            if (issave) {
                if (rightmode) {
                    editor.putInt("trim1", position);
                } else {
                    editor.putInt("trim2", position);
                }
                editor.commit();
            }
            if (rightmode) {
                protocol1.setTrim1(position);
            } else {
                protocol1.setTrim2(position);
            }
        }
    };
    /**
     * trim3CB and trim4CB are identical, so whichever of trim3 and trim4 is visible controls
     * protocol trim 4 and the single "trim4" key.
     */
    private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {

        @Override
        public void onClickButton(int position) {
            if (issave) {
                editor.putInt("trim4", position);
                editor.commit();
            }
            protocol1.setTrim4(position);
        }
    };
    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {

        @Override
        public void onClickButton(int position) {
            if (issave) {
                editor.putInt("trim4", position);
                editor.commit();
            }
            protocol1.setTrim4(position);
        }
    };

    /*
     * 滚翻按钮响应事件
     */
    @OnClick(R.id.con_roll)
    private void roll(View v) {
        // Roll shows its pressed icon until holdRunnable resets it a second later.
        protocol1.roll();
        mCommandHub.sendCommand("3", "0139", toHex(protocol1.packaging()));
        rollView.setImageResource(R.mipmap.con_rollpress);
        holdHandler.postDelayed(holdRunnable, 1000);
    }
}
