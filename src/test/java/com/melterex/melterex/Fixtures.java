package com.melterex.melterex;

import android.os.Handler;
import android.os.Looper;

import com.melterex.host.AndroidHost;
import com.melterex.wdownloader.ShadowWDEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Random;
import java.util.UUID;

/** Shares for the stand-in server, made by the tests, and traffic set by test code alone. */
public final class Fixtures {
    private static final Random random = new Random();

    public static String newId() {
        return "T" + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** A share folder for the stand-in: "id" or "id@code". */
    public static File share(String id, String code) {
        File dir = new File("target/shares", code == null ? id : id + "@" + code);
        dir.mkdirs();
        return dir;
    }

    public static byte[] file(File share, String rel, int size) throws IOException {
        File f = new File(share, rel);
        f.getParentFile().mkdirs();
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return bytes;
    }

    /** Paid traffic, as the billing service would report it after a purchase. */
    public static void setTraffic(float megabytes) throws Exception {
        Field f = ShadowWDEngine.class.getDeclaredField("leftOrderSize");
        f.setAccessible(true);
        f.set(null, megabytes);
    }

    /**
     * A click that opens a blocking dialog, made on a looper thread of the test's own (never on
     * the main looper); answer runs once the dialog waits in its loop.
     */
    public static void clickAndAnswer(Runnable click, Runnable answer) throws Exception {
        final boolean[] done = {false};
        Thread user = new Thread(() -> {
            Looper.prepare();
            new Handler(Looper.myLooper()).post(answer);
            click.run();
            done[0] = true;
        });
        user.start();
        waitUntil("dialog answered", () -> done[0]);
    }

    public static void waitUntil(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        AndroidHost.waitUntil(what, 20000, condition);
    }
}
