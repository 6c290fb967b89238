/*
 * Stand-in for the native library "downloader" (WDEngine's native methods), which cannot be had
 * here. A Robolectric shadow registered in robolectric.properties, so every test and the start use
 * it. It really downloads: each task runs on its own thread, resumes with Range from the bytes on
 * disk, keeps its status and progress and reports through WDEngine's callbacks; at most
 * WDO_TaskRunCount tasks run at once. The traffic figures belong to the billing service and answer
 * unpaid: 0 left, whatever order key it is given.
 */
package com.melterex.wdownloader;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Tracks download tasks in one static map keyed by increasing handles, and InitWDLib must run
 * before any task starts, since runTask calls the engine without a null check. TaskStart marks a
 * task waiting, and schedule gives threads to waiting tasks in handle order up to runCount. Each
 * thread asks engine.onStart, then downloads, and its normal exits go through finish, which clears
 * the thread, reports status and end, and calls schedule again so the next waiting task can start.
 * TaskStop pauses a waiting task at once but only raises the stop flag on a running one. Callbacks
 * fire only while that same task object is still in the map, so a removed task reports nothing.
 */
@Implements(WDEngine.class)
public class ShadowWDEngine {
    // Status numbers as WDEngine.NativeStatus reads them.
    private static final int NONE = 0, WAITING = 1, DOWNLOADING = 2, STOPPING = 4, PAUSED = 5, ERROR = 6, COMPLETE = 7;
    private static final int ERR_CANCEL = 2, ERR_NO_TASK = 6;

    private static WDEngine engine;
    private static final Map<Long, Task> tasks = new ConcurrentSkipListMap<>();
    private static long lastHandle;
    private static int runCount = 3;
    private static volatile int progressInterval = 1000;
    // Billing: nothing here or in the app sets these.
    private static float leftOrderSize;
    private static int leftOrderTime;

    private static class Task {
        final long handle;
        final String url;
        final File file;
        String userAgent;
        long threads = 1;
        volatile int status = NONE;
        volatile long size;
        volatile long downSize;
        volatile int speed;
        volatile int errorCode;
        volatile boolean stop;
        Thread thread;

        Task(long handle, String url, String dir, String name) {
            this.handle = handle;
            this.url = url;
            this.file = new File(dir, name);
        }
    }

    @Resetter
    public static synchronized void reset() {
        for (Task task : tasks.values()) {
            task.stop = true;
        }
        tasks.clear();
        engine = null;
        runCount = 3;
        progressInterval = 1000;
        leftOrderSize = 0;
        leftOrderTime = 0;
    }

    @Implementation
    protected static void InitSpeedTime(Context app, String apk) {
    }

    @Implementation
    protected static synchronized void InitWDLib(Context app, WDEngine wdEngine) {
        engine = wdEngine;
    }

    @Implementation
    protected static void ChangeOrderKey(String order) {
    }

    @Implementation
    protected static float GetLeftOrderSize() {
        return leftOrderSize;
    }

    @Implementation
    protected static int GetLeftOrderTime() {
        return leftOrderTime;
    }

    @Implementation
    protected static int SetTaskBlackUrl(String hosts, String parts, long size, long range) {
        return 0;
    }

    @Implementation
    protected static void FreeWDLib() {
        WDStop();
    }

    @Implementation
    protected static synchronized int SetGlobalOption(int op, long value) {
        if (op == 202) {
            runCount = (int) Math.max(1, value);
            schedule();
        }
        return 0;
    }

    @Implementation
    protected static synchronized long TaskCreate(String url, String directw, String fileName) {
        if (url == null || url.isEmpty()) return 0;
        long handle = ++lastHandle;
        tasks.put(handle, new Task(handle, url, directw, fileName));
        return handle;
    }

    @Implementation
    protected static synchronized int SetTaskOption(long taskhandle, int op, long value) {
        Task task = tasks.get(taskhandle);
        if (task == null) return ERR_NO_TASK;
        if (op == 201) task.threads = value;
        return 0;
    }

