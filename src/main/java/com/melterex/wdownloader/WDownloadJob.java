/*
 * Abstract base of a download job. Subclasses supply the source URLs, target file, connection
 * count, checksum and headers. This class holds the state that the engine and its caller read and
 * write from different threads.
 */
package com.melterex.wdownloader;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download: where it comes from and goes to (given by the subclass), and what the engine
 * reports on it. Each job gets a process-wide unique, non-zero id.
 */
public abstract class WDownloadJob {

    /**
     * The order is the one of DownloadListAdapter.StatusString, which is indexed by ordinal.
     */
    public enum JOB_STATUS {
        /**
         * tsNone is the status every new job starts with.
         */
        tsNone,
        tsWaiting,
        tsDownloading,
        tsStoping,
        tsPaused,
        tsComplete,
        tsError,
        tsPrepare,
        tsRemoved
    }

    /**
     * Shared by all jobs; incrementAndGet makes the first id 1, the next 2, and so on, without
     * locking.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    private final int id = lastId.incrementAndGet();
    /**
     * volatile because the engine's threads write these while other threads read them, so each
     * read sees the latest write.
     */
    private volatile JOB_STATUS status = JOB_STATUS.tsNone;
    /**
     * Zero means the job has no engine task yet; Downloader checks it before creating or removing
     * one.
     */
    private volatile long nativeHandle;
    private volatile long size;
    private volatile long downloadSize;
    private volatile long speed;
    private volatile String errorMsg;
    private int retryTimes;
    private boolean onlyWifi;

    public abstract String getUrl();

    public abstract String getSavePath();

    public abstract String getFileName();

    public abstract int getMaxConnections();

    public abstract boolean isNeedCheckMD5();

    public abstract String getMD5();

    public abstract Map<String, String> getHttpHeader();

    public abstract List<String> getUrls();

    public int getId() {
        return id;
    }

    public JOB_STATUS getStatus() {
        return status;
    }

    public void setStatus(JOB_STATUS status) {
        this.status = status;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setOnlyWifi(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
    }
}
