/*
 * Builds a settings screen that loads saved switch states and a resolution level, shows firmware
 * and app version labels, and writes user changes back to storage straight away. onCreate picks
 * the app language, inflates the layout, reads the "data" preferences file, wires each control to
 * a preference key, and starts an FtpHandlerThread that is given mHandler. mHandler turns upload
 * outcome messages into a delayed dismissal of the progress dialog and a toast. Storage goes
 * through one shared editor, and the worker thread runs from onCreate until onDestroy quits it.
 */
package com.allarix.rxdrone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.fh.util.FtpHandlerThread;
import com.fh.util.IConstant;
import com.jieli.lib.stream.beans.DeviceVersionInfo;
import com.jieli.lib.stream.tools.CommandHub;
import com.jieli.lib.stream.tools.ParseHelper;
import com.jieli.lib.stream.util.ICommon;
import com.kyleduo.switchbutton.SwitchButton;
import com.micro.util.PreferencesHelper;
import com.allarix.bean.DeviceDesc;

import java.util.Locale;

public class SettingActivity extends Activity implements ICommon, IConstant
{
    private static final String tag = "settingactivity";
    private TextView save_param;
    private TextView set_parmset_text;
    private SwitchButton switch_right;
    private SwitchButton switch_saveparams;
    private SwitchButton switch_version;
    private TextView param;
    private Button reset_parm;
    /**
     * Created once in onCreate from the "data" file and shared by the reset button and both
     * preference switches, which each commit after writing.
     */
    private SharedPreferences.Editor editor;
    /**
     * Initial switch states read from "saveparam" and "right", both false when the key is absent.
     */
    private boolean rightmode, issave;
    private TextView set_uiset_text;
    private TextView right_mode;
    private TextView wifi_version_text;
    private Button update_wifi;
    private TextView tv_wifiversion;

    /**
     * Inserted into the wifiapp_version label text in onCreate.
     */
    private final String WIFI_VERSION = "5.13.2.8.f";
    private final boolean OPEN_UPDATE = false;
    private TextView tv_wifiappversion;
    /**
     * From the "video_type" intent extra, 1 when absent; 0 selects the version text stored in
     * preferences, any other value selects the application's DeviceDesc.
     */
    private int type;

    /**
     * Created and started in onCreate, told its UI handler is mHandler, and quit in onDestroy; the
     * version switch sets its version flag.
     */
    private FtpHandlerThread mWorkHandlerThread;
    public MainApplication mApplication;

    /**
     * Message codes handled in mHandler next to code 260.
     */
    private static final int MSG_UPLOAD_FINISH = 256;
    private static final int MSG_UPLOAD_FAILED = 257;
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        // getLanguage gives the language part only, so the checks for "zh" and "ja" are the ones
        // that match standard codes; anything else falls back to English.
        String lang = Locale.getDefault().getLanguage();

