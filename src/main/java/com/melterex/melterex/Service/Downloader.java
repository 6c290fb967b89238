package com.melterex.melterex.Service;

import android.content.Context;

import com.melterex.melterex.AppConfig;
import com.melterex.utils.FileMem;
import com.melterex.wdownloader.WDEngine;
import com.melterex.wdownloader.WDownloadJob;
import com.melterex.wdownloader.WDownloadJob.JOB_STATUS;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The download engine of DownloadService: keeps the jobs that are not finished and the finished
 * ones, drives them through WDEngine and reports to its listener. Engine callbacks come from the
 * engine's threads, so the lists are guarded by this object.
 */
class Downloader extends WDEngine {

    private static Downloader instence;

    private final List<WDownloadJob> jobs = new ArrayList<>();
    private final List<WDownloadJob> finished = new ArrayList<>();
    private DownloaderListener listener;

    private Downloader(Context context) {
        super(context);
        setMaxTaskCount(AppConfig.Config.getMaxTaskCount());
    }

    /**
     * Built on the first call with the service's context; later calls return the same instance.
     */
    static synchronized Downloader GetInstence(Context context) {
        if (instence == null) {
            instence = new Downloader(context);
        }
        return instence;
    }

    static Downloader GetInstence() {
        return instence;
    }

    /**
     * One listener is kept; id names it for the caller and is not used otherwise.
     */
    void setListener(DownloaderListener listener, int id) {
        this.listener = listener;
        setListener(listener);
    }

    synchronized int getJobCount() {
        return jobs.size();
    }

    synchronized int getFinishedCount() {
        return finished.size();
    }

    int[] getJobs() {
        return ids(jobs);
    }

    int[] getFinishedJobs() {
        return ids(finished);
    }

    private synchronized int[] ids(List<WDownloadJob> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i).getId();
        }
        return result;
    }

    synchronized WDownloadJob getJob(int id) {
        for (WDownloadJob job : jobs) {
            if (job.getId() == id) return job;
        }
        for (WDownloadJob job : finished) {
            if (job.getId() == id) return job;
        }
        return null;
    }

    /**
     * A finished job goes straight to the finished list; any other one is started at once when
     * start is set.
     */
    void addJob(WDownloadJob job, boolean start) {
        boolean done = job.getStatus() == JOB_STATUS.tsComplete;
        synchronized (this) {
            (done ? finished : jobs).add(job);
        }
        listener.onAddJob(job);
        if (start && !done) {
            enqueueJob(job.getId());
        }
    }

    /**
     * Queues the job again; a job that ran before gets a new engine task, which goes on from the
     * bytes already on disk.
     */
    void enqueueJob(int id) {
        WDownloadJob job = getJob(id);
        if (job == null || job.getStatus() == JOB_STATUS.tsComplete) return;
        if (job.getNativeHandle() != 0) {
            remove(job, false);
            job.setNativeHandle(0);
        }
        startJob(job);
    }

    void pauseJob(int id) {
        WDownloadJob job = getJob(id);
        if (job == null || job.getStatus() == JOB_STATUS.tsComplete) return;
        if (job.getNativeHandle() == 0 || !cancelJob(job)) {
            onStateReport(job, JOB_STATUS.tsPaused);
        }
    }

    void removeJob(int id, boolean deleteFile) {
        WDownloadJob job = getJob(id);
        if (job == null) return;
        if (job.getNativeHandle() != 0) {
            remove(job, deleteFile);
        }
        if (deleteFile) {
            new File(job.getSavePath(), job.getFileName()).delete();
        }
        synchronized (this) {
            jobs.remove(job);
            finished.remove(job);
        }
        job.setStatus(JOB_STATUS.tsRemoved);
        listener.onRemoveJob(job);
    }

    /**
     * Starts every job that is not finished: jobs that never ran get their engine task first.
     */
    @Override
    public void Start() {
        List<WDownloadJob> waiting;
        synchronized (this) {
            waiting = new ArrayList<>(jobs);
        }
        for (WDownloadJob job : waiting) {
            if (job.getNativeHandle() == 0) {
                newTask(job);
            }
        }
        super.Start();
    }

    @Override
    protected void onStateReport(WDownloadJob job, JOB_STATUS state) {
        super.onStateReport(job, state);
        if (state == JOB_STATUS.tsPaused || state == JOB_STATUS.tsError) {
            checkDone();
        }
    }

    @Override
    protected void onEnd(WDownloadJob job) {
        synchronized (this) {
            if (jobs.remove(job)) {
                finished.add(job);
            }
        }
        super.onEnd(job);
        checkDone();
    }

    private void checkDone() {
        synchronized (this) {
            for (WDownloadJob job : jobs) {
                JOB_STATUS s = job.getStatus();
                if (s == JOB_STATUS.tsWaiting || s == JOB_STATUS.tsDownloading || s == JOB_STATUS.tsPrepare) return;
            }
        }
        listener.onDone();
    }

    void SaveDownloadJob(Context context, String file) {
        JSONArray array = new JSONArray();
        List<WDownloadJob> all = new ArrayList<>();
        synchronized (this) {
            all.addAll(jobs);
            all.addAll(finished);
        }
        try {
            for (WDownloadJob job : all) {
                array.put(((BaiduShareDownloadJob) job).Job2Json());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        FileMem.saveTextFile(new File(context.getFilesDir(), file).getPath(), array.toString());
    }

    /**
     * Reloads the saved jobs without reporting them; a job that had not finished comes back
     * paused.
     */
    void LoadDownloadJob(Context context, String file) {
        String text = FileMem.readTextFile(new File(context.getFilesDir(), file).getPath());
        if (text == null) return;
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                BaiduShareDownloadJob job = BaiduShareDownloadJob.LoadFromJson(array.getJSONObject(i));
                if (job == null) continue;
                synchronized (this) {
                    if (job.getStatus() == JOB_STATUS.tsComplete) {
                        finished.add(job);
                    } else {
                        job.setStatus(JOB_STATUS.tsPaused);
                        jobs.add(job);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
