/*
 * Stand-in for the part of Android that Robolectric leaves to its user: a fresh process for each
 * start (Robolectric keeps one class loader, so the app's static singletons are cleared here as a
 * new process would have them), DownloadService created and its binder handed to bindService,
 * and the launcher activity of the manifest started. The app's own code makes everything else.
 */
package com.melterex.host;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.melterex.melterex.AppConfig;
import com.melterex.melterex.MainActivity;
import com.melterex.melterex.Service.DownloadService;
import com.melterex.wdownloader.ShadowWDEngine;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {
    public static ServiceController<DownloadService> service;

    private AndroidHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's static singletons and the native library as a new process has them; files stay. */
    public static void freshProcess() throws Exception {
        ShadowWDEngine.reset();
        clear("com.melterex.melterex.AppConfig", "Config");
        clear("com.melterex.melterex.Service.Downloader", "instence");
        clear("com.melterex.melterex.Service.DownloadServiceConn", "conn");
        clear("com.melterex.melterex.Service.SpeedTime", "theTime");
        clear("com.melterex.melterex.MainActivity", "activity");
        AppConfig.LoadConfig(app());
    }

    private static void clear(String cls, String field) throws Exception {
        Field f = Class.forName(cls).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** What Android does for startService and bindService: create the service, hand on its binder. */
    public static DownloadService startService() {
        Intent intent = new Intent(app(), DownloadService.class);
        service = Robolectric.buildService(DownloadService.class, intent).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DownloadService.class), service.get().onBind(intent));
        return service.get();
    }

    /** A fresh process, the service and the manifest's launcher activity, up and resumed. */
    public static ActivityController<MainActivity> launch() throws Exception {
        freshProcess();
        startService();
        return open();
    }

    /** The launcher activity started again in the running process. */
    public static ActivityController<MainActivity> open() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends MainActivity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity((Class<MainActivity>) cls, launcher).setup();
        idle();
        // The user answers the storage permission question that MainActivity asks at start.
        Intent asked = shadowOf(controller.get()).peekNextStartedActivity();
        if (asked != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(asked.getAction())) {
            shadowOf(controller.get()).getNextStartedActivity();
            shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after the time-out. */
    public static void waitUntil(String what, long millis, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** Waits until the stand-in server that the build started takes connections. */
    public static void waitForStandIn() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("stand-in server not up", e);
                Thread.sleep(200);
            }
        }
    }
}
