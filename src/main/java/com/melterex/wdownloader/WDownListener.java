package com.melterex.wdownloader;

/**
 * What WDEngine reports about its jobs. onStartJob may refuse a job by setting it to tsError.
 */
public interface WDownListener {
    void onStartJob(WDownloadJob job);

    void onStateReport(WDownloadJob job, WDownloadJob.JOB_STATUS status);

    void onError(WDownloadJob job, String msg);

    void onProgress(WDownloadJob job, long completSize, long speed);

    void onEnd(WDownloadJob job);
}
