/*
 * Service-side implementation of the ISpeedDownloader remote interface that forwards every call to
 * one of three places: the Downloader singleton for the job queue, the owning DownloadService for
 * notification and Wi-Fi settings, or SpeedTime.theTime for speed orders. Jobs arrive as JSON
 * strings and are referred to afterwards only by their integer id. The per-job getters answer 0 or
 * null when the id is unknown. Results from SpeedTime reach the client through the
 * ISpeedTimeCallback it passed in. A RemoteException raised while calling back is printed and
 * swallowed.
 */
package com.melterex.melterex.Service;

import android.os.RemoteException;

import com.melterex.wdownloader.WDownloadJob;

import org.json.JSONException;
import org.json.JSONObject;

class DownloadServiceBinder extends ISpeedDownloader.Stub {

    /**
     * The service that created this binder; only the notification and Wi-Fi calls go back to it.
     */
    private final DownloadService sevice;

    public DownloadServiceBinder(DownloadService sevice){
        this.sevice = sevice;
    }

    @Override
    public void connected()  {
        // The notification stays hidden while a client is bound; disconnected() shows it again.
        sevice.HideNotification();
    }

    @Override
    public void disconnected()  {
        sevice.ShowNotification();
    }

    @Override
    public int getJobCount()  {
        return Downloader.GetInstence().getJobCount();
    }

    @Override
    public int getFinishedCount() {
        return Downloader.GetInstence().getFinishedCount();
    }

    @Override
    public int[] getJobs()  {
        return Downloader.GetInstence().getJobs();
    }

    @Override
    public int[] getFinishedJobs()  {
        return Downloader.GetInstence().getFinishedJobs();
    }

    @Override
    public void stop()  {
        Downloader.GetInstence().Stop();
    }

    @Override
    public void start() {
        Downloader.GetInstence().Start();
    }

    @Override
    public void setMaxTaskCount(int count) {
        Downloader.GetInstence().setMaxTaskCount(count);
    }

    @Override
    public void removeJob(int jobId, boolean bDeleteFile) {
        Downloader.GetInstence().removeJob(jobId, bDeleteFile);
    }

    @Override
    public void pauseJob(int jobId) {
        Downloader.GetInstence().pauseJob(jobId);
    }

    @Override
    public void enqueueJob(int jobId){
        Downloader.GetInstence().enqueueJob(jobId);
    }

    /**
     * Parses the JSON, builds the job with LoadFromJson, queues it with the flag true and returns
     * its id.
     */
    @Override
    public int addJob(String job)  {
        try {
            JSONObject jobJson=new JSONObject(job);
            BaiduShareDownloadJob jobObject = BaiduShareDownloadJob.LoadFromJson(jobJson);
            Downloader.GetInstence().addJob(jobObject, true);
            return jobObject.getId();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when the JSON is malformed; the client-side addJob uses the same 0 for its
        // own failures.
        return 0;
    }

    @Override
    public void setWifiDownload(boolean bWifiDownload)  {
        sevice.setWifiDownload(bWifiDownload);
    }

    @Override
    public long getJobSize(int jobId) {
        // Looks up the job by id on every call, so a removed job yields 0 rather than stale data.
        WDownloadJob job=Downloader.GetInstence().getJob(jobId);
        if(job!=null) return job.getSize();
        return 0;
    }

    @Override
    public long getDownloadSize(int jobId) {
        WDownloadJob job=Downloader.GetInstence().getJob(jobId);
        if(job!=null) return job.getDownloadSize();
        return 0;
    }

    @Override
    public String getFileName(int jobId) {
        WDownloadJob job=Downloader.GetInstence().getJob(jobId);
        if(job!=null) return job.getFileName();
        return null;
    }

    @Override
    public String getStatus(int jobId) {
        WDownloadJob job=Downloader.GetInstence().getJob(jobId);
        // The status crosses the process boundary as the enum constant's name; the client turns it
        // back with valueOf.
        if(job!=null) return job.getStatus().toString();
        return null;
    }

    @Override
    public String getSavePath(int jobId)  {
        WDownloadJob job=Downloader.GetInstence().getJob(jobId);
        if(job!=null) return job.getSavePath();
        return null;
    }

    @Override
    public String getErrorMsg(int jobId) {
        WDownloadJob job=Downloader.GetInstence().getJob(jobId);
        if(job!=null) return job.getErrorMsg();
        return null;
    }

    @Override
    public boolean Order(String baiduPan, int fileCount, final ISpeedTimeCallback callback) {
        // Wraps the remote callback in a local SpeedOrderListener so that SpeedTime only deals
        // with an in-process listener.
        return  SpeedTime.theTime.Order(baiduPan,fileCount,new SpeedTime.SpeedOrderListener(){
            @Override
            public boolean StopQuery() {
                try {
                    return callback.StopQuery();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // If the client cannot be reached, the listener answers true, the same as a client
                // asking to stop the query.
                return true;
            }

            @Override
            public void OpenPayUrl(String Url) {
                try {
                    callback.OpenPayUrl(Url);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void SpeedOrderDown(String orderKey) {
                try {
                    callback.SpeedOrderDown(orderKey);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public String ChangeOrderKey(String key,final ISpeedTimeCallback callback) {
        SpeedTime.theTime.ChangeOrderKey(key,new SpeedTime.ChangeOrderKeyListener() {
            @Override
            public void onDown(String key) {
                try {
                    callback.ChangeOrderKeyDown(key);
                }   catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        // Always returns null; the new key reaches the client only through ChangeOrderKeyDown on
        // the callback.
        return null;
    }

    @Override
    public boolean CanSpeed() {
        return SpeedTime.theTime.CanSpeed();
    }

    @Override
    public float GetLeftSize() {
        return SpeedTime.theTime.GetLeftSize();
    }

    @Override
    public int GetLeftTime() {
        return SpeedTime.theTime.GetLeftTime();
    }
}