        if (lang.contains("CN") || lang.contains("cn") || lang.contains("zh"))
        {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.CHINESE);
        } else if (lang.contains("JP") || lang.contains("ja") || lang.contains("jp"))
        {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.JAPANESE);
        } else
        {
            AppUtils.changeAppLanguage(getApplicationContext(), Locale.ENGLISH);
        }

        AppUtils.getSysPreferredLocale();
        // The language is changed before super.onCreate and setContentView, so the layout is
        // inflated after the change.
        super.onCreate(savedInstanceState);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_setting);
        SharedPreferences share = getSharedPreferences("data", MODE_PRIVATE);
        issave = share.getBoolean("saveparam", false);
        rightmode = share.getBoolean("right", false);
        // Read before the views, because it decides which firmware version source is shown further
        // down.
        type = getIntent().getIntExtra("video_type", 1);
        editor = share.edit();
        findViewById(R.id.set_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        set_parmset_text = (TextView) findViewById(R.id.set_parmset_text);
        save_param = (TextView) findViewById(R.id.save_param);
        param = (TextView) findViewById(R.id.param);
        set_uiset_text = (TextView) findViewById(R.id.set_uiset_text);
        right_mode = (TextView) findViewById(R.id.right_mode);
        wifi_version_text = (TextView) findViewById(R.id.wifi_version_text);
        tv_wifiappversion = (TextView) findViewById(R.id.wifiapp_version);

        // The label's layout text serves as a format pattern; if it reads "Wi-Fi %s", the label
        // becomes "Wi-Fi 5.13.2.8.f".
        tv_wifiappversion.setText(String.format(tv_wifiappversion.getText().toString(), WIFI_VERSION));

        reset_parm = (Button) findViewById(R.id.set_resetparm);
        reset_parm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Writes 128 to three of the trim keys and commits at once, so the next read of
                // the "data" file sees them.
                editor.putInt("trim1", 128);
                editor.putInt("trim2", 128);
                editor.putInt("trim4", 128);
                editor.commit();
                Toast.makeText(SettingActivity.this, R.string.reset_suc, Toast.LENGTH_SHORT).show();
            }
        });
        reset_parm = (Button) findViewById(R.id.set_resetparm);
        switch_saveparams = (SwitchButton) findViewById(R.id.switch_save);
        switch_right = (SwitchButton) findViewById(R.id.switch_right);
        switch_version = (SwitchButton) findViewById(R.id.switch_verion);

        // Initial states are set before any listener is attached, so no write happens on load and
        // the version listener cannot run while mWorkHandlerThread is still null.
        switch_version.setChecked(true);
        switch_saveparams.setChecked(issave);
        switch_right.setChecked(rightmode);

        switch_version.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {

                    mWorkHandlerThread.setVersion(true);

                } else
                {

                    mWorkHandlerThread.setVersion(false);
                }
            }
        });
        switch_saveparams.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // The new state is saved under "saveparam" and committed on every toggle.
                    editor.putBoolean("saveparam", isChecked);
                } else
                {

                    editor.putBoolean("saveparam", isChecked);
                }
                editor.commit();
            }
        });
        switch_right.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    // The new state is saved under "right" and committed on every toggle.
                    editor.putBoolean("right", isChecked);
                } else
                {
                    editor.putBoolean("right", isChecked);
                }
                editor.commit();
            }
        });
        mApplication = (MainApplication) getApplication();
        mWorkHandlerThread = new FtpHandlerThread("personal_setting_thread", getApplicationContext(), mApplication);
        mWorkHandlerThread.start();
        // mHandler already exists here because the instance initializer block below runs when the
        // activity object is built, before onCreate.
        mWorkHandlerThread.setUIHandler(mHandler);
        // ------------------软件版本-----------升级--------------------
        update_wifi = (Button) findViewById(R.id.update_wifi);
        update_wifi.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

            }
        });
        tv_wifiversion = (TextView) findViewById(R.id.wifi_version);

        if (type == 0)
        {
            String device_version_msg = PreferencesHelper.getSharedPreferences(getApplicationContext()).getString("device_version_msg", null);

            // The label is filled only when parsing yields an object, so with no stored text it
            // keeps its layout value.
            DeviceVersionInfo deviceVersionInfo = ParseHelper.parseDeviceVersionText(device_version_msg);
            Dbug.i(tag, "ac52");
            if (deviceVersionInfo != null)
                tv_wifiversion.setText(" V" + deviceVersionInfo.getFirmwareVersion());
        } else
        {
            Dbug.i(tag, "ac54");
            // Used when type is anything but 0; with no DeviceDesc available the label stays
            // unchanged.
            DeviceDesc desc = MainApplication.getApplication().getDeviceDesc();
            if (desc != null)
            {
                Dbug.i(tag, "ac56");
                tv_wifiversion.setText(" V" + desc.getFirmware_version());
            }
        }
        // Labels are set again from string resources, now that the language has been chosen.
        refresh();

        reselution = (TextView) findViewById(R.id.reselution);
        int level = AppUtils.getStreamResolutionLevel();
        // The click counter starts at the saved level rather than at 0.
        levelR = level;
        int[] resolution = AppUtils.getRtsResolution(level);
        reselution.setText("分辨率：" + resolution[0] + "*" + resolution[1]);
        reselution.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // levelR cycles 0, 1, 2, 0, starting from the saved level.
                levelR++;
                if (levelR > 2)
                {
                    levelR = 0;
                }

                // The new level is saved and then read back, so the label shows whatever the store
                // returns; from a saved level of 2, one click wraps to 0 and shows resolution 0.
                AppUtils.saveStreamResolutionLevel(levelR);
                int level = AppUtils.getStreamResolutionLevel();
                int[] resolution = AppUtils.getRtsResolution(level);
                reselution.setText("分辨率：" + resolution[0] + "*" + resolution[1]);
            }
        });

    }

    @Override
    protected void onDestroy()
    {
        // The upload thread started in onCreate ends with the screen.
        mWorkHandlerThread.quit();
        super.onDestroy();
    }

    ProgressDialog pDialog;

    /**
     * Each call builds a new indeterminate dialog, a spinner with no progress value, and keeps it
     * in pDialog for closeProgressDialog.
     */
    private void openProgressDialog(String title, String message)
    {
        pDialog = new ProgressDialog(this);
        pDialog.setTitle(title);
        pDialog.setMessage(message);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void closeProgressDialog()
    {
        // pDialog is only set by openProgressDialog, so this check makes a call with no open
        // dialog do nothing.
        if (pDialog != null && pDialog.isShowing())
        {
            pDialog.dismiss();
        }
    }

    private int levelR = 0;
    private TextView reselution;

    {
        // Built in an instance initializer, so it is created on the thread that constructs the
        // activity and runs its callbacks there.
        mHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // upload result, reported as a message string
                    case 260:
                    {
                        String result = (String) msg.obj;
                        if (result != null)
                        {
                            // The result is matched against localized resource strings, so a
                            // string that equals neither does nothing.
                            if (result.equals(getString(R.string.upload_file_success)))
                            {
                                Dbug.e(tag, "upload_file_success == 2333333");
                                // After a successful upload a command is sent through CommandHub,
                                // and the dialog and toast wait 10000 ms before they appear.
                                CommandHub.getInstance().sendCommand("1", "0035", "1");

                                mHandler.postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        closeProgressDialog();
                                        Toast.makeText(SettingActivity.this, getString(R.string.update_succ), Toast.LENGTH_SHORT).show();
                                    }
                                }, 10000);
                            } else if (result.equals(getString(R.string.upload_file_failed)))
                            {
                                Dbug.e(tag, "upload_file_failed == 555555");
                                closeProgressDialog();
                                Toast.makeText(SettingActivity.this, getString(R.string.update_fail), Toast.LENGTH_SHORT).show();
                            }
                        }
                        break;
                    }

                    case MSG_UPLOAD_FINISH:
                        // Success given as a message code gets the same 10 second wait as a
                        // success string.
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                closeProgressDialog();
                                Toast.makeText(SettingActivity.this, getString(R.string.update_succ), Toast.LENGTH_SHORT).show();

                            }
                        }, 10000);
                        break;
                    case MSG_UPLOAD_FAILED:
                        // Failure waits only 1000 ms and shows a long toast through the
                        // application rather than a short one here.
                        mHandler.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                closeProgressDialog();
                                MainApplication.getApplication().showToastLong(R.string.update_fail);
                            }
                        }, 1000);
                        break;
                }
                // Returning false lets Handler go on to its own handleMessage, which does nothing
                // because it is not overridden.
                return false;
            }
        });
    }

    private void refresh()
    {
        // Takes no input; it only applies string resources to the section and item labels.
        set_parmset_text.setText(R.string.parm_set);
        save_param.setText(R.string.save_parms);
        param.setText(R.string.trim_parms);
        reset_parm.setText(R.string.reset_parms);
        set_uiset_text.setText(R.string.uisetting);
        right_mode.setText(R.string.right_mode);
        wifi_version_text.setText(R.string.wifi_version);

    }
}
