/*
 * Runs the full-screen flight control screen for a drone reached over Wi-Fi. It connects to the
 * device, opens its live video stream, and sends joystick, motion-sensor and one-key commands as
 * hex-packed packets. Video frames arrive through realtimePlayerListener and are fed to three
 * consumers: local recording (through a queue drained by a writer thread), photo capture, and,
 * when the hand switch is on, an H.264-to-NV21 decode read by a gesture-detection thread. Device
 * notifications and app and connectivity broadcasts become messages for _handler (connection and
 * stream lifecycle) and mHandler (recording, photo, projection). onStart sets up views and starts
 * SubThread, which creates two local SDP servers and calls initComm; onStop and onDestroy close
 * the stream and then the servers.
 */
package com.allarix.rxdrone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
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
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.Util.NetInterface;
import com.Util.WifiDevice;
import com.Util.WifiDialog;
import com.fh.hdutil.AppUtils;
import com.fh.hdutil.BitmapUtil;
import com.fh.hdutil.IActions;
import com.fh.hdutil.IConstant;
import com.fh.hdutil.UDPClientManager;
import com.fh.util.ActivtyUtil;
import com.fh.util.ClientManager;
import com.fh.util.Common;
import com.fh.util.Dbug;
import com.fh.util.MsgCallback;
import com.fh.util.MyApplication;
import com.fh.util.Protocol1;
import com.fh.util.ShootSoundTask;
import com.jieli.lib.dv.control.connect.listener.OnConnectStateListener;
import com.jieli.lib.dv.control.connect.response.SendResponse;
import com.jieli.lib.dv.control.json.bean.NotifyInfo;
import com.jieli.lib.dv.control.json.bean.RequestCmd;
import com.jieli.lib.dv.control.json.bean.SettingCmd;
import com.jieli.lib.dv.control.player.OnRealTimeListener;
import com.jieli.lib.dv.control.player.RealtimeStream;
import com.jieli.lib.dv.control.receiver.listener.OnNotifyListener;
import com.jieli.lib.dv.control.utils.Code;
import com.jieli.lib.dv.control.utils.Constants;
import com.jieli.lib.stream.tools.CommandHub;
import com.micro.ViewUtils;
import com.micro.view.annotation.ViewInject;
import com.micro.view.annotation.event.OnClick;
import com.allarix.bean.DeviceDesc;
import com.allarix.bean.DeviceSettingInfo;
import com.allarix.service.CommunicationService;
import com.allarix.widget.IjkVideoView;
import com.allarix.widget.ManualView;
import com.allarix.widget.MicroTrimView;
import com.allarix.widget.MotionView;
import com.allarix.widget.MyCountTimer;
import com.allarix.widget.RectView;
import com.allarix.widget.media.IMediaController;
import com.task.OnRecordStateListener;
import com.task.OnVideoCaptureListener;
import com.task.SDPServer;
import com.task.VideoCapture;
import com.task.VideoRecord;
import com.thinkjoy.zhthinkjoygesturedetectlib.GestureInfo;
import com.thinkjoy.zhthinkjoygesturedetectlib.ZHThinkjoyGesture;
import com.utility.WF_VCodec;
import com.wifi.WF_NetAPI;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class HDManualCtrlActivity extends AppCompatActivity implements MsgCallback, IConstant, IActions, NetInterface{
    private static final String tag = HDManualCtrlActivity.class.getSimpleName();
    /**
     * Static application context, filled in onCreate and onResume and cleared in onDestroy.
     * getGatewayIp reaches the Wi-Fi service through it and returns null while it is null, which
     * makes createStream fail.
     */
    private static Context mContext = null;
    /** 屏幕宽高 */
    public static float screenWidth = 0, screenHeight = 0;
    /**
     * Port of the second local SDP server. SDP_URL2 points the second player at this port on the
     * loopback address, as RTS_URL does for mTCPPort.
     */
    private static final int SDP_PORT2 = 6880;
    private static final String SDP_URL2 = "tcp://127.0.0.1:6880";
    private Handler rcHandler;
    public static MainApplication mApplication;
    private SharedPreferences sp;
    private boolean online;
    private WifiManager wifiMgr;
    private WifiInfo currentWifiInfo;
    private List<WifiDevice> wifiSSID;
    private WifiDialog wifiDialog;

    /**
     * what codes for mHandler. _handler uses the small literal codes 2 and 7 to 12, plus
     * MSG_NET_RECONNECT.
     */
    private static final int MSG_PROJECTION_CONTROL = 0x0a02;
    private static final int MSG_TAKE_PHOTO = 0x0a01;
    private static final int MSG_TAKE_VIDEO = 0x0a00;
    private static final int MSG_RT_VOICE_CONTROL = 0x0a03;
    private static final int MSG_CYC_SAVE_VIDEO = 0x0a04;

    /** 录像时间控件 */
    @ViewInject(R.id.tvRecTime)
    private TextView tvRecTime;
    @ViewInject(R.id.tvBitRate)
    private TextView tvBitRate;
    /** 16进制 */
    private static final String HEX = "0123456789ABCDEF";
    /** 解码出新一帧YUV数据的标志 */
    private boolean mRefreshData = false;
    /** 控制摇杆类 */
    private Protocol1 protocol1 = new Protocol1();
    private DisplayMetrics dm;

    private VideoCapture mVideoCapture;
    /**
     * Set by initPlayer and initPlayer2 and cleared by either deinit method. The two views share
     * this one flag, so native_profileEnd runs only in whichever deinit runs first.
     */
    private boolean isIJKPlayerOpen;
    private ImageView switch_camera;
    /**
     * Scale from the 1280x720 frame that gestureDetect works on to the display size, used to place
     * the detected hand box on screen.
     */
    private float mWidthRatio, mHeightRatio;
    /**
     * Guards mBroadcastReceiver so registeredNet registers it at most once per pause cycle and
     * onPause unregisters it only when it is registered.
     */
    boolean isRegistered = false;
    /** 录像 */
    private VideoRecord mRecordVideo;
    private String ssid = "";

    /** 录像计时 */
    private Handler hRecTime;
    /** 录像标志闪烁 */
    private Handler hRecFlag;
    private boolean isFlagShow;
    private WF_NetAPI mWf_netAPI;

    private ZHThinkjoyGesture mGesture;
    Bitmap _bitmap;
    /**
     * bmp holds the latest photo thumbnail decoded by the capture listener. It is recycled 1800 ms
     * after display, or on the next onResume if it is still set.
     */
    private Bitmap bmp,bitmap;
    /**
     * Starts true, so the first tap on the palm button hides the rectangle view.
     */
    private boolean isPalm = true;
    /** 请求镜像状态的标志 */
    private boolean flipRequested = false;
    /**
     * Keeps the detection thread looping while true and gates h264ToYUV in onVideo. Clearing it,
     * from the switch or from onDestroy, makes the loop exit and blank the rectangle.
     */
    private boolean mDetectionHand = false;
    /**
     * Set again each time detection starts, so h264ToYUV skips frames until checkFrameType returns
     * 0xA1A1; after that, every frame is decoded.
     */
    private boolean bFirstFrame_video = true;
    /**
     * Single-element arrays act as out-parameters for the native codec. The handle is preset to -1
     * in onCreate before WFVC_Create writes the real one.
     */
    int[] m_handleVideoCodec  = new int[1];
    int[] out_yuv420Size  = new int[1];
    int[] out_width   = new int[1];
    int[] out_height   = new int[1];
    /**
     * Decoder output shared with the detection thread and guarded by the class lock. MAX_FRAMEBUF
     * is 1382400, exactly one 1280x720 frame at 1.5 bytes per pixel: 921600 luma bytes plus two
     * 230400-byte chroma planes. mRefreshData is set after each decode and cleared after the
     * detection thread has copied the frame into temp_yuv420.
     */
    byte[] out_yuv420 = new byte[MAX_FRAMEBUF];
    private byte[] _data;
    byte[] temp_yuv420 = new byte[MAX_FRAMEBUF];
    /**
     * Filled by gestureDetect, which is cleared before each call. Only index 0 is read; it sets
     * mRect and the label on mRectView.
     */
    List<GestureInfo> mGestureInfos = new ArrayList<>();
    Rect mRect = new Rect();
    private RectView mRectView;
    private RectView imageView_hd;

    /**
     * Editor for the 'data' preferences, created in onResume. The trim callbacks commit through it
     * only when issave is true, so a trim tap before the first resume would find it null.
     */
    private SharedPreferences.Editor editor;
    /**
     * issave comes from the 'saveparam' preference in onResume. grayFlag is true while gravity
     * (motion) control drives the stick channels; manualBtnClick toggles it.
     */
    private boolean  issave, grayFlag;
    /**
     * Right-hand mode from the 'right' preference. Motion data goes to channel 4 and the left
     * rudder, and trim1 and trim2 exchange both their stored keys and their protocol setters.
     */
    private boolean rightmode;
    /** 摇杆控制类 */
    @ViewInject(R.id.manualView)
    private ManualView manualView;
    /** 陀螺仪控制类 */
    @ViewInject(R.id.motionView)
    private MotionView motionView;
    @ViewInject(R.id.con_takephoto)
    private ImageView takephoto;
    @ViewInject(R.id.con_video)
    private ImageView takevideo;
    @ViewInject(R.id.con_takeoff)
    private ImageView con_takeoff;
    @ViewInject(R.id.con_land)
    private ImageView con_land;
    @ViewInject(R.id.con_calibration)
    private ImageView calibration;
    @ViewInject(R.id.con_rl_stop)
    private RelativeLayout con_stop;
    @ViewInject(R.id.con_rev)
    private ImageView con_rev;
    @ViewInject(R.id.con_rockercon)
    private ImageView con_rockercon;
    /** 速度 */
    @ViewInject(R.id.con_speed)
    private ImageView btn_speed;
    /** 录像标志 */
    @ViewInject(R.id.record_flag)
    private ImageView record_flag;
    @ViewInject(R.id.hd_con_vga)
    private ImageView switchCamera;
    @ViewInject(R.id.hd_con_time)
    private ImageView con_time;
    @ViewInject(R.id.con_nohead)
    private ImageView con_nohead;
    @ViewInject(R.id.con_vr)
    private ImageView vr;
    @ViewInject(R.id.con_palm)
    private ImageView open_palm;
    @ViewInject(R.id.con_zhongli)
    private ImageView manualBtn;
    @ViewInject(R.id.gesture_thum)
    private ImageView gesture_thum;
    /** 录像时间控件 */
    @ViewInject(R.id.rl_rec_time)
    private RelativeLayout rl_rec_time;
    @ViewInject(R.id.rl_manualview)
    private RelativeLayout rl_manual;
    @ViewInject(R.id.linearLayout)
    private LinearLayout ll_back;
    @ViewInject(R.id.ctrl_progressbar)
    private ProgressBar mLoadingView;
    /*** 视频播放的view */
    public IjkVideoView mStreamView, mStreamView1;

    private boolean isFill = true;
    private boolean isManual = true;
    /**
     * When true, motion samples take the follow path in motionViewInit instead of the stick
     * mapping, and manualBtnClick refuses to change mode.
     */
    private boolean followFlag = false;
    int strength;
    /**
     * Flip value last reported by the device in a FLIGHT_FLIP notification. exchangeRev sends its
     * opposite.
     */
    private int revstate;
    public static final String RTS_URL = "tcp://127.0.0.1:6789";
    /**
     * Counts motion samples in follow mode that arrive without a step. At 70 the count restarts
     * and channel 2 is centred.
     */
    int mStep;
    /*是否无头*/
    private boolean nohead;
    /*是否显示菜单*/
    private boolean menuShow;

    /** 摇杆模式下的微调条 */
    @ViewInject(R.id.trim_1)
    private MicroTrimView trim1;
    @ViewInject(R.id.trim_2)
    private MicroTrimView trim2;
    @ViewInject(R.id.trim_4)
    private MicroTrimView trim4;

    private Thread mThread;
    /**
     * Base folder name. getSettingPath appends the camera type and a slash, so camera 2 gives
     * "/XAUFO2/".
     */
    private static final String REC_PATH = "/XAUFO";
    /**
     * TCP port of the first local SDP server. RTS_URL opens this same port on the loopback
     * address.
     */
    private static final int mTCPPort = 6789;
    /**
     * Modes passed to updateModeUI: preview opens the stream and shows the view, browse closes the
     * stream and hides it.
     */
    private static final int MODE_PREVIEW = 257;
    private static final int MODE_BROWSE = 258;
    private int playbackMode;
    /**
     * Camera 1 or 2. openRTS and getVideoRate treat 2 as rear and any other value as front.
     * checkCameraType copies the shared setting into this field.
     */
    private int mCameraType = 1;
    private int mState;
    /**
     * Device recording state taken from VIDEO_CTRL and VIDEO_FINISH: 1 means recording, 2 stopped,
     * and the initial 0 unknown. An error notification while it is 0 makes it 2, so MSG_TAKE_VIDEO
     * can then toggle it.
     */
    private int recordStatus;
    /**
     * While set, a successful CLOSE_RT_STREAM reopens the stream, and a failed local photo skips
     * the failure toast. Any error notification clears it.
     */
    private boolean isAdjustResolution;
    /**
     * Mirrors the projection_status broadcast. While true, preview does not open the stream, and
     * MSG_PROJECTION_CONTROL asks the device to end the screen-shot task.
     */
    private boolean isProjection;
    /**
     * Last hex packet built by rcRunnable. A packet equal to it is not sent again.
     */
    private String lastCmd;
    private String currentSsid;
    private List<String> noCardRecordPathList;
    private Handler opencv;
    private int speed;
    private boolean isRecOn = false;
    /**
     * Seconds shown by recTimeRunnable. hideVideoUI resets it to 0.
     */
    private int secondCount = 0;

    /*用于判断视频保存的状态*/
    private boolean isRecordPrepared = false;
    /**
     * Passed to mVideoCapture.capture with every frame. MSG_TAKE_PHOTO sets it, and the capture
     * listener clears it on completion or failure.
     */
    private boolean isCapturePrepared = false;
    ByteBuffer mByteBuffer_l = null;
    /**
     * Reconnect gate for status("connect"): values 0 and 2 suppress the reconnect. Within this
     * class it is only ever set to -1 (onStart, onResume, after a reconnect) or 5 (on disconnect).
     */
    private int i_wifi_code = -1;

    private WifiInfo wifiInfo = null;
    private WifiManager wifiManager = null;
    /**
     * switchCamera sets this to Operator when it closes a playing stream. Afterwards, stream state
     * 5 in onStateChanged reports 'connect' to status instead of 'disconnect'.
     */
    private  String str_Operator="";
    private final String Operator="switch_camera";
    /**
     * Set to "onStop" in onStop. Every later onResume then calls connectDevice(null).
     */
    private  String Operator_Stop="";
    final long waitTime = 5000L;
    final long awaitTime = 500L;
    private boolean isVr = false;
    /**
     * _handler code that recreates missing handlers and reconnects the device client.
     */
    private final int MSG_NET_RECONNECT = 241;

    /**
     * Defaults to 1280x720 and is overwritten by the w and h parameters of an open-stream
     * notification. startLocalRecording uses it as the recording size.
     */
    private int videoWidth = 1280, videoHeight = 720;
    /** 服务端 */
    private SDPServer mServer = null;
    private SDPServer mServer2 = null;
    /** 当前流对象 */
    private  RealtimeStream mRealtimeStream;

    boolean open = false;
    /**
     * Failed open-stream requests in a row. openRTS retries while it is below 50 and resets it on
     * success.
     */
    private int rtsRetryCount = 0;
    /* RTP VIDEO PORTS */
    int[] videoPorts = new int[]{6666,6668};
    /* RTP AUDIO PORTS */
    int[] audioPorts = new int[]{1234,1236};
    /**
     * Result of the last socket create in createStream. While the stream is already receiving, no
     * create runs and this earlier value is returned.
     */
    private boolean streamCreated = false;
    private Lock lock = new ReentrantLock();
    /**
     * Frames queued by onVideo for runnable_save_video. The queue holds at most 1000.
     */
    private final LinkedBlockingQueue<byte[]> mBufList = new LinkedBlockingQueue<>(1000);
    /**
     * Single-thread executor for the writer loop. onDestroy gives it 2000 ms to finish, while
     * mExecutorService2 below gets 500 ms.
     */
    ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    ExecutorService mExecutorService2 = Executors.newSingleThreadExecutor();
    /**
     * Stream type of the most recent video frame. The writer passes it to write for every queued
     * frame.
     */
    int type_video = -1;
    boolean isRecording = false;
    /**
     * Keeps runnable_save_video looping. onDestroy clears it before shutting the executor down.
     */
    private boolean saveLoopRunning = true;

    /**
     * True while the rear camera is selected. onResume derives it from the camera type (1 gives
     * false), switchCamera flips it, and rev refuses to flip the image while it is true.
     */
    private boolean isVga = false;
    private int vga = 1;
    private boolean isRev = true;
    /**
     * True while rcRunnable is posting. onPause and onStop stop the posting and reset the button.
     */
    private boolean isRoker = false;
    /**
     * Motion sensitivity: 0 and 1 compress the stick range around 128 and 2 passes raw values
     * through. The speed button sets it.
     */
    private int speedLevel = 0;
    private Handler holdHandler;
    /**
     * Time of the first back press. A second press within 2000 ms leaves the screen.
     */
    private long mExitTime;

    /**
     * Static. Cleared while a gesture countdown runs and set again by time_finish or
     * time_finish_video.
     */
    public static boolean detectReady = true;
    private static final int MAX_FRAMEBUF = 1382400;
    public static final int FLAG_HOMEKEY_DISPATCHED = 0x80000000;

    /**
     * Extra key and command codes placed into the service Intent by sendCommandToService.
     */
    String KEY_SERVICE_CMD = "service_command";
    int SERVICE_CMD_INIT_SOCKET = 0x01;
    int SERVICE_CMD_CLOSE_SOCKET = 0x02;
    int SERVICE_CMD_CLEAR_DEVICE_STATUS = 0x03;

    public HDManualCtrlActivity(){

    }
    /**
     * The window feature and flags are set before super.onCreate and setContentView, because a
     * window feature must be requested before content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /***无title***/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        /***硬件加速***/
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        /** 隐藏ActionBar */
        getSupportActionBar().hide();
        /***全屏***/
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        /***保持屏幕常亮***/
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The locale is changed before super.onCreate and setContentView so the layout inflates in
        // the chosen language. A default language containing zh or cn selects Chinese, one
        // containing ja or jp selects Japanese, and anything else selects English.
        String language = Locale.getDefault().getLanguage();
        //添加界面代码之前调用此句
        if(language.contains("CN") ||language.contains("cn") || language.contains("zh")){
            AppUtils.changeAppLanguage(getApplicationContext(),Locale.CHINESE);
        }else if(language.contains("JP") || language.contains("ja") || language.contains("jp")){
            AppUtils.changeAppLanguage(getApplicationContext(),Locale.JAPANESE);
        } else {
            AppUtils.changeAppLanguage(getApplicationContext(),Locale.ENGLISH);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hdmanual_ctrl);
        MyApplication.getInstance().addActivity(this);// add Activity

        /** 获取全局环境对象 */
        mApplication = (MainApplication) getApplication();
        if (mContext == null) {
            mContext = getApplicationContext();
        }
        // 弹窗提示框
        wifiDialog = new WifiDialog(this);
        ViewUtils.inject(this);
        Intent intent = getIntent();
        // online comes from the starting Intent and defaults to false. It gates notify
        // registration, the camera switch, photos and video.
        online = intent.getBooleanExtra("online", false);

        /*初始化控件*/
        initView();
        // Network broadcasts start here. onPause unregisters them and onResume registers them
        // again.
        registeredNet();
        // Every session starts on camera 1, which getVideoRate treats as the front camera.
        mApplication.getDeviceSettingInfo().setCameraType(1);
        //获取屏幕宽高
        Display display = this.getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int widthPixels = point.x;
        int heightPixels = point.y;
        // Frames are treated as 1280x720. On a 2340x1080 display mWidthRatio is about 1.83 and
        // mHeightRatio is 1.5, so a detected point at (100, 100) is drawn at about (182, 150).
        mWidthRatio = 1.0f * widthPixels / 1280.0f;
        mHeightRatio = 1.0f * heightPixels / 720.0f;

        Switch aSwitch = (Switch) findViewById(R.id.switch_hand);

        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking starts the detection loop; unchecking clears mDetectionHand, which ends
                // it.
                if (!isChecked){
                    mDetectionHand = false;
                } else {
                    startDetectionHand();
                }
            }
        });
        // The gesture engine is initialised once per activity and used only by the detection
        // thread.
        mGesture=ZHThinkjoyGesture.getInstance(this);
        mGesture.init();

        // 初始化H264解码库
        m_handleVideoCodec[0] = -1;
        mWf_netAPI = new WF_NetAPI();
        mWf_netAPI.WFNET_Init();
        WF_VCodec.WFVC_Init();
        WF_VCodec.WFVC_Create(m_handleVideoCodec);


    }

    private void startDetectionHand(){
        // Does nothing while detection already runs, so repeated switch events do not start a
        // second thread.
        if (!mDetectionHand){
            mDetectionHand = true;
            bFirstFrame_video=true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                   // Polls every 10 ms until a decoded frame is flagged, processes that frame,
                   // then waits for the next one.
                   while (mDetectionHand){
                        if (mRefreshData){
                            mGestureInfos.clear();
                            synchronized (HDManualCtrlActivity.class){
                                // The copy is made under the same class lock that h264ToYUV holds
                                // while decoding and converting, so it never overlaps a decode.
                                // Detection then runs on temp_yuv420 without holding the lock.
                                System.arraycopy(out_yuv420, 0, temp_yuv420, 0, out_yuv420.length);
                            }
                            // The frame size is fixed at 1280x720, the same size yuv420_nv21
                            // converts and the ratios scale from.
                            mGesture.gestureDetect(temp_yuv420, 1, 1280, 720, mGestureInfos);
                            if (mGestureInfos.size() > 0){
                                GestureInfo gestureInfo = mGestureInfos.get(0);
                                // Only the first detection is shown. Its two corner points are
                                // scaled from frame coordinates to screen coordinates with the
                                // ratios computed in onCreate.
                                mRect.set((int) (gestureInfo.gestureRectangle[0].x * mWidthRatio),
                                        (int) (gestureInfo.gestureRectangle[0].y * mHeightRatio),
                                        (int) (gestureInfo.gestureRectangle[1].x * mWidthRatio),
                                        (int) (gestureInfo.gestureRectangle[1].y * mHeightRatio));
                                // Types 0 to 4 get a label, and any other type shows NO GESTURE.
                                // The label is set on mRectView from this thread, while the
                                // rectangle is applied on the UI thread below.
                                switch (gestureInfo.type) {
                                    case 0:
                                        mRectView.text = "FIST";     // 拳头
                                        break;
                                    case 1:
                                        mRectView.text = "PALM";     // 手掌
                                        break;
                                    case 2:
                                        mRectView.text = "OK";     // OK
                                        break;
                                    case 3:
                                        mRectView.text = "YEAH";     // 胜利
                                        break;
                                    case 4:
                                        mRectView.text = "ONE FINGER";     // 一根手指
                                        break;
                                    default:
                                        mRectView.text = "NO GESTURE";
                                        break;
                                }
                            }else{
                                // No detection clears both the box and the label.
                                mRect.set(0, 0, 0, 0);
                                mRectView.text = "";
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mRectView.setValue(mRect);
                                }
                            });
                            // Cleared after the frame is processed. The loop then sleeps in 10 ms
                            // steps until h264ToYUV flags another frame.
                            mRefreshData = false;
                        }else{
                            SystemClock.sleep(10);
                        }
                    }
                    // When the loop ends, the box is cleared once so no stale rectangle stays on
                    // screen.
                    mRect.set(0, 0, 0, 0);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mRectView.setValue(mRect);
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 初始化界面视图
     */
    private void initView() {
        /*录像计时*/
        rl_rec_time = (RelativeLayout) findViewById(R.id.rl_rec_time);
        // mStreamView1 is the main view. mStreamView is the second view, shown only in VR mode.
        mStreamView1 = (IjkVideoView) findViewById(R.id.videoview1);
        mStreamView = (IjkVideoView) findViewById(R.id.videoview);
        /** 手势识别控制*/
        mRectView = (RectView) findViewById(R.id.rect_view);

        // The second view starts hidden. vr, onNotify, openRTS and the media controller show it
        // again only in VR mode.
        if (mStreamView != null) {
            mStreamView.setVisibility(View.GONE);
        }
    }
    public void registeredNet(){
        if(!isRegistered){
            // Listens for Wi-Fi state, Wi-Fi network state and connectivity changes. The
            // isRegistered flag stops onCreate and onResume from registering twice.
            IntentFilter intentFilter = new IntentFilter();
            //wifi状态变更监听
            intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            //wifi网络状态监听
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            //网络连接变化监听
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(mBroadcastReceiver, intentFilter);
            isRegistered = true;
        }
    }


    /**
     * 连接设备成功初始化获取图传回复
     */
    public void init(boolean _online) {
        Log.d("####init####", "####mStreamView###"+mStreamView);
        online = _online;
        // Reached on the main thread through message 7, after the device grants access. With
        // online true, notifications start arriving at onNotifyListener and the media file list is
        // requested.
        if (online) {
            ClientManager.getClient().registerNotifyListener(onNotifyListener);
            requestFileMsgText();
        }


        ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                // A failed request is only logged. recordStatus keeps its value until a VIDEO_CTRL
                // or VIDEO_FINISH notification updates it.
                if (code != 1) {
                    Dbug.e(tag, "Send failed" +
                            "!!!");
                }
            }
        });

        // initComm ends by posting message 10, which switches to preview and opens the stream.
        initComm();

    }
    /**
     * 切换摄像头
     * @param v
     */
    @OnClick(R.id.hd_con_vga)
    private void switchCamera(View v) {
        Log.d("switchCamera","switchCamera onClick");
        // Skipped when AppUtils.isFastDoubleClick(1000) reports a repeat, so quick taps cannot
        // stack stream closes and camera flips.
        if (!AppUtils.isFastDoubleClick(1000)) {
            switchCamera();
        }
    }
    private void checkCameraType() {
        // Brings mCameraType in line with the shared setting. onNotify calls it after the players
        // start.
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        if (mCameraType != cameraType) {
            mCameraType = cameraType;
        }
    }


    /**
     * 哪种模式浏览
     *
     * @param mode
     */
    private void updateModeUI(int mode) {
        // Records the mode, then either shows the second view and opens the stream (preview) or
        // closes the stream and hides the view (browse). Unknown modes change only playbackMode.
        if (playbackMode != mode) {
            playbackMode = mode;
        }
        switch (mode) {
            case MODE_PREVIEW:
                if (mStreamView != null && mStreamView.getVisibility() != View.VISIBLE) {
                    mStreamView.setVisibility(View.VISIBLE);
                }
                Dbug.i(tag, "openrts" +isPlaying());
                // The stream opens only if nothing is receiving yet and no projection is active.
                if (!isPlaying() && !isProjection) {
                    Dbug.e(tag, "openrts===");
                    openRTS();
                    Dbug.e(tag, "openrts===");
                }
                break;
            case MODE_BROWSE:
                if (isPlaying()) {
                    Dbug.i(tag,"updateModeUI");
                    closeRTS();
                }
                if (mStreamView != null && mStreamView.getVisibility() != View.GONE) {
                    mStreamView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    public void connectDevice(String ip) {
        // Acts only while the device client is not connected. Without an IP the application is
        // asked to init the socket with no address; with an IP the address is passed along.
        // deviceConnectStateListener is then registered to continue the handshake.
        Dbug.i(tag, "Second, connect device IP=" + ip + ", isConnected=" + ClientManager.getClient().isConnected());
        if (!ClientManager.getClient().isConnected()) {
            if(TextUtils.isEmpty(ip)){
                if (null != mApplication) {
                    mApplication.sendCommandToService(SERVICE_CMD_INIT_SOCKET);
                }
            }else {
                if (null != mApplication) {
                    mApplication.sendCommandToService(SERVICE_CMD_INIT_SOCKET, ip);
                }
                LogUtil("TextUtils.isEmpty(ip)");
            }

            ClientManager.getClient().registerConnectStateListener(deviceConnectStateListener);

        }
    }

    /**
     * Device setup run off the main thread on every onStart. It does what init does, plus
     * recording the screen size and creating the two local servers. ll_back's background is
     * cleared on the UI thread when online.
     */
    class SubThread extends Thread{
        @Override
        public void run() {
            if (online) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ll_back.setBackground(null);
                    }
                });
                ClientManager.getClient().registerNotifyListener(onNotifyListener);
                requestFileMsgText();
            }

            ClientManager.getClient().tryToRequestRecordState(new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        Dbug.e(tag, "Send failed" +
                                "!!!=tryToRequestRecordState");
                    }
                }
            });
            initComm();

            isPad();//判断是否是平板，并记录屏幕宽高

            // The video format comes from the device description and defaults to 1 when there is
            // none. Each server takes the value current when it is created.
            int rtsFormat = getRtsFormat();
            Dbug.i(tag, "Init Player.1111 " + String.valueOf(mServer));
            // Servers are created only when missing. deinitPlayer and deinitPlayer2 null them, so
            // a later onStart creates fresh ones.
            if (mServer == null) {
                // First server: TCP 6789 with RTP video 6666 and audio 1234, the same pair as
                // index 0 of videoPorts and audioPorts configured on the stream.
                mServer = new SDPServer(mTCPPort,rtsFormat);
                mServer.setRtpVideoPort(6666);
                mServer.setRtpAudioPort(1234);
                mServer.start();
            }
            rtsFormat = getRtsFormat();
            Dbug.i(tag, "Init Player.222 " + String.valueOf(mServer2));
            if (mServer2 == null) {
                // Second server: TCP 6880 with RTP video 6668 and audio 1236, matching index 1 of
                // the configured port arrays.
                mServer2 = new SDPServer(SDP_PORT2, rtsFormat);
                mServer2.setRtpVideoPort(6668);
                mServer2.setRtpAudioPort(1236);
                mServer2.start();
            }
        }
    }


    // 连接设备
    private final OnConnectStateListener deviceConnectStateListener = new OnConnectStateListener() {
        // Continues the handshake. On connect it asks the device for access with the app version
        // and, if that succeeds, posts message 7, which runs init(true) on the main thread. A
        // disconnect hides the second view and reports 'connect' to status, which can post a
        // reconnect. The three exception and timeout states report 'disconnect', which tears the
        // session down through net_lost.
        @Override
        public void onStateChanged(Integer code) {
            Dbug.i(tag, "--onStateChanged-- " + Constants.getConnectDescription(code));
            switch (code) {
                case Constants.DEVICE_STATE_CONNECTED:
                    Dbug.i(tag, "Third, connect device success...");
                    Log.d("####init####", "####mStreamView###"+mStreamView);
                    if (mApplication != null) {
                        ClientManager.getClient().tryToAccessDevice(String.valueOf(mApplication.getAppVersion()), new SendResponse() {
                            @Override
                            public void onResponse(Integer code) {
                                if (code != 1) {
                                    Dbug.e(tag, "Send failed!!!");
                                } else {
                                    Log.d("####init####", "####mStreamView###"+mStreamView);
                                    _handler.obtainMessage(7).sendToTarget();
                                }
                            }
                        });
                    }

                    break;
                case Constants.DEVICE_STATE_DISCONNECTED:
                    mStreamView.setVisibility(View.GONE);
                    status("connect","Constants.DEVICE_STATE_DISCONNECTED");
                    break;
                case Constants.DEVICE_STATE_EXCEPTION:
                    status("disconnect","Constants.DEVICE_STATE_EXCEPTION");
                    break;
                case Constants.DEVICE_STATE_UDP_EXCEPTION:
                    status("disconnect","Constants.DEVICE_STATE_UDP_EXCEPTION");
                    break;
                case Constants.DEVICE_STATE_UDP_TIMEOUT:
                    status("disconnect","Constants.DEVICE_STATE_UDP_TIMEOUT");
                    break;
                default:
                    break;
            }

        }
    };


    @Override
    protected void onStart() {
        // Order: the views are wired first, then the app broadcasts are registered (onStop
        // unregisters them from the same context), the Wi-Fi code is reset, and finally SubThread
        // does device setup off the main thread.
        super.onStart();
        viewInit();
        /*服务广播注册*/
        registerBroadcast();
        i_wifi_code = -1;
        new SubThread().start();
    }

    private void registerBroadcast() {
        // The receiver is registered on the application context, which onStop also uses to
        // unregister it. The gesture and countdown actions drive the photo and video paths in
        // mReceiver.
        IntentFilter i = new IntentFilter("com.jieli.dv.running2_projection_status");
        i.addAction("com.jieli.dv.running2_format_sdcard");
        i.addAction("com.jieli.dv.running2_emergency_video_state");

        i.addAction("gesture_take");
        i.addAction("gesture_takevideo");
        i.addAction("time_finish");
        i.addAction("time_finish_video");

        i.addAction("dete_body");
        i.addAction("ACTION_CONNECT");
        i.addAction("ACTION_CONNECT");
        MainApplication.getApplication().registerReceiver(mReceiver, i);
    }
    private boolean isPlaying() {
        // Playing means a stream object exists and reports that it is receiving. Most open and
        // close paths check this first.
        return mRealtimeStream != null && mRealtimeStream.isReceiving();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    public void motionViewInit() {
        dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Runs on every onResume, so the sensor is restarted and the callback replaced each time.
        // Every MOTION_VALUE message carries two axes, a degree that goes straight to
        // protocol1.setData, and a step flag.
        motionView.startSensor();
        motionView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == Common.MOTION_VALUE) {
                    Bundle b = msg.getData();

                    // Channel1 becomes its unsigned value, 0 to 255. Channel2 becomes 255 minus
                    // its unsigned value, so raw 0 gives 255 and raw -1 (255) gives 0, which
                    // inverts that axis.
                    int _channel1 = b.getByte("Channel1") & 0xFF;
                    int _channel2 = 255 - b.getByte("Channel2") & 0xFF;

                    int _degree = b.getInt("degree");
                    boolean _step = b.getBoolean("step");

                    protocol1.setData(_degree);

                    // Motion drives the sticks only outside follow mode, while manualView's
                    // getRightState is false and gravity mode (grayFlag) is on.
                    if (!followFlag && !manualView.getRightState() && grayFlag) {
                        int temp1 = 128, temp2 = 128;

                        //灵敏度
                        if (speedLevel == 0) {
                            if (_channel1 < 128 && _channel1 >= 0) {
                                temp1 = (int) (89.6 + 0.3 * _channel1);
                            } else if (_channel1 < 0) {
                                temp1 = 128;
                            } else if (_channel1 > 255) {
                                temp1 = 128;
                            } else if (_channel1 > 128 && _channel1 < 256) {
                                temp1 = (int) (128 + 0.3 * (_channel1 - 128));
                            } else {
                                temp1 = 128;
                            }

                            if (_channel2 < 128 && _channel2 >= 0) {
                                temp2 = (int) (89.6 + 0.3 * _channel2);
                            } else if (_channel2 < 0) {
                                temp2 = 128;
                            } else if (_channel2 > 255) {
                                temp2 = 128;
                            } else if (_channel2 > 128 && _channel2 < 256) {
                                temp2 = (int) (128 + 0.3 * (_channel2 - 128));
                            } else {
                                temp2 = 128;
                            }
                        } else if (speedLevel == 1) {
                            if (_channel1 < 128 && _channel1 >= 0) {
                                temp1 = (int) (64 + 0.5 * _channel1);
                            } else if (_channel1 < 0) {
                                temp1 = 128;
                            } else if (_channel1 > 255) {
                                temp1 = 128;
                            } else if (_channel1 > 128 && _channel1 < 256) {
                                temp1 = (int) (128 + 0.5 * (_channel1 - 128));
                            } else {
                                temp1 = 128;
                            }

                            if (_channel2 < 128 && _channel2 >= 0) {
                                temp2 = (int) (64 + 0.5 * _channel2);
                            } else if (_channel2 < 0) {
                                temp2 = 128;
                            } else if (_channel2 > 255) {
                                temp2 = 128;
                            } else if (_channel2 > 128 && _channel2 < 256) {
                                temp2 = (int) (128 + 0.5 * (_channel2 - 128));
                            } else {
                                temp2 = 128;
                            }
                        } else if (speedLevel == 2) {
                            temp1 = _channel1;
                            temp2 = _channel2;
                        }

                        // Channel 2 always takes the second axis. The first axis goes to channel 4
                        // and the left rudder in right-hand mode, otherwise to channel 1 and the
                        // right rudder. The rudder point is drawn from the unscaled values, with
                        // the second axis flipped back.
                        protocol1.setChannel2((byte) temp2);

                        if (rightmode) {
                            protocol1.setChannel4((byte) temp1);

                            manualView.setLeftRudderPoint(new Point(_channel1, 255 - _channel2));

                        } else {
                            protocol1.setChannel1((byte) temp1);

                            manualView.setRightRudderPoint(new Point(_channel1, 255 - _channel2));
                        }

                    }
                    // Follow mode without a step holds channel 1 at (byte)-128, which is 0x80 or
                    // 128 unsigned. Every 70th such sample also sets channel 2 to that value.
                    if (followFlag && !_step && !manualView.getRightState()) {

                        protocol1.setChannel1((byte) -128);
                        mStep++;
                        if (mStep == 70) {
                            mStep = 0;
                            protocol1.setChannel2((byte) -128);
                        }
                    }
                    // Follow mode with a step resets the counter and picks channel 2 from the
                    // second axis: above 190 sends -56 (200 unsigned), 171 to 190 sends -86 (170
                    // unsigned), 0 to 50 sends 80, and any other value sends 0x80.
                    if (followFlag && _step) {
                        mStep = 0;
                        if (_channel2 > 190 && _channel2 <= 255) {
                            protocol1.setChannel2((byte) -56);
                        } else if (_channel2 > 170 && _channel2 <= 190) {
                            protocol1.setChannel2((byte) -86);
                        } else if (_channel2 >= 0 && _channel2 <= 50) {
                            protocol1.setChannel2((byte) 80);
                        } else {
                            protocol1.setChannel2((byte) -128);
                        }

                        for (int i = 0; i < 140; i++) {
                        }
                    }

                }
            }
        });
    }

    /**
     * 初始化手动摇杆
     */
    public void manualViewInit() {
        //手动摇杆视图
        isManual = true;
        // Makes the joystick the visible control, hides the motion view, centres the right rudder
        // at (128,128) and forwards the four stick channels to protocol1 on every MANUAL_VALUE
        // message.
        manualView.setVisibility(View.VISIBLE);
        /*关闭重力感应*/

        motionView.setVisibility(View.GONE);

        manualView.setRightRudderPoint(new Point(128,128));
        manualView.setMsgCallback(new MsgCallback() {
            @Override
            public void onCallback(Message msg) {
                if (msg.what == Common.MANUAL_VALUE) {
                    Bundle b = msg.getData();
                    int _channel1 = b.getByte("Channel1");
                    int _channel2 = b.getByte("Channel2");
                    int _channel3 = b.getByte("Channel3");
                    int _channel4 = b.getByte("Channel4");
                    protocol1.setChannel1((byte) _channel1);
                    protocol1.setChannel2((byte) _channel2);

                    // Channels 3 and 4 are crossed: the view's Channel4 goes to protocol channel
                    // 3, and its Channel3 goes to channel 4.
                    protocol1.setChannel3((byte) _channel4);
                    protocol1.setChannel4((byte) _channel3);
                }

            }
        });



    }



    @Override
    protected void onResume() {
        super.onResume();

        // On resume, the UI handlers are rebuilt, VideoCapture is created once, the motion sensor
        // is restarted, the trims are reloaded, and the device is reconnected when returning from
        // onStop.
        if (mContext == null) {
            mContext = getApplicationContext();
        }


        // The last thumbnail is taken down and recycled on every resume.
        if(bmp != null) {
            gesture_thum.setImageBitmap(null);
            bmp.recycle();
        }
        i_wifi_code = -1;



        // The timer and control handlers are replaced on every resume. The MSG_NET_RECONNECT path
        // recreates any that are still null.
        hRecTime = new Handler();
        hRecFlag = new Handler();



        rcHandler = new Handler();
        holdHandler = new Handler();

        // Created only once, so screenWidth and screenHeight are read at the first resume. They
        // are still 0 if isPad on SubThread has not run by then.
        if (mVideoCapture == null) {
            mVideoCapture = new VideoCapture(this);
            mVideoCapture.setWAndH(screenWidth, screenHeight);
        }
        syncDeviceStatus();


        motionViewInit();

        /*读取保存的微调参数*/
        SharedPreferences share = getSharedPreferences("data", MODE_PRIVATE);
        editor = share.edit();
        // saveparam decides whether trims persist, and right selects right-hand mode. Each trim
        // defaults to 128 when nothing is stored.
        issave = share.getBoolean("saveparam", false);
        rightmode = share.getBoolean("right", false);
        if (issave) {
            // In right-hand mode trim1 and trim2 are saved under each other's key (trim1CB, trim2CB).
            trim1.setPosition(share.getInt(rightmode ? "trim2" : "trim1", 128));
            trim2.setPosition(share.getInt(rightmode ? "trim1" : "trim2", 128));
            trim4.setPosition(share.getInt("trim4", 128));
        }
        //右手模式
        if (rightmode) {
            trim4.setVisibility(View.INVISIBLE);
            manualView.setRight(true);
            if (issave) {
            }
        }
        // The protocol speed is reset to 2 on each resume, while speed and speedLevel keep the
        // values set by taps.
        protocol1.setSpeed(2);


        /*网络断开重连*/
        registeredNet();
        // After an onStop, the device client is reconnected, because net_lost or the close paths
        // may have dropped the session.
        if(Operator_Stop.equals("onStop")) {
            connectDevice(null);



        }
        // Message 9 shows the Wi-Fi dialog, and only if the client is still disconnected when the
        // message is handled.
        if(!ClientManager.getClient().isConnected()){
            _handler.obtainMessage(9).sendToTarget();
        }

        // Camera type 1 means front, so isVga is false; any other type sets it true.
        if(mApplication.getDeviceSettingInfo().getCameraType() == 1){
            isVga = false;
        } else {
            isVga = true;
        }


    }

    private void openWIFI() {
        wifiMgr = (WifiManager) getApplicationContext().getSystemService(
                getApplicationContext().WIFI_SERVICE);
        //若打开WIFI, 则设为关闭状态;若WIFI状态是关闭, 则设为打开.
        open = !open;
        if (open) {
            //wifiMgr变量在前面已声明为全局变量
            wifiMgr.setWifiEnabled(true);
            System.out.print("wifi开启");
            getWifiSSID();

        } else {
            wifiMgr.setWifiEnabled(false);
        }
    }

    /**
     * 获取wifi名
     */
    public void getWifiSSID() {
        // Without the GPS provider enabled only a toast appears and no scanning thread starts, but
        // the last cached scan results are still read into wifiSSID.
        LocationManager alm = (LocationManager) getApplicationContext().getSystemService(getApplicationContext().LOCATION_SERVICE);

        if (!alm
                .isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            Toast.makeText(getApplicationContext(), "未打开GPS,无法搜索wifi", Toast.LENGTH_SHORT)
                    .show();

        } else {
            new ScanWifiThread().start();//启动线程搜索附近的wifi,这个线程的代码在下面，这里只是调用
        }
        List<ScanResult> scanResults = wifiMgr.getScanResults();
        // 搜索到的设备列表
        wifiSSID = new ArrayList<WifiDevice>();
        for (int i = 0; i < scanResults.size(); i++) {

            if (scanResults.get(i).SSID.contains("")) {
                // calculateSignalLevel with 5 levels maps the RSSI to 0 to 4, stored as text such
                // as "rssi=3".
                int signalLevel = WifiManager.calculateSignalLevel(
                        scanResults.get(i).level, 5);
                WifiDevice wifiDevice = new WifiDevice();
                wifiDevice.setSsid(scanResults.get(i).SSID);
                wifiDevice.setLevel("rssi=" + String.valueOf(signalLevel));
                if (scanResults.get(i).SSID.contains(ssid)) {

                }
                wifiSSID.add(wifiDevice);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The first back press shows a hint and stores the time. A second press within 2000 ms
        // closes the stream, players and servers and then leaves.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            ActivtyUtil.openToast(this, (String) getText(R.string.id_doubleClickToExit));
            mExitTime = System.currentTimeMillis();
        } else {
            closeRTS("onDestroy");
            closeRTS("onDestroy");
            super.onBackPressed();
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    public void updateConfiguration(Configuration conf, Locale locale) {
        // API 17 and later use setLocale. Older versions assign the public locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            conf.setLocale(locale);
        } else {
            conf.locale = locale;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag set here makes the next onResume reconnect the device.
        Operator_Stop="onStop";
        if (isPlaying()) {
            closeRTS();
            closeRTS();
        }
        // The switch_camera branch deinitialises each view only while it is playing. That also
        // stops and clears its server, so the SubThread of the next onStart creates a fresh one.
        closeRTS("switch_camera");

        // The stream object is released and cleared, so the next createStream builds a new one and
        // registers the listener again.
        if (mRealtimeStream != null) {
            mRealtimeStream.unregisterStreamListener(realtimePlayerListener);
            mRealtimeStream.release();
            mRealtimeStream = null;
        }
        // Pairs with registerBroadcast in onStart.
        MainApplication.getApplication().unregisterReceiver(mReceiver);

        // Stops the 50 ms packet loop and resets the joystick area and button.
        if (isRoker) {
            isRoker = false;
            // 释放send内容
            if (rcHandler != null) {
                rcHandler.removeCallbacks(rcRunnable);
            }
            rokerOff();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Joystick sending stops before the activity loses focus. The network receiver is
        // unregistered here and registered again in onResume.
        if (isRoker) {
            isRoker = false;
            // 释放send内容
            if (rcHandler != null) {
                rcHandler.removeCallbacks(rcRunnable);
            }
            rokerOff();
        }
        if(isRegistered) {
            unregisterReceiver(mBroadcastReceiver);
            isRegistered = false;
        }
    }
    @Override
    protected void onDestroy() {
        // Teardown order: capture, sensor, stream and servers, the two executors, players,
        // handlers and listeners, dialog, detection, then the native libraries.
        mVideoCapture.destroy();
        // The sensor is finished only when gravity mode is active.
        if (!isManual) {
            motionView.finishSensor();
        }

        // Both local servers stop here even when onStop already closed the stream.
        closeRTS("onDestroy");

        // The second executor gets 500 ms to finish before shutdownNow. An interrupt while waiting
        // also forces shutdownNow.
        if (mExecutorService2 != null) {
            try {
                mExecutorService2.shutdown();
                if(!mExecutorService2.awaitTermination(500, TimeUnit.MILLISECONDS)){
                    mExecutorService2.shutdownNow();
                }
            } catch (InterruptedException e) {
                mExecutorService2.shutdownNow();
            }
        }

        // The writer loop ends once saveLoopRunning is cleared.
        saveLoopRunning = false;
        // The writer loop ends at its next check of the flag. If that takes longer than 2000 ms,
        // shutdownNow interrupts the thread.
        if (mExecutorService != null) {
            try {
                mExecutorService.shutdown();
                if (!mExecutorService.awaitTermination(2000, TimeUnit.MILLISECONDS)) {
                    mExecutorService.shutdownNow();
                }
            } catch (InterruptedException e) {
                mExecutorService.shutdownNow();
            }
        }
        releasePlayer();

        Dbug.i(tag, "onDestroy");

        // With the static context cleared, getGatewayIp returns null from now on.
        if (mContext != null) {
            mContext = null;
        }


        if (rcHandler != null) {
            rcHandler.removeCallbacks(rcRunnable);
        }
        if (holdHandler != null) {
            holdHandler.removeCallbacks(holdRunnable);
        }
        // Pending messages are dropped so no reconnect, stream retry or finish runs on the dying
        // activity.
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
        }

        ClientManager.getClient().unregisterNotifyListener(onNotifyListener);
        ClientManager.getClient().unregisterConnectStateListener(deviceConnectStateListener);
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (wifiDialog != null) {
            wifiDialog.dismiss();
        }

        // Stops the detection loop, then releases the network and codec libraries.
        mDetectionHand = false;
        mWf_netAPI.WFNET_Uninit();
        WF_VCodec.WFVC_Destroy(m_handleVideoCodec);
        WF_VCodec.WFVC_Uninit();

        super.onDestroy();

    }

    /**
     * Required by MsgCallback. The joystick and motion views receive their own callbacks instead.
     */
    @Override
    public void onCallback(Message msg) {
    }

    /**
     * 切换vr
     *
     * @param view
     */
    @OnClick(R.id.con_vr)
    private void vr(View view) {
        // VR shows the second view and sets both views to aspect mode 0. Leaving VR hides the
        // second view and sets the main one to mode 3. Both views are then laid out and redrawn.
        isVr = !isVr;
        if (isVr) {
            mRectView.setVR(isVr, screenWidth, screenHeight);
            mStreamView.setVisibility(View.VISIBLE);
            mStreamView.getRenderView().getView().setVisibility(View.VISIBLE);
            mStreamView.setAspectRatio(0);
            mStreamView1.setAspectRatio(0);
            mStreamView.requesLayout();
            mStreamView1.requesLayout();
            mStreamView.invalidate();
            mStreamView1.invalidate();
        } else {
            mRectView.setVR(isVr, screenWidth, screenHeight);
            mStreamView.setVisibility(View.GONE);
            mStreamView.getRenderView().getView().setVisibility(View.GONE);
            mStreamView.setAspectRatio(0);
            mStreamView1.setAspectRatio(3);
            mStreamView.requesLayout();
            mStreamView1.requesLayout();
            mStreamView.invalidate();
            mStreamView1.invalidate();
        }
    }

    /**
     * 普通模式和体感遥控模式切换
     *
     * @param v
     */
    @OnClick(R.id.con_zhongli)
    private void manualBtnClick(View v) {
        // Blocked in follow mode. Entering gravity mode sets grayFlag so motion data drives the
        // sticks. Leaving it clears the flag, re-centres the rudder on the active side and runs
        // manualViewInit again. setGrayFlag receives isManual before the flip: true when entering
        // gravity mode, false when leaving.
        if (followFlag) {
            Toast.makeText(this,R.string.isfollow, Toast.LENGTH_LONG).show();

        }else{
            if (isManual) {
                manualBtn.setImageResource(R.mipmap.con_zhongli_press);
                grayFlag = true;
                motionView.setGrayFlag(isManual);
                isManual = false;
            } else {
                grayFlag = false;
                motionView.setGrayFlag(isManual);
                isManual = true;
                if (rightmode) {
                    manualView.setLeftRudderPoint(new Point(128, 128));
                } else {
                    manualView.setRightRudderPoint( new Point(128, 128));
                }
                manualBtn.setImageResource(R.mipmap.con_zhongli);
                manualViewInit();
            }

        }
    }


    /**
     * 显示或隐藏手势识别框
     * @param v
     */
    @OnClick(R.id.con_palm)
    private void openPalm(View v) {
        // Toggles the hand-box overlay and the button image. Detection itself keeps running and
        // only the rectangle view is hidden.
        isPalm =! isPalm;
        if (isPalm) {
            open_palm.setImageResource(R.mipmap.con_palm_pres);
            mRectView.setVisibility( View.VISIBLE);
        } else {
            open_palm.setImageResource(R.mipmap.con_palm);
             mRectView.setVisibility( View.INVISIBLE);
        }
    }
    /**
     * 切换摄像头
     */
    private void  switchCamera () {
        Log.d("switchCamera","switchCamera switchCamera() --- "+"start");
        // Works only when online. It flips isVga, closes a playing stream and marks the operation
        // so that stream state 5 counts as a reconnect, then posts message 8, which flips the
        // camera type and reopens the stream.
        if (online) {
            isVga = !isVga;

            if (isPlaying()) {
                Log.d("switchCamera","switchCamera closeRTS() --- "+"start");
                closeRTS();
                closeRTS();
                closeRTS();
                closeRTS();
                Log.d("switchCamera","switchCamera closeRTS() --- "+"end");
                str_Operator=Operator;
            }

            if (_handler != null) {
                Log.d("switchCamera","switchCamera sendToTarget() --- "+"start");
                Message msg = _handler.obtainMessage();
                msg.what = 8;
                _handler.sendMessage(msg);
                Log.d("switchCamera","switchCamera sendToTarget() --- "+"end");
            }
        }
    }

    /**
     *镜像切换
     * @param
     */

    @OnClick(R.id.con_rev)
    private void rev(View v) {
        // Flipping is refused with a toast while the rear camera is selected.
        if (isVga){
            Toast.makeText(this,R.string.rear_cmarea, Toast.LENGTH_SHORT).show();;
            return;
        }
        requestFlip();
    }


    //切换
    private void exchangeRev(){
        /** 组包发送翻转值*/
        SettingCmd settingCmd = new SettingCmd();
        // Sends the opposite of revstate: 0 becomes "1", and any other value becomes "0".
        settingCmd.setTopic("FLIGHT_FLIP");
        settingCmd.setOperation("PUT");
        if (revstate==0) {
            Dbug.i(tag, "值为1");
            settingCmd.setParams("FLIP_VALUE", "1");
        } else {
            Dbug.i(tag, "值为0");
            settingCmd.setParams("FLIP_VALUE", "0");
        }
        // The PUT goes over the UDP client, while the GET in requestFlip goes through the device
        // client.
        UDPClientManager.getClient().tryToPut(settingCmd, new SendResponse() {
            @Override
            public void onResponse(Integer object) {

            }
        });
    }

    //请求镜像
    private void requestFlip(){
        // The reply arrives as a FLIGHT_FLIP notification. flipRequested lets onNotify handle that
        // one reply and send the opposite value.
        flipRequested = true;
        RequestCmd settingCmd = new RequestCmd();
        settingCmd.setTopic("FLIGHT_FLIP");
        settingCmd.setOperation("GET");
        ClientManager.getClient().tryToGet(settingCmd, new SendResponse() {
            @Override
            public void onResponse(Integer object) {

            }
        });
    }


    /**
     *无头模式
     * @param v
     */

    @OnClick(R.id.con_nohead)
    private void noHead(View v) {

        // A single packet is sent at once, so the change takes effect even when rcRunnable is not
        // running.
        nohead = !nohead;
        if (nohead) {
            con_nohead.setImageResource(R.mipmap.nohead_press);
            protocol1.noHead(nohead);
            sendControlCmd();
        } else {

            con_nohead.setImageResource(R.mipmap.nohead_nomall);
            protocol1.noHead(nohead);
            sendControlCmd();
        }
    }
    /** 隐藏按钮 */
    @OnClick(R.id.con_shape)
    private void hideMenu(View v) {

        // menuShow starts false, so the first tap shows the VR, flip, headless and gravity
        // buttons.
        menuShow = !menuShow;
        if (menuShow) {
            vr.setVisibility(View.VISIBLE);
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

    @OnClick(R.id.con_land)
    private void land(View v) {
        // Each one-shot command sets a protocol flag, sends one packet and schedules holdRunnable
        // to clear the flag after 1000 ms. If rcRunnable is running, its packets during that
        // second are built from the same protocol1 state.
        protocol1.setOneKeyDown(true);
        sendControlCmd();
        con_takeoff.setVisibility(View.VISIBLE);
        con_land.setVisibility(View.GONE);
        // holdHandler is created in onResume. It must exist before any one-shot button is tapped.
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /** 陀螺仪校正 */
    @OnClick(R.id.con_calibration)
    private void calibration(View v) {
        // Same one-shot pattern as land: one packet now, flags cleared after 1000 ms.
        protocol1.calibration();
        sendControlCmd();
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /** 按下遥控按钮 */
    @OnClick(R.id.con_rockercon)
    private void rockercon(View v) {
        // rcRunnable runs at once and then reposts itself every 50 ms until its callbacks are
        // removed.
        isRoker = !isRoker;
        if (isRoker) {
            // 组装遥控数据
            rcHandler.post(rcRunnable);
            rokerOn();
        } else {
            rcHandler.removeCallbacks(rcRunnable);
            rokerOff();
        }
    }
    public void rokerOn() {
        // Shows the joystick area and stop button. In left-hand mode trim4 is kept hidden here and
        // in rokerOff.
        rl_manual.setVisibility(View.VISIBLE);


        con_stop.setVisibility(View.VISIBLE);
        if(!rightmode) {
            trim4.setVisibility(View.INVISIBLE);
        }
        con_rockercon.setImageResource(R.mipmap.on);
    }

    public void rokerOff() {
        rl_manual.setVisibility(View.INVISIBLE);
        con_stop.setVisibility(View.INVISIBLE);
        if(!rightmode) {
            trim4.setVisibility(View.INVISIBLE);
        }
        con_rockercon.setImageResource(R.mipmap.off);
    }



    public void fun_switchCamera(){
        // 获取当前摄像头
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        // Type 1 becomes 2, and any other value becomes 1. openRTS then returns early if a stream
        // is still receiving.
        if (cameraType == 1) {
            cameraType = 2;
        } else {
            cameraType = 1;
        }

        mApplication.getDeviceSettingInfo().setCameraType(cameraType);
        Dbug.e(tag, "openrts==");
        openRTS();
    }




    /**
     * 返回
     */
    @OnClick(R.id.linearLayout)
    private void back(View v) {


        // While local recording is prepared, takeVideo queues MSG_TAKE_VIDEO and
        // closeRTS("onDestroy") stops the recording and players right away. Message 11 finishes
        // the activity after 1000 ms.
        if(isRecordPrepared  ) {
            takeVideo(takevideo);
            closeRTS("onDestroy");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _handler.obtainMessage(11).sendToTarget();
                }
            }, 1000);


        }else{
            finish();//退出当前界面
        }
    }

    /** 停止 */
    @OnClick(R.id.con_rl_stop)
    private void stop(View v) {
        // Same one-shot pattern: the stop flag is sent once and cleared after 1000 ms.
        protocol1.stop();
        sendControlCmd();
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /** 一键起飞 */
    @OnClick(R.id.con_takeoff)
    private void takeoff(View v) {
        // Sent once, then the takeoff button is swapped for land. holdRunnable clears the flag
        // after 1000 ms.
        protocol1.setOneKeyFly(true);
        sendControlCmd();
        con_takeoff.setVisibility(View.GONE);
        con_land.setVisibility(View.VISIBLE);
        holdHandler.postDelayed(holdRunnable, 1000);
    }

    /**
     * 清除一次性指令的标志位
     */
    Runnable holdRunnable = new Runnable() {
        @Override
        public void run() {
            // Both one-shot flag groups are cleared together, whichever command set them.
            protocol1.clearFlag1();
            protocol1.clearFlag2();
        }
    };

    /**
     * 摇杆实时发送指令
     */
    Runnable rcRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(tag,
                    "一直发送的指令" + HDManualCtrlActivity.toHex(protocol1.packaging()));

            /** 发送控制命令 */
            SettingCmd settingCmd = new SettingCmd();
            settingCmd.setTopic("FLIGHT_CONTROL");
            settingCmd.setOperation("PUT");
            String cmd = HDManualCtrlActivity.toHex(protocol1.packaging());
            settingCmd.setParams("DRONE_DATA", cmd);

            // 只在数据变化时发送
            if(!cmd.equals(lastCmd)) {
                UDPClientManager.getClient().tryToPut(settingCmd, new SendResponse() {
                    @Override
                    public void onResponse(Integer object) {

                    }
                });
            }
            lastCmd = cmd;

            // 每过50ms发送一次遥控数据
            rcHandler.postDelayed(rcRunnable, 50);
        }
    };

    /** 发送控制命令 */
    private void sendControlCmd() {
        SettingCmd settingCmd = new SettingCmd();
        settingCmd.setTopic("FLIGHT_CONTROL");
        settingCmd.setOperation("PUT");
        // Unlike rcRunnable, this always sends, even when the packet equals lastCmd, and it does
        // not update lastCmd.
        settingCmd.setParams("DRONE_DATA", HDManualCtrlActivity.toHex(protocol1.packaging()));
        UDPClientManager.getClient().tryToPut(settingCmd, new SendResponse() {
            @Override
            public void onResponse(Integer object) {
                Dbug.i(tag, "发送遥感" + object);
            }
        });
    }

    public static String toHex(byte[] buf) {
        // Two upper-case hex digits per byte, high nibble first; null gives an empty string.
        // Example: {0x0A, -1} gives "0AFF". -1 >> 4 sign-extends to -1, and the & 0x0f mask leaves
        // 15, which is 'F'.
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    // 录像
    @OnClick(R.id.con_video)
    private void takeVideo(View v) {
        if (online) {
            if (mHandler != null) {
                // Removing pending messages first collapses repeated taps into one MSG_TAKE_VIDEO.
                // Offline, the tap does nothing.
                mHandler.removeMessages(MSG_TAKE_VIDEO);
                mHandler.sendEmptyMessage(MSG_TAKE_VIDEO);
            }
        }
    }

    @OnClick(R.id.con_takephoto)
    private void takePhoto(View v) {
        if (online) {
            if (mHandler != null) {
                mHandler.removeMessages(MSG_TAKE_PHOTO);
                mHandler.sendEmptyMessage(MSG_TAKE_PHOTO);
            }
            // The shutter sound starts right away, whether or not the photo later succeeds.
            ShootSoundTask myTask=new ShootSoundTask(HDManualCtrlActivity.this);
            myTask.execute();
        }
    }

    /** 切换速度档位 */
    @OnClick(R.id.con_speed)
    private void speed(View v) {
        // speed cycles 0, 1, 2, then -1 and back to 0. Starting from 0, taps select level 1, then
        // level 2 (which resets speed to -1), then level 0. The button image, joystick view,
        // protocol and speedLevel change together.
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
            speed = -1;
            speedLevel = 2;
        }
    }



    private void initPlayer(String videoPath, boolean isFrontView) {
        Dbug.i(tag, "Init Player.1111 url=" + videoPath + ", isFrontView=" + isFrontView);
        // Needs the second view and a URL. It applies the front or rear rates to the first server,
        // then points mStreamView at the local server URL in realtime mode.
        if (mStreamView == null || TextUtils.isEmpty(videoPath)) {
            Dbug.e(tag, "init player fail");
            return;
        }
        setServerRates(mServer,isFrontView);

        Uri uri = Uri.parse(videoPath);
        // The native player libraries load only once per process, however often the players are
        // started.
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        isIJKPlayerOpen = true;

        mStreamView.setRealtime(true);
        mStreamView.setVideoURI(uri);
        LogUtil("initPlayer mStreamView.setVideoURI");
        mStreamView.start();
    }

    public void setServerRates(SDPServer server , boolean isFrontView){
        // Frame and sample rates come from the shared device settings, using the front or rear
        // pair. A null server is skipped.
        if(server != null) {
            if (isFrontView) {
                server.setFrameRate(mApplication.getDeviceSettingInfo().getFrontRate());
                server.setSampleRate(mApplication.getDeviceSettingInfo().getFrontSampleRate());
            } else {
                server.setFrameRate(mApplication.getDeviceSettingInfo().getRearRate());
                server.setSampleRate(mApplication.getDeviceSettingInfo().getRearSampleRate());
            }
        }
    }


    private void initPlayer2(String videoPath, boolean isFrontView) {
        Dbug.i(tag, "Init Player. url=" + videoPath + ", isFrontView=" + isFrontView);
        // Same as initPlayer, but for the main view mStreamView1 and the second server.
        if (mStreamView1 == null || TextUtils.isEmpty(videoPath)) {
            Dbug.e(tag, "init player fail");
            return;
        }
        setServerRates(mServer2,isFrontView);

        Uri uri = Uri.parse(videoPath);
        IjkMediaPlayer.loadLibrariesOnce(null);
        IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        isIJKPlayerOpen = true;

        mStreamView1.setRealtime(true);
        mStreamView1.setVideoURI(uri);
        LogUtil("initPlayer mStreamView.setVideoURI");
        mStreamView1.start();
    }

    private int getRtsFormat() {
        // Defaults to 1 when there is no device description yet.
        int format = 1;
        DeviceDesc deviceDesc = MainApplication.getApplication().getDeviceDesc();
        if (deviceDesc != null) {
            format = deviceDesc.getVideoType();
        }
        return format;
    }

    private void releasePlayer() {
        // Releases and stops both views. Called in onDestroy after the servers have been stopped.
        if (mStreamView1 != null) {
            mStreamView1.release(true);
            mStreamView1.stopPlayback();
        }
        if (mStreamView != null) {
            mStreamView.release(true);
            mStreamView.stopPlayback();
        }
    }

    private void deinitPlayer() {
        // Playback is stopped, or moved to the background when background play is on. The first
        // server is stopped and cleared so SubThread can create a new one. Profiling ends only if
        // isIJKPlayerOpen is still set.
        if (!mStreamView.isBackgroundPlayEnabled()) {
            mStreamView.stopPlayback();
            Log.d("deinitPlayer", "deinitPlayer" + mStreamView);
            mStreamView.stopBackgroundPlay();
        } else {
            mStreamView.enterBackground();
        }
        if (mServer != null) {
            mServer.stopRunning();
            mServer = null;
        }
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
        Dbug.i(tag, "deinit player");
    }

    private void deinitPlayer2() {
        // Mirror of deinitPlayer for the main view and the second server. Whichever of the two
        // runs first ends profiling and clears the shared flag.
        if (!mStreamView1.isBackgroundPlayEnabled()) {
            mStreamView1.stopPlayback();
            Log.d("deinitPlayer", "deinitPlayer" + mStreamView1);
            mStreamView1.stopBackgroundPlay();
        } else {
            mStreamView1.enterBackground();
        }
        if (mServer2 != null) {
            mServer2.stopRunning();
            mServer2 = null;
        }
        if (isIJKPlayerOpen) {
            IjkMediaPlayer.native_profileEnd();
        }
        isIJKPlayerOpen = false;
        Dbug.i(tag, "deinit player2");
    }

    private void requestFileMsgText() {
        // Asks for the media file list of the current camera. Replies arrive as
        // FORWARD_MEDIA_FILES_LIST or BEHIND_MEDIA_FILES_LIST notifications.
        mCameraType = mApplication.getDeviceSettingInfo().getCameraType();
        Dbug.w(tag, "requestFileMsgText********************************mCameraType=" + mCameraType);
        ClientManager.getClient().tryToRequestMediaFiles(mCameraType, new SendResponse() {
            @Override
            public void onResponse(Integer code) {
                if (code != 1) {
                    Dbug.e(tag, "Send failed");
                }
            }
        });
    }





    /**
     * 监听设备返回
     */
    private final OnNotifyListener onNotifyListener = new OnNotifyListener() {
        // Handles each device notification. The second view's visibility is reapplied first, empty
        // topics and keep-alives are dropped, and errors reset state. The topic switch then either
        // handles the message and returns, or, for the two open-stream topics, breaks out to the
        // stream setup below.
        @Override
        public void onNotify(NotifyInfo data) {
            if(!isVr){
                mStreamView.setVisibility(View.GONE);
            }else {
                mStreamView.setVisibility(View.VISIBLE);
            }

            if (data == null) {
                return;
            }
            String topic = data.getTopic();
            if (TextUtils.isEmpty(topic) || topic.equals("CTP_KEEP_ALIVE")) {
                return;
            }

            // On error, an unknown recordStatus becomes 2, a pending resolution change is
            // abandoned, and error type 17 also closes the stream.
            if (data.getErrorType() != 0) {
                Dbug.e(tag, "NotifyInfo:" + data + ", error:" + Code.getCodeDescription(data.getErrorType()));
                if (recordStatus == 0) {
                    recordStatus = 2;
                }
                if (isAdjustResolution) {
                    isAdjustResolution = false;
                }
                if (data.getErrorType() == 17) {
                    Dbug.i(tag, "close...1");
                    closeRTS();
                }
                return;
            }
            Dbug.e(tag, "topic=" + data);
            //翻转切换指令
            if (flipRequested && "FLIGHT_FLIP".equals(data.getTopic())){
                flipRequested = false;
                // The "fsd" parameter holds the current flip value. Integer.valueOf throws
                // NumberFormatException if it is missing or not numeric.
                revstate =  Integer.valueOf(data.getParams().get("fsd"));
                exchangeRev();
            }
            if (data.getParams() != null) {
                Dbug.e(tag, "value=" + data.getParams().get("fsd"));
            }
            // Port 2224 is used for OPEN_RT_STREAM and 2225 for OPEN_PULL_RT_STREAM. 2224 counts
            // as the front camera below.
            int port = 2224;
            switch (topic) {
                // Photo and video requests from the device take the same paths as the on-screen
                // buttons.
                case "PULL_APP_PHOTO":
                    takePhoto(takephoto);
                    return;
                case "PULL_APP_VIDEO":
                    takeVideo(takevideo);
                    return;
                case "OPEN_PULL_RT_STREAM":
                    port = 2225;
                    break;
                case "OPEN_RT_STREAM":
                    break;
                case "CLOSE_PULL_RT_STREAM":
                case "CLOSE_RT_STREAM":
                    // A successful close reopens the stream only while a resolution change is
                    // pending.
                    if (data.getParams() != null) {
                        boolean closeResult = "1".equals(data.getParams().get("status"));
                        Dbug.w(tag, "close rt stream result : " + closeResult + ", isRTPlaying : " + isPlaying());
                        if (closeResult && isAdjustResolution) {
                            isAdjustResolution = false;
                            Dbug.e(tag, "openrts====");
                            openRTS();
                        }
                    }
                    return;
                // status "1" means recording and anything else means stopped. path is only logged.
                case "VIDEO_CTRL":
                    if (data.getParams() != null) {
                        String state = data.getParams().get("status");
                        if (!TextUtils.isEmpty(state)) {
                            boolean start = "1".equals(state);
                            if (start) {
                                recordStatus = 1;
                            } else {
                                recordStatus = 2;
                            }
                            String dir = data.getParams().get("path");
                            Dbug.w(tag, "state=" + state + ", dir=" + dir);
                        }
                    }
                    return;
                case "VIDEO_FINISH":
                    if (data.getParams() != null) {
                        String videoState = data.getParams().get("status");
                        boolean recording = "1".equals(videoState);
                        if (recording) {
                            recordStatus = 1;
                        } else {
                            recordStatus = 2;
                        }
                        String desc = data.getParams().get("desc");
                        if (!TextUtils.isEmpty(desc)) {
                            desc = desc.replaceAll("\\\\", "");
                            Dbug.w(tag, "-VIDEO_FINISH- desc = " + desc);
                        }
                    }
                    return;
                case "PHOTO_CTRL":
                    if (data.getParams() != null) {
                        String photoDesc = data.getParams().get("desc");

                        if (!TextUtils.isEmpty(photoDesc)) {
                            photoDesc = photoDesc.replaceAll("\\\\", "");
                            Dbug.w(tag, "-PHOTO_CTRL- photoDesc = " + photoDesc);
                        }
                    }
                    return;
                // Type "0" is ignored. For other types, a file whose path maps to the current
                // camera type is turned into an HTTP URL on port 8080 and logged.
                case "FORWARD_MEDIA_FILES_LIST":
                case "BEHIND_MEDIA_FILES_LIST":
                    if (data.getParams() == null) {
                        Dbug.e(tag, "Param is null");
                        return;
                    }
                    String type = data.getParams().get("type");
                    if (!"0".equals(type)) {
                        String path = data.getParams().get("path");
                        if (!TextUtils.isEmpty(path)) {
                            int cameraType = AppUtils.getCameraType(path);
                            if (cameraType == mApplication.getDeviceSettingInfo().getCameraType()) {
                                String ip = ClientManager.getClient().getAddress();
                                String url = AppUtils.formatUrl(ip, 8080, path);
                                Dbug.w(tag, "url=" + url);
                            }
                        }
                    }
                    return;
                // THUMBNAILS falls through into the VIDEO_CYC_SAVEFILE handling below.
                case "THUMBNAILS":
                    Dbug.e(tag, "topic->VIDEO_CONTENT_THUMBNAILS->create");
                case "VIDEO_CYC_SAVEFILE":
                    if (data.getParams() != null) {
                        boolean success = "1".equals(data.getParams().get("status"));
                        Dbug.w(tag,"cyc save video : "  + success);

                    }
                    return;
                default:
                    Dbug.e(tag, "topic=" + data);
                    return;
            }

            // 打开实时流
            Dbug.i(tag, "Open result:" + data);
            // Stream setup runs only when the notification has parameters. It shows the loading
            // bar, reads size and format, makes sure a stream exists, sets its rates and starts
            // both players.
            if (data.getParams() != null) {
                if (mLoadingView != null) {
                    mLoadingView.setVisibility(View.VISIBLE);
                }
                int w = 0, h = 0, format = -1;
                boolean isFrontCamera = port == 2224;
                String width = data.getParams().get("w");
                String height = data.getParams().get("h");
                String videoFormat = data.getParams().get("format");
                // Only all-digit values are used: "1280" sets w and videoWidth, while an empty or
                // non-numeric value leaves the defaults.
                if (!TextUtils.isEmpty(width) && TextUtils.isDigitsOnly(width)) {
                    w = Integer.valueOf(width);
                    videoWidth = w;
                }
                if (!TextUtils.isEmpty(height) && TextUtils.isDigitsOnly(height)) {
                    h = Integer.valueOf(height);
                    videoHeight = h;
                }
                if (!TextUtils.isEmpty(videoFormat) && TextUtils.isDigitsOnly(videoFormat)) {
                    format = Integer.valueOf(videoFormat);
                }
                int mode = mApplication.getDeviceDesc().getNetMode();
                // A socket stream is created on the notified port when the net mode is 1 or no
                // stream object exists yet. In mode 0, openRTS has already created it on port
                // 2229.
                if (mode == 1 || mRealtimeStream == null) {
                    boolean result = createStream(1, port);
                    if (!result) {
                        LogUtil("OPEN_FRONT_RTS +createStream"+result);
                    }
                }

                // Format 0 also passes the notified resolution to the stream.
                if (format == 0) {
                    mRealtimeStream.setResolution(w, h);
                }
                if (isFrontCamera) {
                    Dbug.i(tag,"前视");
                    mRealtimeStream.setFrameRate(mApplication.getDeviceSettingInfo().getFrontRate());
                    mRealtimeStream.setSampleRate(mApplication.getDeviceSettingInfo().getFrontSampleRate());
                } else {
                    Dbug.i(tag,"后视");
                    mRealtimeStream.setFrameRate(mApplication.getDeviceSettingInfo().getRearRate());
                    mRealtimeStream.setSampleRate(mApplication.getDeviceSettingInfo().getRearSampleRate());
                }
                Dbug.i(tag,"isFront" + isFrontCamera);

                // Both players start on their loopback URLs. checkCameraType then syncs
                // mCameraType with the shared setting.
                initPlayer(RTS_URL, isFrontCamera);
                initPlayer2(SDP_URL2, isFrontCamera);
                checkCameraType();

            }
        }
    };
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles projection, emergency-video, gesture and countdown broadcasts. A null
            // context or empty action is ignored.
            String action = intent.getAction();
            if (context == null || TextUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "com.jieli.dv.running2_projection_status":
                    boolean projection = intent.getBooleanExtra("projection_status", false);
                    // The projection status is copied so that preview and MSG_PROJECTION_CONTROL
                    // can read it.
                    if (projection != isProjection) {
                        isProjection = projection;
                    }
                    break;

                case "com.jieli.dv.running2_emergency_video_state":
                    final int videoState = intent.getIntExtra("video_state", -1);
                    int errorCode = intent.getIntExtra("error_code", -1);
                    // Any error code other than -1 reopens the stream after 300 ms, and the video
                    // state is not examined.
                    if (errorCode != -1) { //错误状态
                        if (mHandler != null) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Dbug.i(tag, "opecv2...");
                                    openRTS();

                                }
                            }, 300);
                        }
                        break;
                    }
                    // Video state 1 closes a playing stream, and state 3 reopens it after 300 ms.
                    // Other states are ignored.
                    switch (videoState) {
                        case 1:
                            if (isPlaying()) {
                                Dbug.i(tag, "close...");
                                closeRTS();
                            }
                            break;
                        case 3:
                            if (mHandler != null) {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Dbug.i(tag, "opecv1...");
                                        openRTS();
                                    }
                                }, 300);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                // End of the photo countdown: detection is enabled again and a photo is taken.
                case "time_finish":
                    detectReady = true;
                    takePhoto(takephoto);
                    break;
                case "gesture_take":
                    LogUtil("isFastDoubleClick111");
                    // Gesture repeats are skipped when AppUtils.isFastDoubleClick(1500) reports
                    // one. Otherwise a 3050 ms countdown ticking every 1000 ms runs on con_time,
                    // detectReady stays false until time_finish, and the capture rectangle is
                    // reset.
                    if(!AppUtils.isFastDoubleClick(1500)) {
                        LogUtil("isFastDoubleClick222");
                        Log.d("gesture_takevideo333", "gesture_takevideo" + con_time);
                        MyCountTimer myCountTimer = new MyCountTimer(
                                HDManualCtrlActivity.this,
                                3050,
                                1000,
                                con_time,
                                "",
                                true
                        );
                        LogUtil("isFastDoubleClick444");
                        myCountTimer.start();
                        LogUtil("isFastDoubleClick555");
                        detectReady = false;
                        mVideoCapture.resetRect();
                    }
                    break;
                case "gesture_takevideo":
                    Log.d("gesture_takevideo", "gesture_takevideo" + con_time);
                    // Same countdown for video. The last argument is false here, where the photo
                    // countdown passes true. detectReady comes back with time_finish_video.
                    if(!AppUtils.isFastDoubleClick(1500)){
                        MyCountTimer myCountTimer = new MyCountTimer(
                                HDManualCtrlActivity.this,
                                3050,
                                1000,
                                con_time,
                                "",
                                false
                        );
                        myCountTimer.start();
                        detectReady = false;
                        mVideoCapture.resetRect();
                    }
                    break;
                case "time_finish_video":

                    // End of the video countdown: detection is enabled again and recording is
                    // toggled.
                    detectReady = true;
                    takeVideo(takevideo);
                    break;
                case "com.jieli.dv.running2_format_sdcard":
                default:
                    break;
            }
        }
    };


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Dbug.i(tag, "onconfiguration");
    }

    public void setVideoShowRect(boolean isFill) {
        Rect rect = new Rect();
        rect.left = 0;
        rect.right = getWindowManager().getDefaultDisplay().getWidth();
        rect.top = 0;
        rect.bottom = getWindowManager().getDefaultDisplay().getHeight();
    }

    public static String getSettingPath(int cameraType) {
        // Example: camera type 1 gives "/XAUFO1/".
        return REC_PATH + cameraType + "/";
    }

    /**
     * 获取系统日期
     *
     * @return yyyyMMdd_HHmmss
     */
    public String getCurSysDate() {
        // The pattern is formatted with the default locale.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        return sDateFormat.format(new Date());
    }

    /**
     * 录像写入线程
     */
    private Runnable runnable_save_video = new Runnable() {
        @Override
        public void run() {
            // The loop runs until onDestroy clears saveLoopRunning, so the single executor thread
            // stays busy with this one loop. Later saveVideo calls queue behind it and do not
            // start while it runs.
            while(saveLoopRunning){
                // While recording, frames are written in batches of 30, and only once more than 30
                // are queued, so up to 30 frames wait between batches.
                if (isRecordPrepared) {
                    if (!mBufList.isEmpty() && mBufList.size() > 30) {
                        for (int i = 0; i < 30; i++) {
                            if (mRecordVideo != null && !mRecordVideo.write(type_video, mBufList.poll())) {
                                Dbug.e(tag, "Write video failed");
                            }
                        }
                    }
                } else {
                    // While not recording, everything queued is written out, or dropped if there
                    // is no recorder. Then message 24 asks the main thread to close the recorder.
                    // This message repeats on every pass while recording is off.
                    while (!mBufList.isEmpty()) {
                        if (mRecordVideo!= null) {
                            if (!mRecordVideo.write(type_video, mBufList.poll())) {
                                Dbug.e(tag, "Write video failed");
                            }
                        } else {
                            mBufList.clear();
                        }
                        // With exactly two frames left, the loop waits 250 ms before writing them.
                        if (mBufList.size() == 2) {
                            SystemClock.sleep(250);
                        }
                    }
                    mHandler.sendEmptyMessage(24);
                }
                // A backlog of 50 or more skips the 480 ms sleep, so the next pass starts at once.
                if (!mBufList.isEmpty() && mBufList.size() >= 50) {
                    continue;
                }
                try {
                    SystemClock.sleep(480);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };


    /** 添加初始化 */
    private void initComm() {
        // Creates the UDP client for FLIGHT_CONTROL and FLIGHT_FLIP packets and turns off the time
        // watermark. It then posts message 10 so the main thread switches to preview.
        UDPClientManager.getClient().create("192.168.80.1", 2228);
        ClientManager.getClient().tryToSetTimeWatermark(false, new SendResponse() {
            @Override
            public void onResponse(Integer code) {

            }
        });
        _handler.obtainMessage(10).sendToTarget();
    }

    /** rts视频根据流本地打开 */
    private void openRTS() {
        // Returns early if a stream is receiving. In net mode 0 the socket stream is created on
        // port 2229 before the device is asked to open. The request carries the camera type, the
        // format, the resolution for the current level and the camera's frame rate.
        if (isPlaying()) {
            Dbug.e(tag, "rts is playing, please stop it first.");
            return;
        }
        int mode = mApplication.getDeviceDesc().getNetMode();
        Dbug.w(tag, "mode" + "=" + mode);
        if (mode == 0) {
            Dbug.w(tag, "openvrts" + "=create");
            createStream(mode, 2229);
        }
        int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
        Dbug.i(tag, "open rts..........." + cameraType);
        int level = AppUtils.getStreamResolutionLevel();
        int[] resolution = AppUtils.getRtsResolution(level);
        int rtsFormat = getRtsFormat();
        if(!isVr){
            mStreamView.setVisibility(View.GONE);
        }else {
            mStreamView.setVisibility(View.VISIBLE);
        }
        Dbug.i("connect_process", "openRTS: " + cameraType + " " + rtsFormat + " " + resolution[0] + " " + getVideoRate(cameraType));
        ClientManager.getClient().tryToOpenRTStream(cameraType, rtsFormat, resolution[0], resolution[1],
                getVideoRate(cameraType), new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        // Each failed request posts message 12, which calls openRTS and then
                        // fun_switchCamera. The counter is incremented first, so failures 1 to 49
                        // retry and the 50th stops. A success resets the counter.
                        if (code != 1) {
                            rtsRetryCount++;
                            if (rtsRetryCount < 50) {
                                _handler.obtainMessage(12).sendToTarget();
                            }
                        } else {
                            rtsRetryCount = 0;
                        }
                    }
                });

        if(!isVr){
            mStreamView.setVisibility(View.GONE);
        }else {
            mStreamView.setVisibility(View.VISIBLE);
        }

        Log.d("switchCamera","switchCamera openRTS() ---222");
    }

    /**
     * 创建视频流对象
     *
     * @param mode Net mode,0:sdk;1:socket
     * @param port 端口
     * @return True if success
     */
    private boolean createStream(int mode, int port) {
        Dbug.i(tag, "switchCamera" + "==========" + "createStream mode=" + mode);
        // Modes other than 0 and 1 return the earlier streamCreated unchanged. The stream object
        // is made once and kept until onStop releases it.
        if (mode != 0 && mode != 1) {
            Dbug.e(tag, "Create stream failed!!!");
            return streamCreated;
        }
        if (mRealtimeStream == null) {
            mRealtimeStream = new RealtimeStream(mode);
            mRealtimeStream.useDeviceTimestamp(true);
            mRealtimeStream.setSoTimeout(5 * 1000);
            mRealtimeStream.registerStreamListener(realtimePlayerListener);
        }
        Dbug.i(tag, "Net mode=" + mode + ", is receiving " + mRealtimeStream.isReceiving());
        // The device address is the DHCP server of the current Wi-Fi network. A null or empty
        // address returns false without creating anything.
        String ip =getGatewayIp(this);
        if (ip != null && !ip.isEmpty()){
            // Mode 0 creates with port and address, and mode 1 with port only. If the stream is
            // already receiving, no create runs and the earlier result stands. Success ends with
            // configure, using both RTP port pairs.
            if (mode == 0) {
                // While already receiving, no new socket is created and streamCreated keeps its
                // earlier value.
                if (!mRealtimeStream.isReceiving()) {
                    streamCreated = mRealtimeStream.create(port,ip);
                }
                LogUtil("mRealtimeStream.create"+streamCreated);
                if (!streamCreated) {
                    Dbug.i(tag, "switchCamera" + "==========" + "mRealtimeStream.create=" );
                    return streamCreated;
                }
            } else {
                if (!mRealtimeStream.isReceiving()) {
                    streamCreated = mRealtimeStream.create(port);
                    LogUtil("mRealtimeStream.create"+streamCreated);
                    if (!streamCreated) {
                        return streamCreated;
                    }
                }
            }
            mRealtimeStream.configure(videoPorts, audioPorts);
            return streamCreated;
        }
        return false;

    }

    /** 切换视角关闭rts */
    private void closeRTS(String reason) {
        // Three teardown orders keyed by reason. "onDestroy" and "onStop" stop recording first and
        // deinitialise both views whenever they exist, while "switch_camera" deinitialises only
        // views that are playing and stops recording afterwards. Only "onStop" sends the close
        // request without checking isPlaying. Any other reason does nothing.
        if (reason.equals("onDestroy")){
            stopLocalRecording();
            if(mStreamView1 != null) {
                deinitPlayer2();
                Dbug.i(tag, "close rts.......deinitPlayer2.........");
            }
            if (mStreamView != null) {
                Dbug.i(tag, "close rts.......deinitPlayer........." + mStreamView);
                deinitPlayer();
                Dbug.i(tag, "close rts.......deinitPlayer........." + mStreamView.isPlaying());
            } else {
                Dbug.w(tag, "It is not playing");
            }
            // isPlaying is checked after the players are deinitialised; it depends on the stream
            // object, which is closed only below.
            if (isPlaying()) {
                int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e(tag, "Send failed!!!");
                        }
                    }
                });
            } else {
                Dbug.w(tag, "It is not receiving");
            }
            if (mRealtimeStream != null) {
                mRealtimeStream.close();
            }
            if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }else if (reason.equals(Operator)){
            Dbug.i(tag, "close rts................");
            if(mStreamView1.isPlaying()) {
                deinitPlayer2();
            }
            if (mStreamView.isPlaying()) {
                deinitPlayer();
            } else {
                Dbug.w(tag, "It is not playing");
            }
            if (isPlaying()) {
                int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
                ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                    @Override
                    public void onResponse(Integer code) {
                        if (code != 1) {
                            Dbug.e(tag, "Send failed!!!");
                        }
                    }
                });
            } else {
                Dbug.w(tag, "It is not receiving");
            }

            stopLocalRecording();

            if (mRealtimeStream != null) {
                mRealtimeStream.close();
            }

            if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }

        } else if (reason.equals("onStop")) {

            stopLocalRecording();
            if(mStreamView1 != null) {
                deinitPlayer2();
                Dbug.i(tag, "close rts.......deinitPlayer2.........");
            }
            if (mStreamView != null) {
                Dbug.i(tag, "close rts.......deinitPlayer........." + mStreamView);
                deinitPlayer();
                Dbug.i(tag, "close rts.......deinitPlayer........." + mStreamView.isPlaying());
            } else {
                Dbug.w(tag, "It is not playing");
            }
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        Dbug.e(tag, "Send failed!!!");
                    }
                }
            });

            if (mRealtimeStream != null) {
                mRealtimeStream.close();
            }

            if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                mLoadingView.setVisibility(View.GONE);
            }
        }
    }

    /** 切换视角关闭rts */
    private void closeRTS() {
        // Leaves the players and servers alone. It asks the device to close if a stream is
        // receiving, stops local recording, closes the stream socket and hides the loading bar.
        if (isPlaying()) {
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            ClientManager.getClient().tryToCloseRTStream(cameraType, new SendResponse() {
                @Override
                public void onResponse(Integer code) {
                    if (code != 1) {
                        Dbug.e(tag, "Send failed!!!");
                    }
                }
            });
        } else {
            Dbug.w(tag, "It is not receiving");
        }

        stopLocalRecording();

        if (mRealtimeStream != null) {
            mRealtimeStream.close();
        }

        if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /** 获取当前WiFi网关（设备）的IP地址 */
    public String getGatewayIp(Context context) {
        String strIp="";
        try {
            // Goes through the static mContext. It returns null when that is null, and an empty
            // string if an exception is caught before an address is set.
            if (mContext == null) {
                strIp = null;
            } else {
                WifiManager wifi_service = (WifiManager) mContext.getSystemService(WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifi_service.getDhcpInfo();
                int serverAddress = dhcpInfo.serverAddress;
                strIp = intToIp(serverAddress);


                Log.d("ip=", "ip=" + strIp);
            }
        } catch (Exception ext) {
            ext.printStackTrace();
        }
        return strIp;
    }

    /**
     * 将获取的int转为IP地址
     */
    private String intToIp(int i) {

        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    public void saveVideo(){
        // Called from onPrepared each time a recording becomes ready.
        mExecutorService.execute(runnable_save_video);
    }

    private int getVideoRate(int cameraType) {
        // Camera 2 uses the rear rate and any other type the front rate. The value stays 30 when
        // there are no device settings.
        int videoRate = 30;
        DeviceSettingInfo deviceSettingInfo = MainApplication.getApplication().getDeviceSettingInfo();
        if (deviceSettingInfo != null) {
            if (cameraType == 2) {
                videoRate = deviceSettingInfo.getRearRate();
            } else {
                videoRate = deviceSettingInfo.getFrontRate();
            }
        }
        return videoRate;
    }

    private void stopLocalRecording() {
        // isRecordPrepared is cleared first so onVideo stops queueing frames and the writer drains
        // the queue. The recorder is closed here at once, so the later message 24 finds it null.
        isRecordPrepared = false;
        if (mRecordVideo != null) {
            mRecordVideo.close();
            mRecordVideo = null;
        }
        hideVideoUI();
    }

    /** 录屏刷新标志 */
    private Runnable recFlagRunnable = new Runnable() {
        @Override
        public void run() {

            // Blinks the record flag by toggling its background every 300 ms. hideVideoUI removes
            // the callback.
            if (isFlagShow) {
                record_flag.setBackgroundResource(0);
            } else {
                record_flag.setBackgroundResource(R.mipmap.time_stamp);
            }
            isFlagShow = !isFlagShow;

            hRecFlag.postDelayed(recFlagRunnable, 300);
        }
    };

    /**
     * 开始本地录像
     */

    private void startLocalRecording() {
        // Does nothing while a recorder exists. onPrepared starts queueing, the writer loop and
        // the timer; onStop clears the flag and scans the output file into the media store;
        // onError drops the recorder and hides the timer.
        if (mRecordVideo == null) {
            mRecordVideo = new VideoRecord();
            mRecordVideo.setHResolution(videoWidth, videoHeight);
            mRecordVideo.prepare(new OnRecordStateListener() {
                @Override
                public void onPrepared() {
                    isRecordPrepared = true;

                    saveVideo();
                    showVideoUI();
                }
                @Override
                public void onStop(String outputPath) {
                    isRecordPrepared = false;
                    sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                            Uri.fromFile(new File(outputPath))));
                    AppUtils.notifyUpdate(HDManualCtrlActivity.this, new File(outputPath), "video/*");
                }
                @Override
                public void onError(String message) {
                    Dbug.e(tag, "Record error:" + message);
                    mRecordVideo = null;
                    isRecordPrepared  = false;
                    hideVideoUI();
                }
            });
        }
    }



    /**
     * Stream callbacks, registered in createStream and unregistered in onStop.
     */
    private OnRealTimeListener realtimePlayerListener = new OnRealTimeListener() {
        @Override
        public void onVideo(int stable, int seq, byte[] data, long crc, long timestamp) {
            /** 实时录屏*/
            if (mRecordVideo != null && isRecordPrepared) {
                // Frames are queued only while a recorder exists and is prepared. The stream type
                // of the latest frame is kept for the writer.
                type_video = stable;
                mBufList.add(data);
            }
            /** 截图*/
            if (mVideoCapture != null) {
                // Every frame goes to the capture for the gesture check. isCapturePrepared is set by
                // MSG_TAKE_PHOTO, so frames ask for a photo until its listener clears the flag.
                mVideoCapture.capture(data, isCapturePrepared);
            }
            // A UI update is posted for every frame with the capture's current rectangle.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mRectView.setValue(mVideoCapture.getPaf());
                }
            });
            if (mDetectionHand){
                h264ToYUV(data);
            }
        }

        /** 将H264的数据转换块成YUV图像，首帧需等待I帧*/
        private void h264ToYUV(byte[] data) {
            // Frames are decoded only while detection is on, and the first frame after a restart
            // must have type 0xA1A1. out_yuv420Size is reset to the full buffer before each
            // decode.
            int frameType = AppUtils.checkFrameType(data);
            if (!bFirstFrame_video || frameType == 0xA1A1) {
                bFirstFrame_video = false;
                out_yuv420Size[0] = MAX_FRAMEBUF;
                synchronized (HDManualCtrlActivity.class) {
                    WF_VCodec.WFVC_Decode(m_handleVideoCodec[0], data, data.length, out_yuv420, out_yuv420Size, null, null, null, null, out_width, out_height);
                    // The conversion uses 1280x720 regardless of out_width and out_height, matching
                    // the size passed to gestureDetect.
                    yuv420_nv21(out_yuv420,1280,720);
                }
                mRefreshData = true;
            }
        }

        /** YUV420转NV21*/
        private void yuv420_nv21(byte[]byt_yuv420,int width,int height ){
            // Turns I420 (Y, then U, then V) into NV21 (Y, then interleaved V and U) in place.
            // Both chroma planes are copied out first, because the interleaved writes overwrite
            // them. For 1280x720, w_h is 921600 and each plane is 230400 bytes; chroma byte i goes
            // to 921600+2i (V) and 921600+2i+1 (U).
            byte[] pU;
            byte[] pV;

            int w_h =  width*height;

            pU = new byte[w_h/4];
            pV = new byte[w_h/4];

            System.arraycopy(byt_yuv420, w_h, pU, 0, (w_h)/4);
            System.arraycopy(byt_yuv420, w_h + (w_h/4), pV, 0, (w_h)/4);


            for(int i = 0 ; i < w_h/4; i++){

                byt_yuv420[i*2+w_h] = pV[i];
                byt_yuv420[i*2+w_h+1] = pU[i];
            }
        }
        @Override
        public void onAudio(int type, int seq, byte[] data, long crc, long timestamp) {

            // Audio is written straight from the callback, not through mBufList, and only while
            // recording is prepared.
            if (mRecordVideo != null && isRecordPrepared) {
                if (!mRecordVideo.write(type, data)) {
                    Dbug.e(tag, "Write audio failed");
                }
            }
        }

        @Override
        public void onStateChanged(int state) {
            Dbug.e(tag, "onStateChanged:state="+state);
            // State 5 stops local recording and hands the session to status: 'connect' after a
            // camera switch, 'disconnect' otherwise.
            if (state == 5) {
                stopLocalRecording();
            }
            if (state == 5) {
                if(str_Operator.equals(Operator)){
                    status("connect","realtimePlayerListener");
                }else{
                    status("disconnect","realtimePlayerListener");
                }

            }
        }

        @Override
        public void onError(int code, String msg) {
            // Any stream error closes the stream, stops local recording and hides the loading bar.
            closeRTS();
            closeRTS();
        }
    };


    /** 视频显示 */
    private IMediaController iMediaController = new IMediaController() {
        // Only setEnabled does any work. When the player enables its controller, the loading bar
        // is hidden and, 100 ms later, the VR or single-view layout is applied again. isShowing
        // always reports true.
        @Override
        public void hide() {
        }
        @Override
        public boolean isShowing() {
            return true;
        }
        @Override
        public void setAnchorView(View view) {
        }
        @Override
        public void setEnabled(boolean enabled) {
            Dbug.i(tag, "setEnabled : " + enabled);
            if (enabled) {
                if (mLoadingView != null && mLoadingView.getVisibility() != View.GONE) {
                    mLoadingView.setVisibility(View.GONE);
                }
                if (mHandler != null) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isVr) {
                                mStreamView.setVisibility(View.GONE);
                                mStreamView.getRenderView().getView().setVisibility(View.GONE);
                                mStreamView1.setAspectRatio(3);
                            } else {
                                mStreamView.setVisibility(View.VISIBLE);
                                mStreamView.getRenderView().getView().setVisibility(View.VISIBLE);
                                mStreamView1.setAspectRatio(0);
                            }
                            mStreamView.setAspectRatio(0);
                            mStreamView1.requesLayout();
                            mStreamView1.invalidate();
                            mStreamView.requesLayout();
                            mStreamView.invalidate();
                        }
                    }, 100);

                }
            }
        }

        @Override
        public void setMediaPlayer(MediaController.MediaPlayerControl player) {
        }
        @Override
        public void show(int timeout) {
        }
        @Override
        public void show() {
        }
        @Override
        public void showOnce(View view) {
        }
    };

    /** 隐藏录像 */
    private void hideVideoUI() {
        // Removes the callbacks from the current handlers and resets the counter, so the next
        // recording starts from zero.
        rl_rec_time.setVisibility(View.INVISIBLE);
        hRecTime.removeCallbacks(recTimeRunnable);
        hRecFlag.removeCallbacks(recFlagRunnable);
        secondCount = 0;
    }

    /** 显示录像计时 */
    private void showVideoUI() {
        // Both runnables run at once and then reschedule themselves until hideVideoUI removes
        // them.
        rl_rec_time.setVisibility(View.VISIBLE);
        hRecTime.post(recTimeRunnable);
        hRecFlag.post(recFlagRunnable);
    }

    /** 录像时间计时*/
    private Runnable recTimeRunnable = new Runnable() {
        @Override
        public void run() {
            // secondCount is read and then incremented, so the first display shows 0 and each
            // later tick is 1000 ms apart.
            String recTime = Common.intToTime(secondCount++);
            tvRecTime.setText(recTime);
            hRecTime.postDelayed(recTimeRunnable, 1000);
        }
    };

    private void syncDeviceStatus() {
    }

    /** 切换摄像头并重新打开rts */
    private Runnable switchCameraRunnable = new Runnable() {
        @Override
        public void run() {
            // Same flip as fun_switchCamera: type 1 becomes 2 and any other becomes 1, then the
            // stream opens.
            int cameraType = mApplication.getDeviceSettingInfo().getCameraType();
            System.out.print("cameraType=0=" + cameraType);
            if (cameraType == 1) {
                cameraType = 2;
            } else {
                cameraType = 1;
            }
            mApplication.getDeviceSettingInfo().setCameraType(cameraType);
            Dbug.e(tag, "openrts==");
            openRTS();
        }
    };

    private boolean isPad(){
        // Stores the display size in the static screenWidth and screenHeight, then computes the
        // diagonal in inches from pixels and dpi; 6 inches or more counts as a tablet. Example:
        // 1080x1920 at 400 dpi is 2.7 by 4.8 inches, a diagonal of about 5.5 inches, so the result
        // is false.
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        /** 屏幕宽高*/
        screenWidth=display.getWidth();
        screenHeight=display.getHeight();

        // 屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        Log.i(tag, "手机屏幕1"+screenWidth+"-"+screenHeight);
        if (screenInches >= 6.0) {

            return true;
        }
        if (screenInches < 6.0) {

            return false;
        }

        return false;
    }

    /**
     * 处理网络状态：connect 时重新连接，disconnect 时断开
     * @param _status
     */
    public void status( String _status){


        // 'connect' posts MSG_NET_RECONNECT unless i_wifi_code is 0 or 2, then resets the code to
        // -1. 'disconnect' sets the code to 5 and runs net_lost. An empty status is ignored.
        Message message = new Message();
        if(!_status.isEmpty()) {
            if (_status.equals("connect")) {

                /** 连接状态或断开状态*/
                if (i_wifi_code == 0 || i_wifi_code == 2) {
                } else {
                    /** 再次注册，图传*/

                    message.what=MSG_NET_RECONNECT;
                    _handler.sendMessage(message);
                    i_wifi_code = -1;
                }
            } else if (_status.equals("disconnect")) {

                i_wifi_code=5;
                net_lost();

            }
        }
    }




    public void net_lost(){
        // Drops the session without destroying the players. It closes a playing stream, stops the
        // packet and one-shot runnables, unregisters device notifications and clears pending
        // mHandler work. A reconnect registers the notify listener again through init.
        if (isPlaying()) {
            closeRTS();
        }
        if (rcHandler != null) {
            rcHandler.removeCallbacks(rcRunnable);
        }
        if (holdHandler != null) {
            holdHandler.removeCallbacks(holdRunnable);
        }

        ClientManager.getClient().unregisterNotifyListener(onNotifyListener);

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }


        if (mServer != null) {
        }

        if (mServer2 != null) {
        }

    }

    /*** 根据当前WiFi重新连接*/
    public void wifi_scan(){
        // Quotes are stripped from the SSID, so "\"X\"" becomes X. A matching name marks the
        // screen online and starts the connection.
        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiMgr.getConnectionInfo();
        if(info != null) {
            currentSsid = info.getSSID().replace("\"", "");//wifi名字
            if (is_rx(currentSsid)) {//判断wifi名字
                online = true;


                if (ishd(currentSsid)) {
                    connectDevice(null);
                } else {
                initSocket();//重新打开server

                }
            }
        }


    }
    private  static boolean is_rx(String _ssid){
        // Both SSID checks match the same set of substrings, so any match goes through
        // connectDevice.
        return _ssid.contains("H1W") ||
                _ssid.contains("WIFI_FLOW") ||
                _ssid.contains("Granflow") ||
                _ssid.contains("H1W");
    }

    private boolean ishd(String _ssid ){
        return (_ssid != null && _ssid.contains("WIFI_FLOW")) ||
                (_ssid != null && _ssid.contains("Granflow")) ||
                (_ssid != null && _ssid.contains("H1W"));
    }


    public void initSocket() {
        // The service is asked to open its socket only when the command hub reports it inactive.
        boolean isSocketServiceActive = CommandHub.getInstance().isActive();
        if (!isSocketServiceActive) {
            sendCommandToService(SERVICE_CMD_INIT_SOCKET);
        }
    }

    class ScanWifiThread extends Thread {
        @Override
        public void run() {
            // Loops until interrupted, storing the current connection info and starting a scan
            // every second.
            while (true) {
                // 获取当前wifi信息
                currentWifiInfo = wifiMgr.getConnectionInfo();
                wifiMgr.startScan();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }




    /**
     * 发送控制消息至服务进程
     */
    public void sendCommandToService(int cmd) {
        // This form starts com.allarix.service.CommunicationService. The two-argument form starts the
        // hdservice class instead.
        Intent service = new Intent(getApplicationContext(), CommunicationService.class);
        service.putExtra(KEY_SERVICE_CMD, cmd);
        getApplicationContext().startService(service);
    }
    public void sendCommandToService(int cmd , String ip) {
        // The IP extra is added only when it is not empty.
        Intent service = new Intent(getApplicationContext(), com.allarix.service.hdservice.CommunicationService.class);
        service.putExtra(KEY_SERVICE_CMD, cmd);
        if(!TextUtils.isEmpty(ip)){
            service.putExtra("connect_ip",ip);
        }
        getApplicationContext().startService(service);
    }

    @Override
    public void status(String _status, String fun_name) {
        // The NetInterface form, which ignores the caller name.
        status(_status);

    }

    public void LogUtil(String _log){
        Log.d("####log###", "####log###" + _log);

    }


    /** 网络状态广播接收器 */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        private String getConnectionType(int type) {
            String connType = "";
            if (type == ConnectivityManager.TYPE_MOBILE) {
                connType = "3G网络数据";
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                connType = "WIFI网络";
            }
            return connType;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Wi-Fi enable and disable states are only logged. For connectivity changes, a
            // connected and available Wi-Fi or mobile network reports 'connect'. Any other network
            // state reports 'disconnect' and posts message 9, which shows the Wi-Fi dialog if the
            // device client is not connected.
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Log.e("TAG", "wifiState:" + wifiState);
                switch (wifiState){
                    case WifiManager.WIFI_STATE_DISABLED:

                        break;
                    case WifiManager.WIFI_STATE_ENABLED:

                        break;
                }
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if(info != null) {
                    if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                        if (info.getType() == ConnectivityManager.TYPE_WIFI
                                || info.getType() == ConnectivityManager.TYPE_MOBILE) {
                            status("connect","mBroadcastReceiver");
                        }
                    } else {
                        status("disconnect","mBroadcastReceiver");

                        _handler.obtainMessage(9).sendToTarget();
                    }
                }
            }
        }
    };

    /** 界面消息处理 */
    private final Handler _handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                // Codes: 2 closes the application socket, 7 runs init after access is granted, 8
                // switches camera, 9 shows the Wi-Fi dialog while disconnected, 10 opens preview,
                // 11 finishes the activity, 12 retries the stream after a failed open, and
                // MSG_NET_RECONNECT recreates missing handlers and reconnects.
                switch (msg.what) {
                    case 2:
                        if(mApplication != null){
                            mApplication.closeSocket();
                        }
                        break;
                    case 7:
                        init(true);

                        break;
                    case 8:
                        fun_switchCamera();
                        break;
                    case 9:
                        if (!ClientManager.getClient().isConnected()) {
                            if (wifiDialog != null) {
                                wifiDialog.show();
                            }
                        }
                        break;
                    case 10:
                        updateModeUI(MODE_PREVIEW);
                        break;
                    case 11:

                        finish();
                        break;
                    case 12:
                        openRTS();
                        fun_switchCamera();
                        break;
                    case MSG_NET_RECONNECT:


                        // Handlers may still be null if a reconnect arrives before the first
                        // onResume.
                        if(hRecTime == null){
                            hRecTime = new Handler();
                        }
                        if(hRecFlag == null){
                            hRecFlag = new Handler();
                        }
                        if(rcHandler == null){
                            rcHandler = new Handler();
                        }
                        if(holdHandler == null){
                            holdHandler = new Handler();
                        }


                        /** 重新连接设备*/
                        connectDevice(null);
                        break;
                    default:
                        break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /** 录像、拍照等指令处理 */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {
                    // Posted by the writer thread after draining. Closes and clears the recorder
                    // on the main thread, unless a new recording has started since.
                    case 24:
                        if (mRecordVideo != null && !isRecordPrepared) {
                            mRecordVideo.close();
                            mRecordVideo = null;
                            hideVideoUI();
                        }
                        break;
                    case MSG_TAKE_VIDEO:
                        // Two independent toggles. The device's own recording is toggled when an
                        // SD card exists and its state is known, and local recording is toggled
                        // while the stream plays.
                        Dbug.i(tag, "takevideo" + recordStatus);
                        // 设备录像状态 1:录像中 2:已停止
                        if (MainApplication.getApplication().isSdcardExist()
                                && (recordStatus == 1 || recordStatus == 2)) {
                            // isOpen is true when the device is stopped (2), so the request starts
                            // device recording; while recording (1) it stops it.
                            boolean isOpen = recordStatus == 2;
                            ClientManager.getClient().tryToRecordVideo(isOpen, new SendResponse() {
                                @Override
                                public void onResponse(Integer code) {
                                    if (code != 1) {
                                        Dbug.e(tag, "Send failed");
                                    }
                                }
                            });
                        }
                        // Local taps within 800 ms count as repeats and are skipped. A prepared
                        // recording is stopped, otherwise a new one starts, and VideoCapture is
                        // told which.
                        if (isPlaying() && !AppUtils.isFastDoubleClick(800)) {
                            Dbug.e(tag, "takevideo 1");
                            if (isRecordPrepared) {
                                Dbug.e(tag, "takevideo stop");
                                stopLocalRecording();
                                mVideoCapture.setVideo(false);
                                break;
                            }
                            Dbug.e(tag, "takevideo start");
                            startLocalRecording();
                            mVideoCapture.setVideo(true);
                        }
                        break;
                    case MSG_TAKE_PHOTO:
                        // With an SD card, the device also takes its own photo, independent of the
                        // local capture below.
                        if (MainApplication.getApplication().isSdcardExist()) {
                            ClientManager.getClient().tryToTakePhoto(new SendResponse() {
                                @Override
                                public void onResponse(Integer code) {
                                    if (code != 1) {
                                        Dbug.e(tag, "Send failed");
                                    }
                                }
                            });
                        }
                        if (isPlaying()) {
                            if (mVideoCapture != null) {
                                // The listener is replaced on every photo request. It scans the
                                // saved file into the media store, decodes a compressed thumbnail
                                // and shows it for 1800 ms.
                                mVideoCapture.setOnCaptureListener(new OnVideoCaptureListener() {
                                    @Override
                                    public void onCompleted(String path) {
                                        isCapturePrepared = false;
                                        Dbug.e(tag, "take photo success");
                                        if (!TextUtils.isEmpty(path)) {
                                            sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                                    Uri.fromFile(new File(path))));
                                        }
                                        try {
                                            FileInputStream fis = new FileInputStream(path);
                                            // The file is decoded, compressed by BitmapUtil and
                                            // decoded again into bmp. An IOException leaves bmp as
                                            // it was.
                                            byte[] buf = BitmapUtil.bitmapCompress(BitmapFactory.decodeStream(fis));
                                            bmp = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                                            fis.close();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        AppUtils.notifyUpdate(HDManualCtrlActivity.this, new File(path), "image/jpeg");
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                final Bitmap shown = bmp;
                                                if (shown != null) {
                                                    gesture_thum.setImageBitmap(shown);
                                                    // This thumbnail is cleared and recycled after 1800
                                                    // ms. onResume also recycles bmp.
                                                    mHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            gesture_thum.setImageBitmap(null);
                                                            shown.recycle();
                                                        }
                                                    }, 1800);
                                                }
                                                MainApplication.getApplication().showToastShort(R.string.take_photo_success);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onFailed() {
                                        isCapturePrepared = false;
                                        Dbug.i(tag, "error...");
                                        MainApplication.getApplication().showToastShort(R.string.take_photo_failed);
                                    }
                                });
                            }
                            // Set only after the listener is in place. onVideo then passes true to
                            // capture until the listener clears it.
                            isCapturePrepared = true;
                            break;
                        }
                        // Not playing: a failure toast is shown, unless a resolution change is
                        // pending.
                        if (!isAdjustResolution) {
                            Dbug.i(tag, "error");
                            MainApplication.getApplication().showToastShort(R.string.take_photo_failed);
                        }
                        break;
                    case MSG_PROJECTION_CONTROL:
                        // Ends an active projection by sending a screen-shot task request with
                        // false and zeros, then clears the flag.
                        if (isProjection) {
                            ClientManager.getClient().tryToScreenShotTask(false, 0, 0, 0, new SendResponse() {
                                @Override
                                public void onResponse(Integer code) {
                                }
                            });
                            isProjection = false;
                        }
                        break;
                    case MSG_CYC_SAVE_VIDEO:
                        // A cyclic save is requested only while the device is recording.
                        if (recordStatus == 1) {
                            ClientManager.getClient().tryToSaveCycVideo(new SendResponse() {
                                @Override
                                public void onResponse(Integer code) {
                                }
                            });
                        }
                        break;
                    default:
                        break;
                }
            }
            return false;
        }
    });

    /** 初始化控件 */
    public void viewInit() {
        // 为每个控件设置回调函数
        trim1.onClickEvent(trim1CB);
        trim2.onClickEvent(trim2CB);
        trim4.onClickEvent(trim4CB);
        mStreamView1.setMediaController(iMediaController);
        mStreamView1.setAspectRatio(3);
        rl_rec_time.setVisibility(View.INVISIBLE);

        mStreamView.setMediaController(iMediaController);
        mStreamView.setAspectRatio(0);
        manualViewInit();
    }


    private MicroTrimView.ICallBack trim1CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            // In right-hand mode this bar is stored and sent as trim 2, matching the swapped keys
            // read back in onResume.
            if (issave) {
                if(rightmode) {
                    editor.putInt("trim2", value);
                }else{
                    editor.putInt("trim1", value);
                }
                editor.commit();
            }


            if(rightmode){

                protocol1.setTrim2(value);
            }else{
                protocol1.setTrim1(value);
            }

        }
    };

    private MicroTrimView.ICallBack trim2CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            // The mirror of trim1CB: in right-hand mode this bar is stored and sent as trim 1.
            if (issave) {
                if(rightmode){
                    editor.putInt("trim1", value);
                }else{
                    editor.putInt("trim2", value);
                }

                editor.commit();
            }

            if(rightmode){
                protocol1.setTrim1(value);
            }else{
                protocol1.setTrim2(value);
            }

        }
    };

    private MicroTrimView.ICallBack trim3CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            // Stores and sends trim 4 exactly as trim4CB does.
            if (issave) {
                editor.putInt("trim4", value);
                editor.commit();
            }

            protocol1.setTrim4(value);

        }
    };

    private MicroTrimView.ICallBack trim4CB = new MicroTrimView.ICallBack() {
        @Override
        public void onClickButton(int value) {
            // The value is committed synchronously when saving is on, then sent through protocol1
            // in the next packet.
            if (issave) {
                editor.putInt("trim4", value);
                editor.commit();
            }
            protocol1.setTrim4(value);

        }
    };
}
