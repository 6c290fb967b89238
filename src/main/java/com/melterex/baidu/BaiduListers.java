/*
 * Groups abstract callback types that extend Runnable and add public mutable fields holding the
 * outcome of one remote operation each. run() takes no arguments and returns nothing, so results
 * such as file lists, URLs and search hits can only travel through these fields. Every type
 * inherits the numeric errno, which is meant to be read with the lookups in BaiduError.
 */
package com.melterex.baidu;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BaiduListers {
    public static abstract class BaiduBaseListener implements Runnable {
        /**
         * Starts at -1 rather than 0. In the error tables 0 means success, so a value that was
         * never written does not read as success.
         */
        public int errno = -1;
    }
    public static abstract class BaiduPanLoginListener extends BaiduBaseListener {
    }
    public static abstract class BaiduPanLoadFileListener extends BaiduBaseListener {
        /**
         * Set to an empty list at creation, so readers can iterate it without a null check.
         */
        public ArrayList<BaiduObjects.BaiduYunFile> files = new ArrayList<>();
        public boolean more;
        public int page;
    }
    public static abstract class BaiduPanGetDownloadUrlListener extends BaiduBaseListener{
        public BaiduObjects.BaiduYunFile file;
        public ArrayList<String> urls = new ArrayList<>();
    }
    public static abstract class BaiduShareLoadFileListener extends BaiduBaseListener {
        /**
         * Each subclass must supply the share password string.
         */
        public abstract String GetPassword();
        public BaiduObjects.BaiduYunShareRoot shareRoot;
    }
    public static abstract class BaiduShareGetDownloadUrlListener extends BaiduBaseListener {
        public BaiduObjects.BaiduYunShareRoot shareRoot;
        public Map<String, BaiduObjects.BaiduYunDownloadFile> urls = new HashMap<>();
        public String BatchDownloadUrl;
        /**
         * Each subclass must turn the given image into the returned code text.
         */
        public abstract String GetVCode(Bitmap bitmap);
    }
    public static abstract class BaiduShareSearchListener extends BaiduBaseListener {
        public List<BaiduObjects.BaiduYunShareRoot> result = new ArrayList<>();
        /**
         * Both default to 0 until they are written.
         */
        public int PageSize;
        public int TotalCount;
    }
}