    @Implementation
    protected static synchronized int SetTaskOption(long taskhandle, int op, String value) {
        Task task = tasks.get(taskhandle);
        if (task == null) return ERR_NO_TASK;
        if (op == 109) task.userAgent = value;
        return 0;
    }

    @Implementation
    protected static int TaskStart(long taskhandle) {
        Task task;
        synchronized (ShadowWDEngine.class) {
            task = tasks.get(taskhandle);
            if (task == null) return ERR_NO_TASK;
            if (task.status == WAITING || task.thread != null) return 0;
            task.status = WAITING;
            task.stop = false;
        }
        statusChanged(task);
        schedule();
        return 0;
    }

    @Implementation
    protected static int TaskStop(long taskhandle) {
        Task task;
        synchronized (ShadowWDEngine.class) {
            task = tasks.get(taskhandle);
            if (task == null) return ERR_NO_TASK;
            if (task.thread != null) {
                // The running thread sees the flag, ends paused and calls onEnd itself.
                task.stop = true;
                return 0;
            }
            if (task.status != WAITING) return 0;
            task.status = PAUSED;
        }
        statusChanged(task);
        ended(task);
        return 0;
    }

    @Implementation
    protected static int WDStart() {
        List<Long> handles;
        synchronized (ShadowWDEngine.class) {
            handles = new ArrayList<>(tasks.keySet());
        }
        for (long handle : handles) {
            Task task = tasks.get(handle);
            if (task != null && task.status != COMPLETE) TaskStart(handle);
        }
        return 0;
    }

    @Implementation
    protected static int WDStop() {
        List<Long> handles;
        synchronized (ShadowWDEngine.class) {
            handles = new ArrayList<>(tasks.keySet());
        }
        for (long handle : handles) {
            TaskStop(handle);
        }
        return 0;
    }

