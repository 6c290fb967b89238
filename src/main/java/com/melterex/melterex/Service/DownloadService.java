/*
 * Android service that owns the shared Downloader. On creation it sets up the Downloader and
 * SpeedTime singletons, attaches listeners, restores saved jobs under the name download_tasks and
 * registers for Wi-Fi broadcasts. Downloader events reach the rest of the app as broadcasts whose
 * actions start with download.service, and adding, ending or removing a job saves the job list
 * again. Jobs are stopped, or refused at start, when SpeedTime.CanSpeed is false, or when
 * Wi-Fi-only mode is on and Wi-Fi is down. When clients unbind and jobs remain, the service moves
 * to the foreground with a notification.
 */
package com.melterex.melterex.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;

import com.melterex.melterex.MainActivity;
import com.melterex.melterex.R;
import com.melterex.wdownloader.WDownloadJob;

public class DownloadService extends Service {
    private DownloadServiceBinder mBinder;
    public static final String DOWNLOAD_LOG_FILE = "download_tasks";
    /**
     * Last Wi-Fi state seen by WifiStateReceiver. It starts false, so onStartJob treats Wi-Fi as
     * down until a CONNECTED broadcast arrives.
     */
    private boolean wifiConnected = false;
    /**
     * Wi-Fi-only switch. It stays true until setWifiDownload changes it.
     */
    private boolean mWifiDownload = true;
    private WifiStateReceiver receiver;

