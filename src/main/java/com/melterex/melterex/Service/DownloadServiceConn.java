/*
 * Client-side singleton ServiceConnection that holds the ISpeedDownloader proxy once the service
 * is bound and wraps each remote call for the UI. Every wrapper checks that the proxy exists,
 * forwards the call and catches RemoteException. On failure it returns a default: 0, null, false
 * or tsNone. The same instance from GetInstence must be the connection passed when binding. Until
 * onServiceConnected runs, every call is a no-op that returns the default. FreeInstence tells the
 * service the client is leaving and drops the singleton. onServiceDisconnected clears the proxy
 * and finishes the main activity.
 */
package com.melterex.melterex.Service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.melterex.melterex.AppConfig;
import com.melterex.melterex.MainActivity;
import com.melterex.wdownloader.WDownloadJob;

import org.json.JSONException;

public class DownloadServiceConn implements ServiceConnection{

    /**
     * Created on the first GetInstence and cleared by FreeInstence; a later GetInstence makes a
     * fresh object whose proxy stays null until a new bind completes.
     */
    private static DownloadServiceConn conn=null;

    /**
     * Null before onServiceConnected and after onServiceDisconnected; this is why each wrapper
     * tests it first.
     */
    private ISpeedDownloader downloader=null;

    private DownloadServiceConn(){
    }

    public static DownloadServiceConn GetInstence(){
        if (conn==null) {
            conn = new DownloadServiceConn();
        }
        return conn;
    }

    public static void FreeInstence(){
        if (conn!=null && conn.downloader!=null) {
            try {
                // Lets the service show its notification again, since no client is watching it any
                // more.
                conn.downloader.disconnected();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // The singleton is dropped even when the disconnected call failed or no proxy existed.
        conn=null;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        downloader= ISpeedDownloader.Stub.asInterface(iBinder);
        try {
            // connected() runs first so the service hides its notification. The stored Wi-Fi
            // setting is then pushed, which keeps the service in step with AppConfig after every
            // new bind.
            downloader.connected();
            downloader.setWifiDownload(AppConfig.Config.IsWifiDownload());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        downloader=null;
        // Losing the service closes the main activity as well as clearing the proxy.
        MainActivity.GetMainActivity().finish();
    }

    public int getFinishedCount(){
        if(downloader!=null){
            try {
                return  downloader.getFinishedCount();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void Stop(){
        if(downloader!=null){
            try {
                downloader.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void Start(){
        if(downloader!=null){
            try {
                downloader.start();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void setMaxTaskCount(int MaxTaskCount){
        if(downloader!=null){
            try {
                downloader.setMaxTaskCount(MaxTaskCount);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public int getJobCount(){
        if(downloader!=null){
            try {
                return downloader.getJobCount();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public void removeJob(int job_id, boolean bRemoveFile) {
        if(downloader!=null){
            try {
                downloader.removeJob(job_id,bRemoveFile);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void pauseJob(int job_id){
        if(downloader!=null){
            try {
                downloader.pauseJob(job_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void enqueueJob(int job_id){
        if(downloader!=null){
            try {
                downloader.enqueueJob(job_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serializes the job to JSON locally. If that fails, it returns 0 without contacting the
     * service. It also returns 0 when unbound or when the remote call fails, and passes through
     * the service's own 0 for JSON it cannot parse.
     */
    public int addJob(BaiduShareDownloadJob newJob) {
        if (downloader!=null){
            String jobString = null;
            try {
                jobString = newJob.Job2JsonStr();
            } catch (JSONException e) {
                e.printStackTrace();
                return 0;
            }
            try {
                return downloader.addJob(jobString);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Returns null, not an empty array, when unbound or on a remote failure, so callers must check
     * before iterating.
     */
    public int[] getFinishedJobs() {
        if(downloader!=null){
            try {
                return downloader.getFinishedJobs();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Same null rule as getFinishedJobs.
     */
    public int []getJobs(){
        if(downloader!=null){
            try {
                return downloader.getJobs();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void setWifiDownload(boolean bWifiOnly){
        if(downloader!=null){
            try {
                downloader.setWifiDownload(bWifiOnly);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean contains(String fileName)  {
       return false;
    }

    /**
     * This and the methods below reach the proxy through GetInstence() rather than this. The two
     * are the same object only when the caller obtained this instance from GetInstence.
     */
    public long getSize(int job_id)  {
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.getJobSize(job_id);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Null means unbound, a remote failure, or an id the service does not know.
     */
    public String getFileName(int jobId){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.getFileName(jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public WDownloadJob.JOB_STATUS getStatus(int jobId) {
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                String status = DownloadServiceConn.GetInstence().downloader.getStatus(jobId);
                // the service answers null for an unknown job
                if (status != null) return WDownloadJob.JOB_STATUS.valueOf(status);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // tsNone covers three cases: unbound, a remote failure, or an id the service does not
        // know.
        return WDownloadJob.JOB_STATUS.tsNone;
    }

    public long getDownloadSize(int jobId) {
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.getDownloadSize(jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    public String getSavePath(int jobId){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.getSavePath(jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getErrorMsg(int jobId){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.getErrorMsg(jobId);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The service's return value is not used; the new key is delivered later through
     * ChangeOrderKeyDown on the callback.
     */
    public void ChangeOrderKey(String key, ISpeedTimeCallback callback){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                DownloadServiceConn.GetInstence().downloader.ChangeOrderKey(key,callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * false when unbound, so the UI treats a missing service as no speed available.
     */
    public boolean CanSpeed(){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.CanSpeed();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public float GetLeftSize(){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.GetLeftSize();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0.0f;
    }

    /**
     * The boolean the service returns is discarded; progress is reported only through the
     * callback's StopQuery, OpenPayUrl and SpeedOrderDown calls.
     */
    public void Order(String baiduPan, int fileCount, ISpeedTimeCallback callback){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                DownloadServiceConn.GetInstence().downloader.Order(baiduPan,fileCount,callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Forwards to GetLeftTime on the service; returns 0 when unbound or on a remote failure.
     */
    public int GetLefttime(){
        if (DownloadServiceConn.GetInstence().downloader!=null){
            try {
                return DownloadServiceConn.GetInstence().downloader.GetLeftTime();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }
}
