/*
 * Sets process-wide state when the app starts: a cookie manager accepting all cookies as the
 * default CookieHandler, the http.agent property, a Wi-Fi state receiver, the loaded AppConfig,
 * version info and a SpeedChannel. It then starts the download service and registers a receiver
 * for its broadcasts. It keeps a per-key queue that activities use to pass objects across
 * startActivityForResult. It also runs the update check: a higher server build number prompts the
 * user, and on acceptance the APK is queued in the system DownloadManager and installed when the
 * matching completion broadcast arrives.
 */
package com.melterex.melterex;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.SparseArray;
import android.widget.Toast;

import com.melterex.baidu.BaiduObjects;
import com.melterex.melterex.Service.DownloadService;
import com.melterex.melterex.Service.SpeedDownloaderReceiver;
import com.melterex.melterex.buy.SpeedChannel;
import com.melterex.utils.HttpData;
import com.melterex.utils.Utils;
import com.melterex.views.ConfirmDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MyApp extends Application {

    private CookieManager manager;

    private final static String Channel_Name = "normal";

    private final static String PAY_URL = "https://srv.service.example/";

    @Override
    public void onCreate() {
        super.onCreate();

        theApp = this;
        manager = new CookieManager();
        manager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // As the default handler it lets java.net URL connections in this process store and send
        // cookies through this manager.
        CookieHandler.setDefault(manager);

        // Becomes the default User-Agent for HttpURLConnection requests that set none of their
        // own.
        System.setProperty("http.agent", BaiduObjects.Baidu_PC_Web_User_Agent);

        WifiStateReceiver wifii = new WifiStateReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        mFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // Registered on the application context for the app's lifetime; it keeps wifiConnected up
        // to date.
        registerReceiver(wifii,mFilter);


        //初始化配置文件
        AppConfig.LoadConfig(this);


        // The response is ignored; only the request itself matters.
        HttpData.AsyncGetUrl("https://pay.service.example/index.php?mode=tj&drive=1", null, new HttpData.HttpCompleted<String>() {
            @Override
            public void onHttpCompleted(int status, String result, String url) {

            }
        },null);

        PackageManager pm = getPackageManager();
        try {
            // On NameNotFoundException the field defaults of version 1.1 and code 50 remain.
            PackageInfo info = pm.getPackageInfo(getPackageName(),0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //渠道
        channel = new SpeedChannel(Channel_Name);

        startDownloadService(this);
    }
    public void startDownloadService(Context context)
    {

        // Starting the service, not only binding it, keeps it running after MainActivity unbinds
        // in onDestroy, until it is stopped.
        Intent intent = new Intent(context,DownloadService.class);
        startService(intent);

        SpeedDownloaderReceiver recevier = new SpeedDownloaderReceiver();
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("com.melterex.download.service.onend");
        mFilter.addAction("com.melterex.download.service.onerror");
        mFilter.addAction("com.melterex.download.service.progress");
        mFilter.addAction("com.melterex.download.service.onstate");
        mFilter.addAction("com.melterex.download.service.onadd");
        mFilter.addAction("com.melterex.download.service.onbegin");
        mFilter.addAction("com.melterex.download.service.onremove");
        mFilter.addAction("com.melterex.download.service.speedtime.ready");
        // Each call registers a further receiver; onCreate makes the only call shown.
        registerReceiver(recevier,mFilter);
    }

    public static MyApp theApp;

    private SpeedChannel channel;

    /**
     * Parked values keyed by request code; a second push with the same key replaces the first,
     * because SparseArray.append falls back to put.
     */
    private SparseArray<Map<String,Object>> queue = new SparseArray<>();

    public boolean isWifiConnected() {
        return wifiConnected;
    }

    /**
     * Changed only by WifiStateReceiver, and false until a broadcast reports a connected state.
     */
    private boolean wifiConnected = false;

    public void pushActivityParam(int key,Map<String,Object> value)
    {
        queue.append(key,value);
    }

    public int getVersionCode() {
        return versionCode;
    }

    private int versionCode = 50;

    public String getVersionName() {
        return versionName;
    }

    private String versionName = "1.1";

    public Map<String,Object> popActivityParam(int key)
    {
        // Returns null when nothing is parked; removing the entry makes each parked value usable
        // only once.
        Map<String,Object> result = queue.get(key);
        queue.remove(key);
        return result;
    }

    private Map<String, Object> tasks = new HashMap<>();


    public void setCookie(String cookie)
    {

    }

    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A network state change sets the flag only for CONNECTED or DISCONNECTED and leaves
            // it for other states; the Wi-Fi state branch only clears it on DISABLED, and RSSI
            // broadcasts change nothing.
            if(intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                NetworkInfo info = intent.getParcelableExtra (WifiManager.EXTRA_NETWORK_INFO);
                if(info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    wifiConnected = false;
                }
                else if (info.getState().equals(NetworkInfo.State.CONNECTED)) {
                    wifiConnected = true;
                }
            }
            else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                int statusCode = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_DISABLED);
                if (statusCode == WifiManager.WIFI_STATE_DISABLED){
                    wifiConnected = false;
                }
            }
        }

    }

    private void ChechNewVersionFinish(final Activity context,int newVersionCode,String msg,boolean showmsg) {

        // msg is the download URL. With a current versionCode of 50, a server build of 51 prompts
        // for the update, while 50 or lower only shows the toast when showmsg is true.
        if (newVersionCode > theApp.getVersionCode())
        {
            //已检测，有新版本，提示更新

            int confirm = ConfirmDialog.showComfirmDialog(context,R.string.Confirm,"发现新版本您需要更新吗？",ConfirmDialog.BUTTON_YES | ConfirmDialog.BUTTON_NO);
            if (confirm == ConfirmDialog.BUTTON_YES){
                //确定更新

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

                if (dm == null) {
                    // Without a DownloadManager, or when queuing fails, the URL is handed to
                    // MelterexUtils.OpenUrl.
                    MelterexUtils.OpenUrl(context, msg);
                    return;
                }
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(msg));

                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "MelteRex_X.apk");
                request.setDescription("速盘");
                request.setMimeType("application/vnd.android.package-archive");
                request.allowScanningByMediaScanner();
                request.setVisibleInDownloadsUi(true);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);


                // The returned id is given to the receiver so that it reacts only to this
                // download's completion.
                long id = dm.enqueue(request);

                if (id >= 0) {

                    SystemDownloaderReceiver systemDown = new SystemDownloaderReceiver(context,id);
                    IntentFilter mFilter = new IntentFilter();
                    mFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                    registerReceiver(systemDown,mFilter);
                }
                else
                    MelterexUtils.OpenUrl(context, msg);

            }

        }else{
            if (showmsg)
                Toast.makeText(context,"当前版本是最新版本",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One-shot receiver: on the completion broadcast for its own id it unregisters itself and
     * installs the downloaded file; completions of other downloads are ignored.
     */
    public class SystemDownloaderReceiver extends BroadcastReceiver{

        private final long id;
        private final Activity activity;

        public SystemDownloaderReceiver(Activity activity,long id) {
            this.activity = activity;
            this.id = id;
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

                long enqueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (enqueueId == id) {
                    theApp.unregisterReceiver(this);
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                        Uri v = dm.getUriForDownloadedFile(enqueueId);
                        // null when the download failed: there is nothing to install
                        if (v != null)
                            MelterexUtils.installApk(context,v);
                }
            }
        }
    }

    public boolean CheckNewVer(final Activity context){

        // verChecked is set before the request goes out, so later calls return true without a new
        // request even when the first one failed.
        if (verChecked)
            return true;

        verChecked = true;

        return CheckNewVer(context,false);

    }

    private boolean verChecked = false;

    public boolean CheckNewVer(final Activity context, final boolean showmsg){

        // Returns whether AsyncGetUrl started a request. A null response or "stopped" equal to 1
        // ends silently; otherwise "build" (0 if missing) and "download_exe" are passed on the
        // main thread to ChechNewVersionFinish, which shows dialogs.
        return HttpData.AsyncGetUrl("https://www.service.example/software_update/getinfo.php?p_id=27", null, new HttpData.HttpCompleted<JSONObject>() {

            @Override
            public void onHttpCompleted(int status, final JSONObject result, String url) {


                if (result == null)
                    return;

                if (result.optInt("stopped",0) == 1) {
                    return;
                }

                final int buildid = result.optInt("build");

                final String downUrl = result.optString("download_exe");

                Utils.RunInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ChechNewVersionFinish(context,buildid,downUrl,showmsg);
                    }
                });
            }
        },null) != null;
    }


}