    public DownloadService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Stops ShowNotification from calling startForeground again while a notification is already
     * up. HideNotification resets it.
     */
    private boolean notificationShown = false;
    public void HideNotification() {
        stopForeground(true);
        notificationShown = false;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        ShowNotification();
        return super.onUnbind(intent);
    }
    public void  ShowNotification() {
        // Does nothing when there are no jobs or a notification is already shown. On Android 8.0
        // and later the channel is created and set on the builder before build. Tapping the
        // notification opens MainActivity and reuses an existing instance at the top of the stack.
        if (Downloader.GetInstence().getJobCount() == 0 || notificationShown)
            return;
        notificationShown = true;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        Notification.Builder builder = new Notification.Builder(getApplicationContext())
                //设置通知栏标题
                .setContentTitle(getString(R.string.app_name))
                .setContentText("速盘正在后台进行下载") //通知栏内容
                .setSmallIcon(R.mipmap.ic_launcher)//设置通知小Icon
                .setLargeIcon(bitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.melterex.melterex.Service.N1","Channel Melterex", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true); //是否开启指示灯
            notificationChannel.setLightColor(getColor(R.color.colorPrimaryDark)); //指示灯颜色
            notificationChannel.setShowBadge(true); //是否在桌面图标上显示角标
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId("com.melterex.melterex.Service.N1");
        }
        Notification notification = builder.build();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        notification.contentIntent = pendingIntent;
        startForeground(1,notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // GetInstence(this) is called with the service context before the no-argument GetInstence
        // calls that follow. The listener is attached before saved jobs are loaded.
        super.onCreate();
        Downloader.GetInstence(this);
        SpeedTime.InitSpeedTime(this,new SpeedTimeListenerImpl());
        Downloader.GetInstence().setListener(new DownloaderListenerImpl(),-1);
        Downloader.GetInstence().LoadDownloadJob(this, DOWNLOAD_LOG_FILE);
        mBinder = new DownloadServiceBinder(this);
        IntentFilter intentFilter = new IntentFilter();
        receiver = new WifiStateReceiver();
        intentFilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(receiver,intentFilter);
    }

    /**
     * Tracks Wi-Fi connectivity in wifiConnected. It stops all downloads when Wi-Fi disconnects or
     * the radio is disabled, but only while Wi-Fi-only mode is on. RSSI broadcasts match neither
     * branch and change nothing. Enabling the radio leaves wifiConnected false; only a CONNECTED
     * network state sets it true.
     */
    public class WifiStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                final NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if(info.getState().equals(NetworkInfo.State.DISCONNECTED)) {
                    wifiConnected = false;
                    if (IsWifiDownload())
                        Downloader.GetInstence().Stop();
                }
                else if(info.getState().equals(NetworkInfo.State.CONNECTED)){
                    wifiConnected = true;
                }
            }
            else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                //获取当前wifi状态
                int state= intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                switch (state) {
                    case WifiManager.WIFI_STATE_DISABLED:
                        wifiConnected = false;
                        if (IsWifiDownload())
                            Downloader.GetInstence().Stop();
                        break;
                    case WifiManager.WIFI_STATE_ENABLED:
                        break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that onCreate registered.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * FreeTimesUp and OrderSizeOut both recheck CanSpeed and stop every job only when it is false.
     */
    private class SpeedTimeListenerImpl implements SpeedTime.SpeedTimeListener {
        @Override
        public void FreeTimesUp() {
            if (!SpeedTime.theTime.CanSpeed()) {
                Downloader.GetInstence().Stop();
            }
        }

        @Override
        public void OrderSizeOut() {
            if (!SpeedTime.theTime.CanSpeed()) {
                Downloader.GetInstence().Stop();
            }
        }

        @Override
        public void Ready() {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.speedtime.ready");
            sendBroadcast(intent);
            if (SpeedTime.theTime.CanSpeed())
                Downloader.GetInstence().Start();
        }

        @Override
        public void onError(int err, String msg) {

        }
    }
    private class DownloaderListenerImpl extends DownloaderListener {

        @Override
        public void onDone() {
            HideNotification();
        }

        @Override
        public void onStartJob(WDownloadJob job) {
            boolean canStart = true;
            if (!SpeedTime.theTime.CanSpeed() || (!wifiConnected && IsWifiDownload()))
                canStart = false;

            if (canStart) {
                Intent intent = new Intent();
                intent.setAction("com.melterex.download.service.onbegin");
                intent.putExtra("id", job.getId());
                sendBroadcast(intent);
            }
            else {
                if (!SpeedTime.theTime.CanSpeed())
                    job.setErrorMsg("流量不足，或不能链接服务器");
                else
                    job.setErrorMsg("当前Wifi没有链接");
            }
            if (!canStart) {
                job.setStatus(WDownloadJob.JOB_STATUS.tsError);
            }

        }

        @Override
        public void onAddJob(WDownloadJob job) {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.onadd");
            intent.putExtra("id",job.getId());
            sendBroadcast(intent);
            Downloader.GetInstence().SaveDownloadJob(DownloadService.this, DOWNLOAD_LOG_FILE );
        }

        @Override
        public void onStateReport(WDownloadJob job, WDownloadJob.JOB_STATUS status) {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.onstate");
            intent.putExtra("id",job.getId());
            intent.putExtra("state",status.toString());
            sendBroadcast(intent);
        }

        @Override
        public void onProgress(WDownloadJob job, long completSize, long speed) {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.progress");
            intent.putExtra("id",job.getId());
            intent.putExtra("offset",completSize);
            intent.putExtra("speed",speed);
            sendBroadcast(intent);
        }

        @Override
        public void onEnd(WDownloadJob job) {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.onend");
            intent.putExtra("id",job.getId());
            sendBroadcast(intent);
            Downloader.GetInstence().SaveDownloadJob(DownloadService.this, DOWNLOAD_LOG_FILE );
        }

        @Override
        public void onError(WDownloadJob job,String error) {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.onerror");
            intent.putExtra("id",job.getId());
            // The msg extra is left out when error is null, so receivers must handle a missing
            // msg.
            if (error != null)
                intent.putExtra("msg",error);
            sendBroadcast(intent);
        }

        @Override
        public void onRemoveJob(WDownloadJob job) {
            Intent intent = new Intent();
            intent.setAction("com.melterex.download.service.onremove");
            intent.putExtra("id",job.getId());
            sendBroadcast(intent);
            Downloader.GetInstence().SaveDownloadJob(DownloadService.this, DOWNLOAD_LOG_FILE );
        }

    }

    public boolean IsWifiDownload() {
        return mWifiDownload;
    }

    public void setWifiDownload(boolean enable) {
        mWifiDownload = enable;
    }

}
