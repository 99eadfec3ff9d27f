/*
 * Shows a dialog that lists nearby Wi-Fi networks whose SSID contains an underscore and, when one
 * is tapped, enables the saved configuration for that SSID. Pressing refresh runs getWifiSSID,
 * which checks that GPS is on and restarts a thread that requests a scan every second. It then
 * reads the configured networks and the latest cached scan results into wifiDevices and binds a
 * new DeviceAdapter over that list. The item click handler indexes the same wifiDevices list.
 * onStop interrupts the polling thread, and onStart starts a new one only if a refresh has already
 * created it.
 */
package com.Util;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.allarix.rxdrone.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WifiDialog extends Dialog {

    private Context mContext;

    private WifiManager wifiMgr;
    /**
     * Filled on each refresh; if still null when an item is tapped, isWifiConfigurationSaved
     * queries the manager instead.
     */
    List<WifiConfiguration> wifiConfigurationList;
    private ListView listView;
    private List<ScanResult> listDevice;//scanResults设备
    private List<String> listDeviceName;//设备名称列表
    private Map<String, Integer> devRssiValues;
    private WifiInfo currentWifiInfo;
    private Button btn_scan;
    private Button btn_cancel;

    private ArrayAdapter<String> adapter;
    private DeviceAdapter deviceAdapter;
    private String ssid = "";

    /**
     * Dispatches on view id: refresh rebuilds the list and restarts polling, and cancel closes the
     * dialog.
     */
    View.OnClickListener onClick = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_refesh://  开始扫描
                    getWifiSSID();
                    break;
                case R.id.btn_cancel://  关闭对话框
                    dismiss();
                    break;
            }
        }
    };
    private void scanWifi(boolean b) {

    }

    AdapterView.OnItemClickListener onItemClick = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {


            // The tapped position indexes wifiDevices, which is the list the current adapter
            // shows, so rows and entries line up.
            if(null != wifiDevices && wifiDevices.size() > 0 ) {
                if(null == wifiMgr) {
                    wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                }
                Toast.makeText(mContext, "connecting...", Toast.LENGTH_SHORT).show();
                // The password only has to be non-empty. Success means a saved configuration with
                // this exact SSID was found and enableNetwork accepted it, not that the link came
                // up.
                boolean b = addNetWorkAndConnectOnAndroidM(wifiMgr, wifiConfigurationList, wifiDevices.get(position).getSsid(), "password");
                if(b) {
                    Toast.makeText(mContext, "连接成功", Toast.LENGTH_SHORT).show();
                }else {
                    Toast.makeText(mContext, "连接失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };



    public WifiDialog( Context context){
        super(context);
        mContext = context;
        wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = View.inflate(mContext, R.layout.wifidialog, null);

        setContentView(view);
        initView();
        deviceAdapter = new DeviceAdapter(mContext);
    }

    /** Scanning stops while the list is not shown, and starts again when it is, once refreshed. */
    @Override
    protected void onStart() {
        super.onStart();
        if (scanWifiThread != null) {
            // A fresh Thread object is needed because a thread that has run cannot be started
            // again.
            scanWifiThread = new ScanWifiThread();
            scanWifiThread.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (scanWifiThread != null) {
            // The polling loop exits when its sleep is interrupted.
            scanWifiThread.interrupt();
        }
    }

    private void initView(){
        listDevice = new ArrayList<>();
        listDeviceName = new ArrayList<>();
        listView = (ListView)findViewById(R.id.new_devices);//listview的布局id
        btn_scan = (Button)findViewById(R.id.btn_refesh);
        btn_scan.setOnClickListener(onClick);
        btn_cancel = (Button)findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(onClick);
        adapter = new ArrayAdapter<String>(mContext,R.layout.wifiitem,listDeviceName);

        // Until the first refresh, the list view shows this empty list created with the field.
        deviceAdapter = new DeviceAdapter(mContext,wifiDevices);
        listView.setAdapter(deviceAdapter);
    }



    /**
     * Turns Wi-Fi on, then walks the configured networks in order. Each one whose quoted SSID does
     * not contain the given text is disabled until the first match is enabled; networks after the
     * match are untouched. For example, "Cam" matches "\"Cam_01\"". Returns false if enabling
     * Wi-Fi fails or nothing matches.
     */
    boolean enableNework(String ssid,Context cxt){
        boolean state = false;
        WifiManager wm = (WifiManager) cxt.getSystemService(Context.WIFI_SERVICE);

        if(wm.setWifiEnabled(true)){
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
            Iterator<WifiConfiguration> iterator = networks.iterator();
            while(iterator.hasNext()){
                WifiConfiguration wifiConfig = iterator.next();
                if(wifiConfig.SSID.contains(ssid)){
                    state = wm.enableNetwork(wifiConfig.networkId, true);
                    break;
                }else{
                    wm.disableNetwork(wifiConfig.networkId);
                }
            }
            wm.reconnect();
        }
        return state;
    }

    /**
     * Never creates a network. It returns false for an empty SSID or password, and false when no
     * saved configuration has this SSID.
     */
    public boolean addNetWorkAndConnectOnAndroidM(WifiManager mWifiManager,List<WifiConfiguration> mWifiConfigurationList,String _ssid,
                                                  String _password ){
        if(TextUtils.isEmpty(_ssid) || TextUtils.isEmpty(_password) ){
            return false;
        }

        WifiConfiguration temp = isWifiConfigurationSaved(mWifiConfigurationList, _ssid);
        if(temp != null ){
            return mWifiManager.enableNetwork(temp.networkId, true);
        }

        return false;
    }

    /**
     * Saved configurations keep the SSID in double quotes, so "Cam_01" is compared with
     * "\"Cam_01\"". The match is exact and the first one found wins. A null list falls back to the
     * manager's configured networks.
     */
    private WifiConfiguration isWifiConfigurationSaved(List<WifiConfiguration> mWifiConfigurationList, String SSID){

        WifiConfiguration temp = null;
        List<WifiConfiguration> list = mWifiConfigurationList == null ? wifiMgr.getConfiguredNetworks() : mWifiConfigurationList;
        Iterator<WifiConfiguration> iterator = list.iterator();
        while(iterator.hasNext()){
            WifiConfiguration wifiConfig = iterator.next();
            if(TextUtils.isEmpty(wifiConfig.SSID) == false && wifiConfig.SSID.equals("\"" + SSID + "\"")  ){
                temp =  wifiConfig;
                break;
            }
        }
        return temp;
    }

    public void getWifiSSID(){

        // With GPS off, polling is not started, but the cached results below are still read and
        // shown.
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            // 判断GPS是否正常启动
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Toast.makeText(mContext, "未打开GPS,无法搜索wifi", Toast.LENGTH_SHORT).show();
        }else {
            // Each refresh replaces the polling thread, which runs until it is interrupted.
            if (scanWifiThread != null) {
                scanWifiThread.interrupt();
            }
            scanWifiThread = new ScanWifiThread();
            scanWifiThread.start();
        }

        // getScanResults returns what the last completed scan found. startScan finishes later, so
        // results from the thread started just above appear only on a later refresh.
        wifiConfigurationList = wifiMgr.getConfiguredNetworks();
        List<ScanResult> scanResults = wifiMgr.getScanResults();
        wifiDevices = new ArrayList<WifiDevice>();
        for (int i = 0; i < scanResults.size(); i++) {
            // contains("") is true for every string, so every scan result passes this check.
            if (scanResults.get(i).SSID.contains("")) {
                // Buckets the RSSI into one of 5 levels, 0 to 4, stored as text such as "rssi:3".
                int signalLevel = WifiManager.calculateSignalLevel(
                        scanResults.get(i).level, 5);
                WifiDevice wifiDevice = new WifiDevice();
                wifiDevice.setSsid(scanResults.get(i).SSID);
                wifiDevice.setLevel("rssi:"+String.valueOf(signalLevel));
                String _ssid = scanResults.get(i).SSID;
                if (_ssid.contains(ssid)) {
                }
                // Only SSIDs containing "_" are listed; the same SSID seen on several access
                // points appears once per result.
                if (_ssid.contains("_")) {
                    wifiDevices.add(wifiDevice);
                }
            }
        }

        // wifiDevices was replaced above, so a new adapter is bound to make the list view and the
        // click handler use the same list.
        deviceAdapter = new DeviceAdapter(mContext,wifiDevices);
        listView.setAdapter(deviceAdapter);
        listView.setOnItemClickListener(onItemClick);
    }

    /**
     * Wraps the list it is given rather than copying it, so changes through addDevice or clear
     * affect the caller's list too.
     */
    class DeviceAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<WifiDevice> wifiDevices;

        public DeviceAdapter(Context context) {
            wifiDevices = new ArrayList<WifiDevice>();


        }
        public DeviceAdapter(Context context,ArrayList<WifiDevice> mData) {
            inflater = LayoutInflater.from(context);
            wifiDevices = mData;
        }
        public void addDevice(WifiDevice device) {
            // Duplicates are judged by WifiDevice.equals.
            if (!wifiDevices.contains(device)) {
                wifiDevices.add(device);
            }
        }

        public void clear() {
            wifiDevices.clear();
        }

        @Override
        public int getCount() {
            return wifiDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return wifiDevices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewGroup vg;

            // Reuses a recycled row when the list view supplies one, and inflates a new row only
            // otherwise.
            if (convertView != null) {
                vg = (ViewGroup) convertView;
            } else {
                vg = (ViewGroup) inflater.inflate(R.layout.wifiitem, null);
            }

            WifiDevice device = wifiDevices.get(position);
            final TextView tv_ssid = (TextView) vg.findViewById(R.id.tv_ssid);
            final TextView tv_mac = (TextView) vg.findViewById(R.id.tv_mac);
            tv_ssid.setVisibility(View.VISIBLE);
            device.getLevel();
            // A device with an empty SSID leaves the row's text unchanged, so a recycled row keeps
            // its earlier contents.
            if (!device.getSsid().isEmpty()){
                tv_ssid.setText(device.getSsid());
                tv_mac.setText(String.valueOf(device.getLevel()));
            }


            return vg;
        }


    }


    class ScanWifiThread extends Thread {  //定时的扫描wifi的线程
        public void run() {
            while (true) {
                // Writes currentWifiInfo from this background thread once per loop; the scan
                // request returns at once and its results arrive later.
                currentWifiInfo = wifiMgr.getConnectionInfo();
                wifiMgr.startScan();
                try {
                    // An interrupt that lands outside the sleep sets the interrupt flag, so the
                    // next sleep throws at once and the loop still ends.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    /**
     * Initialised with the field, before the constructor body runs, so initView receives a
     * non-null list.
     */
    ArrayList<WifiDevice> wifiDevices = new ArrayList<WifiDevice>();
    private ScanWifiThread scanWifiThread;

}
