package com.melterex.melterex.Service;

import com.melterex.wdownloader.WDownListener;
import com.melterex.wdownloader.WDownloadJob;

/**
 * What Downloader reports: the engine's job events, plus jobs added and removed, and onDone once
 * no job is left waiting or downloading.
 */
public abstract class DownloaderListener implements WDownListener {
    public abstract void onAddJob(WDownloadJob job);

    public abstract void onRemoveJob(WDownloadJob job);

    public abstract void onDone();
}
