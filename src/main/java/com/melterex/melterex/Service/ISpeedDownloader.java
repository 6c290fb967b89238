/*
 * Declares the calls a client makes on the download service. These cover job counts and id lists,
 * starting, stopping, pausing, queuing and removing jobs, and each job's size, name, status, path
 * and error text. They also include the speed-order calls with their callback. Stub ties an
 * implementation to a Binder under one descriptor, so asInterface can hand the same object back.
 */
package com.melterex.melterex.Service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of DownloadService. The service runs in the app's own process, so a client
 * always gets the service's Stub itself from asInterface.
 */
public interface ISpeedDownloader extends IInterface
{
    public static abstract class Stub extends Binder implements ISpeedDownloader
    {
        /**
         * The key that attachInterface registers and asInterface queries; both must use this same
         * string.
         */
        private static final String DESCRIPTOR = "com.melterex.melterex.Service.ISpeedDownloader";

        public Stub()
        {
            // Registers this object so that queryLocalInterface(DESCRIPTOR) on it returns itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISpeedDownloader asInterface(IBinder obj)
        {
            if ((obj==null)) {
                return null;
            }
            // A binder from another process answers queryLocalInterface with null, so asInterface
            // then returns null.
            return (ISpeedDownloader) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder()
        {
            // The Stub is itself the Binder, so it returns itself.
            return this;
        }
    }

    void connected() throws RemoteException;

    void disconnected() throws RemoteException;

    int getJobCount() throws RemoteException;

    int getFinishedCount() throws RemoteException;

    int[] getJobs() throws RemoteException;

    int[] getFinishedJobs() throws RemoteException;

    void stop() throws RemoteException;

    void start() throws RemoteException;

    void setMaxTaskCount(int count) throws RemoteException;

    void removeJob(int jobId, boolean bDeleteFile) throws RemoteException;

    void pauseJob(int jobId) throws RemoteException;

    void enqueueJob(int jobId) throws RemoteException;

    int addJob(String job) throws RemoteException;

    void setWifiDownload(boolean bWifiDownload) throws RemoteException;

    long getJobSize(int jobId) throws RemoteException;

    long getDownloadSize(int jobId) throws RemoteException;

    String getFileName(int jobId) throws RemoteException;

    String getStatus(int jobId) throws RemoteException;

    String getSavePath(int jobId) throws RemoteException;

    String getErrorMsg(int jobId) throws RemoteException;

    boolean Order(String baiduPan, int fileCount, ISpeedTimeCallback callback) throws RemoteException;

    String ChangeOrderKey(String key, ISpeedTimeCallback callback) throws RemoteException;

    boolean CanSpeed() throws RemoteException;

    float GetLeftSize() throws RemoteException;

    int GetLeftTime() throws RemoteException;
}
