/*
 * Turns download-service broadcasts into method calls on listeners that the app registers under
 * integer keys. onReceive matches the intent action against the action constants, unpacks that
 * action's extras, and a private helper forwards the values to every registered listener. The
 * speed-time-ready action is the exception: its cookie goes to the application object instead of
 * the listeners. The most recently constructed receiver is kept in a static field so other code
 * can register listeners on the instance that actually receives broadcasts.
 */
package com.melterex.melterex.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.melterex.melterex.MyApp;
import com.melterex.wdownloader.WDownloadJob;

public class SpeedDownloaderReceiver extends BroadcastReceiver
{
    /**
     * Set by the constructor; GetInstence returns null until a receiver has been constructed.
     */
    private static SpeedDownloaderReceiver receiver = null;
    /**
     * Listeners keyed by a caller-chosen int, so each registrant holds one slot it can replace or
     * clear with setListener.
     */
    private SparseArray<DownloadServiceListener> listener = new SparseArray<>();

    /**
     * Action names that senders must use exactly; each one selects a branch in onReceive and,
     * through it, a listener callback.
     */
    public static final String SPEED_DOWN_SERVICE_ACTION_ONBEGIN = "com.melterex.download.service.onbegin";
    public static final String SPEED_DOWN_SERVICE_ACTION_ONEND = "com.melterex.download.service.onend";
    public static final String SPEED_DOWN_SERVICE_ACTION_ONADD = "com.melterex.download.service.onadd";
    public static final String SPEED_DOWN_SERVICE_ACTION_ONSTATE = "com.melterex.download.service.onstate";
    public static final String SPEED_DOWN_SERVICE_ACTION_PROGRESS = "com.melterex.download.service.progress";
    public static final String SPEED_DOWN_SERVICE_ACTION_ONERROR = "com.melterex.download.service.onerror";
    public static final String SPEED_DOWN_SERVICE_ACTION_ONREMOVE = "com.melterex.download.service.onremove";
    public static final String SPEED_DOWN_SERVICE_ACTION_SPEEDTIME_READY = "com.melterex.download.service.speedtime.ready";


    public SpeedDownloaderReceiver()
    {
        // Each new instance overwrites the static reference, so listeners registered on an older
        // instance stop receiving events routed through GetInstence.
        receiver = this;
    }

    public interface DownloadServiceListener
    {
        void onAddJob(int id);

        void onRemoveJob( int id);

        void onBeginDownload(int id);

        void onEnd(int id);

        void onStateReport(int id, WDownloadJob.JOB_STATUS status);

        void onProgress(int id, long offset, long speed);

        void onError(int id, String msg);
    }

    public static SpeedDownloaderReceiver  GetInstence()
    {
        return receiver;
    }

    public void onReceive(Context context, Intent intent)
    {
        // A missing "id" extra reads as 0.
        if(SPEED_DOWN_SERVICE_ACTION_ONBEGIN.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            // Begin and end events with id 0, which also covers a missing extra, are dropped. The
            // other job events forward 0 unchanged.
            if(id!=0) {
                onBeginDownload(id);
            }
        }
        else if(SPEED_DOWN_SERVICE_ACTION_ONEND.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            if(id!=0) {
                onEnd(id);
            }
        }
        else if(SPEED_DOWN_SERVICE_ACTION_ONADD.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            onAdd(id);
        }
        else if(SPEED_DOWN_SERVICE_ACTION_ONSTATE.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            // The "state" extra must be the exact name of a JOB_STATUS constant, for example one
            // produced by the enum's name(); any other text makes valueOf throw.
            WDownloadJob.JOB_STATUS state = WDownloadJob.JOB_STATUS.valueOf( intent.getStringExtra("state") );
            onStateReport(id,state);
        }
        else if(SPEED_DOWN_SERVICE_ACTION_PROGRESS.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            // Missing offset or speed extras arrive as 0, which listeners cannot tell apart from
            // real zero values.
            long offset = intent.getLongExtra("offset", 0);
            long speed = intent.getLongExtra("speed",0);
            onProgress(id, offset,speed );
        }
        else if(SPEED_DOWN_SERVICE_ACTION_ONERROR.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            String msg = intent.getStringExtra("msg");
            onError( id, msg );
        }
        else if(SPEED_DOWN_SERVICE_ACTION_ONREMOVE.equals(intent.getAction()))
        {
            int id = intent.getIntExtra("id", 0);
            onRemoveJob( id );
        } else if(SPEED_DOWN_SERVICE_ACTION_SPEEDTIME_READY.equals(intent.getAction()))
        {
            String cookie = intent.getStringExtra("cookie");
            // The cookie is not passed to listeners; it only updates the application-wide cookie.
            onSpeedtimeReady( cookie );
        }
    }

    private void onSpeedtimeReady(String cookie)
    {
        MyApp.theApp.setCookie(cookie);
    }

    private void onRemoveJob(int id)
    {
        // Every fan-out helper walks the SparseArray by index and looks each listener up by its
        // key, so listeners are called in ascending key order.
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onRemoveJob(id);
        }
    }

    private void onError(int id, String msg)
    {
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onError(id,msg);
        }
    }

    private void onProgress(int id, long offset, long speed)
    {
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onProgress(id,offset,speed);
        }
    }

    private void onStateReport(int id, WDownloadJob.JOB_STATUS state)
    {
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onStateReport(id,state);
        }
    }

    private void onAdd(int id)
    {
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onAddJob(id);
        }
    }

    private void onBeginDownload(int id)
    {
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onBeginDownload(id);
        }
    }

    private void onEnd(int id)
    {
        for(int i=0;i<listener.size();i++)
        {
            int rid = listener.keyAt(i);
            listener.get(rid).onEnd(id);
        }
    }


    /**
     * Passing null unregisters key. A non-null listener replaces whatever was stored
     * under that key.
     */
    public void setListener(DownloadServiceListener listener,int key)
    {
        // Removing a key that was never registered has no effect.
        if(listener==null) {
            this.listener.remove(key);
        }
        else{
            this.listener.put(key,listener);
        }
    }
}
