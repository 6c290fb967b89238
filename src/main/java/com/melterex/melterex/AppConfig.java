/*
 * Keeps app-wide settings in one JSON object that is loaded once per process from melterex.cfg in
 * the app's files directory. LoadConfig creates the shared instance on first use; a missing or
 * unparsable file yields an empty object, and the getters then fall back to their defaults: an
 * empty save path, Wi-Fi-only download true, and 3 tasks. setSavePath writes the file at once,
 * while the other setters only change memory until save() is called.
 */
package com.melterex.melterex;

import android.content.Context;

import com.melterex.utils.FileMem;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide settings kept as one JSON object in melterex.cfg under the app's files directory.
 */
public final class AppConfig {

    public static class OrderType {
        public int id;
        public String traffic;
        public String price;
    }

    /**
     * Starts empty in the constructor and is not filled from the JSON.
     */
    public ArrayList<OrderType> odertypes;

    public static AppConfig Config;
    private static final String CONFIG_FILENAME = "melterex.cfg";

    private String filename;
    private JSONObject data;

    public String getSavePath(){
        // optString gives "" when no path has been stored yet.
        return data.optString("savepath");
    }

    public void setSavePath(String file){
        try {
            data.put("savepath", file);
            save();
        } catch (JSONException e) {
            //nothing todo
        }
    }


    public static AppConfig LoadConfig(Context context) {
        // The context is used only by the first call; later calls return the cached instance.
        if (Config == null) {
            Config = new AppConfig(context);
        }
        return Config;
    }

    private AppConfig(Context context) {
        this.filename = context.getFilesDir() + "/" + CONFIG_FILENAME;
        // A null result, such as when no file exists yet, leads to an empty settings object.
        String json = FileMem.readTextFile(this.filename);

        odertypes = new ArrayList<OrderType>();

        if (json == null) {
            data = new JSONObject();
        } else {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                data = new JSONObject();
            }
        }
    }

    public boolean save() {
        if (data == null)
            return false;
        String json = data.toString();
        // Serialises the whole object and returns FileMem's success flag.
        return FileMem.saveTextFile(this.filename, json);
    }

    public boolean IsWifiDownload() {
        return data.optBoolean("wifi", true);
    }

    public void setWifiDownload(boolean v){
        try {
            data.put("wifi", v);
        } catch (JSONException e) {
        }
    }

    public int getMaxTaskCount(){
        return data.optInt("taskCount", 3);
    }

    public void setMaxTaskCount(int i ){
        try {
            data.put("taskCount",i);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
