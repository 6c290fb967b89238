package com.melterex.melterex;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MelterexUtils {

    private static final Pattern SHARE_URL = Pattern.compile("(https?://)?(?:pan|yun)\\.baidu\\.com/(?:s/|share/init\\?surl=)[\\w-]+");
    private static final Pattern SHARE_PWD = Pattern.compile("(?:提取码|密码)\\s*[:：]?\\s*([A-Za-z0-9]{4})");

    /**
     * The share link in pasted text, with https:// put in front when the text has no scheme;
     * null when the text holds no share link.
     */
    public static String GetBaiduShareUrl(String text) {
        Matcher m = SHARE_URL.matcher(text);
        if (!m.find())
            return null;
        return m.group(1) == null ? "https://" + m.group() : m.group();
    }

    /**
     * The four-character code after "提取码" or "密码" in pasted text, or null.
     */
    public static String GetBaiduSharePwd(String text) {
        Matcher m = SHARE_PWD.matcher(text);
        return m.find() ? m.group(1) : null;
    }

    public static String FormatFilesize(long size) {
        if (size < 1024)
            return size + "B";
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }

    /**
     * Icon of a file type: ext null is a folder. Variant 0 marks a share that needs a code,
     * variant 1 an open one.
     */
    public static int FiletypeIconRes(String ext, int variant) {
        if (ext == null)
            return variant == 0 ? R.drawable.icon_folder_pwd : R.drawable.images29;
        return variant == 0 ? R.drawable.icon_file_pwd : R.drawable.icon_file;
    }

    public static boolean Copy2Clipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null)
            return false;
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
        return true;
    }

    public static void OpenUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens a downloaded file with the app that views its type; false when the file is missing or
     * nothing can open it.
     */
    public static boolean openFile(Context context, String path) {
        File file = new File(path);
        if (!file.isFile())
            return false;
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".files", file), type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    public static void installApk(Context context, Uri apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apk, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