    @Implementation
    protected static int TaskRemove(long taskhandle, boolean removefile) {
        Task task;
        synchronized (ShadowWDEngine.class) {
            task = tasks.remove(taskhandle);
            if (task == null) return ERR_NO_TASK;
            task.stop = true;
        }
        Thread thread = task.thread;
        if (thread != null) {
            try {
                thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (removefile) task.file.delete();
        schedule();
        return 0;
    }

    @Implementation
    protected static boolean TaskSaveStatusFile(long taskhandle, String statusfile) {
        // What a task has fetched stays in its file, from which a new task resumes.
        return tasks.containsKey(taskhandle);
    }

    @Implementation
    protected static int TaskStatus(long taskhandle) {
        Task task = tasks.get(taskhandle);
        return task == null ? NONE : task.status;
    }

    @Implementation
    protected static long GetTaskSize(long taskhandle) {
        Task task = tasks.get(taskhandle);
        return task == null ? 0 : task.size;
    }

    @Implementation
    protected static long GetTaskDownSize(long taskhandle) {
        Task task = tasks.get(taskhandle);
        return task == null ? 0 : task.downSize;
    }

    @Implementation
    protected static int GetTaskErrorCode(long taskhandle) {
        Task task = tasks.get(taskhandle);
        return task == null ? ERR_NO_TASK : task.errorCode;
    }

    @Implementation
    protected static int GetTaskDownSpeed(long taskhandle) {
        Task task = tasks.get(taskhandle);
        return task == null ? 0 : task.speed;
    }

    @Implementation
    protected static void SetProgressInterval(int pi) {
        progressInterval = pi;
    }

    /** Starts waiting tasks, oldest handle first, while fewer than runCount run. */
    private static synchronized void schedule() {
        int running = 0;
        for (Task task : tasks.values()) {
            if (task.thread != null) running++;
        }
        for (final Task task : tasks.values()) {
            if (running >= runCount) break;
            if (task.status != WAITING || task.thread != null) continue;
            running++;
            task.thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runTask(task);
                }
            }, "downloader-" + task.handle);
            task.thread.start();
        }
    }

    private static void runTask(Task task) {
        try {
            if (!engine.onStart(task.handle)) {
                task.errorCode = ERR_CANCEL;
                finish(task, ERROR);
                return;
            }
            if (task.stop) {
                finish(task, PAUSED);
                return;
            }
            task.status = DOWNLOADING;
            statusChanged(task);
            download(task);
        } catch (RuntimeException e) {
            e.printStackTrace();
            task.errorCode = 1;
            finish(task, ERROR);
        }
    }

    private static void download(Task task) {
        long have = task.file.isFile() ? task.file.length() : 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(task.url).openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (task.userAgent != null) conn.setRequestProperty("User-Agent", task.userAgent);
            if (have > 0) conn.setRequestProperty("Range", "bytes=" + have + "-");
            int code = conn.getResponseCode();
            boolean append;
            if (code == 206) {
                String range = conn.getHeaderField("Content-Range");
                task.size = Long.parseLong(range.substring(range.lastIndexOf('/') + 1).trim());
                append = true;
            } else if (code == 200) {
                task.size = conn.getContentLengthLong();
                have = 0;
                append = false;
            } else if (code == 416 && have > 0) {
                // The file on disk is already whole.
                task.size = task.downSize = have;
                engine.onInfoReady(task.handle);
                finish(task, COMPLETE);
                return;
            } else {
                task.errorCode = 1000 + code;
                finish(task, ERROR);
                return;
            }
            task.downSize = have;
            engine.onInfoReady(task.handle);
            OutputStream out;
            try {
                task.file.getParentFile().mkdirs();
                out = new FileOutputStream(task.file, append);
            } catch (FileNotFoundException e) {
                task.errorCode = task.file.getParentFile().isDirectory() ? 2013 : 2002;
                finish(task, ERROR);
                return;
            }
            try (InputStream in = conn.getInputStream(); OutputStream o = out) {
                byte[] buf = new byte[16384];
                long last = System.currentTimeMillis();
                long lastSize = task.downSize;
                int n;
                while ((n = in.read(buf)) != -1) {
                    o.write(buf, 0, n);
                    task.downSize += n;
                    long now = System.currentTimeMillis();
                    if (now - last >= progressInterval) {
                        task.speed = (int) ((task.downSize - lastSize) * 1000 / (now - last));
                        engine.onProgress(task.handle, task.size, task.downSize, task.speed);
                        last = now;
                        lastSize = task.downSize;
                    }
                    if (task.stop) {
                        o.flush();
                        finish(task, PAUSED);
                        return;
                    }
                }
            }
            if (task.size > 0 && task.downSize < task.size) {
                task.errorCode = 3018;
                finish(task, ERROR);
                return;
            }
            task.speed = 0;
            engine.onProgress(task.handle, task.size, task.downSize, 0);
            finish(task, COMPLETE);
        } catch (UnknownHostException e) {
            task.errorCode = 3006;
            finish(task, ERROR);
        } catch (ConnectException e) {
            task.errorCode = 3007;
            finish(task, ERROR);
        } catch (SocketTimeoutException e) {
            task.errorCode = 3028;
            finish(task, ERROR);
        } catch (IOException e) {
            task.errorCode = 3056;
            finish(task, ERROR);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private static void finish(Task task, int status) {
        task.status = status;
        synchronized (ShadowWDEngine.class) {
            task.thread = null;
        }
        statusChanged(task);
        ended(task);
        schedule();
    }

    private static void statusChanged(Task task) {
        WDEngine e = engine;
        if (e != null && tasks.get(task.handle) == task) e.onStatusChange(task.handle);
    }

    private static void ended(Task task) {
        WDEngine e = engine;
        if (e != null && tasks.get(task.handle) == task) e.onEnd(task.handle);
    }
}
