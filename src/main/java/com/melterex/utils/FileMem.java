package com.melterex.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileMem {

    /**
     * The whole file as UTF-8 text, or null when it is missing or cannot be read.
     */
    public static String readTextFile(String filename) {
        File file = new File(filename);
        if (!file.isFile())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            return new String(HttpData.inputStream2ByteArray(in), "utf-8");
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean saveTextFile(String filename, String text) {
        try (OutputStream out = new FileOutputStream(filename)) {
            out.write(text.getBytes("utf-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Root folder of a removable storage (SD card), or null when there is none.
     */
    public static String getRemovableStorage(Context context) {
        File[] dirs = context.getExternalFilesDirs(null);
        for (int i = 1; i < dirs.length; i++) {
            if (dirs[i] != null && Environment.isExternalStorageRemovable(dirs[i])) {
                String path = dirs[i].getAbsolutePath();
                int pos = path.indexOf("/Android/");
                return pos > 0 ? path.substring(0, pos) : path;
            }
        }
        return null;
    }
}
