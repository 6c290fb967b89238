/*
 * Describes one download of a shared cloud file for the WDownloadJob engine. A job carries the
 * file name, the save path, a source URL and a current URL, a User-Agent header and a list of
 * candidate URLs, plus share parameters set through plain accessors. Job2Json and Job2JsonStr turn
 * a job into a versioned JSON record, and LoadFromJson with Json2Job rebuild a job from such a
 * record. prepareJob runs before a job restarts and may empty the URL list that getUrls hands to
 * the engine.
 */
package com.melterex.melterex.Service;

import android.text.TextUtils;
import android.util.ArrayMap;

import com.melterex.baidu.BaiduObjects;
import com.melterex.melterex.AppConfig;
import com.melterex.wdownloader.WDownloadJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduShareDownloadJob extends WDownloadJob {
    private String                  mFilename;
    private String                  mPath;
    /**
     * Current URL returned by getUrl. The three-argument constructor leaves it null; setBlackUrl
     * or Json2Job fill it.
     */
    private String                  url;
    private String mId;
    private String mLogid;
    private String mSrcUrl;
    private ArrayMap<String,String>         mHttpHeader = new ArrayMap<String, String>();
    /**
     * Candidate list handed out by reference through getUrls. prepareJob is the only method here
     * that empties it.
     */
    private ArrayList<String>               mUrls = new ArrayList<String>();
    private String  shareurl;
    private long    stime;
    private String  sign;
    private String  urlId;
    private long    shareid;
    private String  sharepwd;
    private long    uk;
    private boolean aPublic;
    private String  sekey;
    private long    timestamp;
    @Override
    public int getMaxConnections() {
        return 5;
    }

    @Override
    public String getFileName() {
        return mFilename;
    }

    @Override
    public String getSavePath() {
        return mPath;
    }

    @Override
    public String getUrl() {
        return url;
    }



    @Override
    public boolean isNeedCheckMD5() {
        return false;
    }

    @Override
    public String getMD5() {
        return "";
    }

    /**
     * Every job starts with the shared User-Agent header, including jobs rebuilt from JSON. Its
     * Wi-Fi-only flag is copied from the config when the job is created.
     */
    public BaiduShareDownloadJob() {
        mHttpHeader.put("User-Agent", BaiduObjects.Baidu_PC_Web_User_Agent);
        setOnlyWifi(AppConfig.Config.IsWifiDownload());
    }

    public String getLogid() {
        return mLogid;
    }

    public void setLogid(String id) {
        mLogid = id;
    }

    public String getFsId() {
        return mId;
    }

    @Override
    public JOB_STATUS getStatus() {
        return super.getStatus();
    }
    /**
     * Calls this() first so the header and the Wi-Fi flag are set. The save path is read from the
     * config now, so changing the setting later does not move this job.
     */
    public BaiduShareDownloadJob(String id, String filename, String srcurl) {
        this();
        mId = id;
        mSrcUrl = srcurl;
        mFilename = filename;
        mPath = AppConfig.Config.getSavePath();
    }

    /**
     * Clears the candidate list when the current URL equals the source URL, when the job has been
     * retried at least once, or when its status is tsError. A job just restored from JSON reads
     * url and mSrcUrl from the same key, so its list is cleared.
     */
    public void prepareJob() {
        if (TextUtils.equals(getSrcUrl(), getUrl()) || getRetryTimes()> 0
            || getStatus() == JOB_STATUS.tsError )
            mUrls.clear();
    }


    @Override
    public Map<String, String> getHttpHeader() {
        return mHttpHeader;
    }

    public String getSrcUrl() {
        return mSrcUrl;
    }
    /**
     * Replaces the URL that getUrl reports. Once that URL differs from getSrcUrl, prepareJob
     * clears the list only after a retry or an error.
     */
    public void setBlackUrl(String throttledUrl) {
        setUrl(throttledUrl);
    }
    private void setUrl(String url) {
        this.url = url;
    }

    @Override
    public List<String> getUrls() {
        return mUrls;
    }

    /**
     * Writes the 1.0 version tag that LoadFromJson requires, then the file id under fsid and the
     * source URL under url. The public flag's key is spelled pulic, and Json2Job must read the
     * same spelling.
     */
    public JSONObject Job2Json() throws JSONException {
        JSONObject jsonObject = new  JSONObject();
        jsonObject.put("ver","1.0");
        jsonObject.put("filename",getFileName());
        jsonObject.put("path",getSavePath());
        jsonObject.put("size",getSize());
        jsonObject.put("state",getStatus().toString());
        jsonObject.put("fsid",mId);
        jsonObject.put("url",getSrcUrl());
        jsonObject.put("logid",getLogid());
        jsonObject.put("shareurl",getShareurl());
        jsonObject.put("stime",getStime());
        jsonObject.put("sign",getSign());
        jsonObject.put("urlid",getUrlId());
        jsonObject.put("shareid",getShareid());
        jsonObject.put("pwd",getSharepwd());
        jsonObject.put("uk",getUk());
        jsonObject.put("pulic",IsPublic());
        jsonObject.put("sekey",getSekey());
        jsonObject.put("timestamp",getTimestamp());
        return jsonObject;
    }

    /**
     * Base fields are read with getString or getLong, so a missing one throws JSONException. Share
     * fields use the opt calls and fall back to empty text, 0 or false. A state name that matches
     * no JOB_STATUS constant makes valueOf throw IllegalArgumentException.
     */
    protected void Json2Job(JSONObject jsonObject) throws JSONException {
        mFilename = jsonObject.getString("filename");
        mPath = jsonObject.getString("path");
        url = jsonObject.getString("url");
        setSize(jsonObject.getLong("size"));
        setStatus(JOB_STATUS.valueOf(jsonObject.getString("state")));
        mSrcUrl = jsonObject.getString("url");
        mId = jsonObject.getString("fsid");
        mLogid = jsonObject.getString("logid");
        shareurl = jsonObject.optString("shareurl");
        stime    = jsonObject.optLong("stime");
        sign     = jsonObject.optString("sign");
        urlId     = jsonObject.optString("urlid");
        shareid   = jsonObject.optLong("shareid");
        sharepwd   = jsonObject.optString("pwd");
        uk        = jsonObject.optLong("uk");
        aPublic   = jsonObject.optBoolean("pulic");
        sekey   = jsonObject.optString("sekey");
        timestamp = jsonObject.optLong("timestamp");

    }

    /**
     * Returns null instead of throwing when the record has no ver key. Any other missing base
     * field still throws from Json2Job.
     */
    static BaiduShareDownloadJob LoadFromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject.optString("ver",null) == null)
            return null;
        BaiduShareDownloadJob downloadJob = new BaiduShareDownloadJob();
        downloadJob.Json2Job(jsonObject);
        return downloadJob;
    }

    String Job2JsonStr() throws JSONException {
        return Job2Json().toString();
    }

    public void setShareurl(String shareurl) {
        this.shareurl = shareurl;
    }

    public String getShareurl() {
        return shareurl;
    }

    public void setStime(long stime) {
        this.stime = stime;
    }

    public long getStime() {
        return stime;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public void setUrlId(String urlid) {
        this.urlId = urlid;
    }

    public String getUrlId() {
        return urlId;
    }

    public void setShareid(long shareid) {
        this.shareid = shareid;
    }

    public long getShareid() {
        return shareid;
    }

    public void setSharepwd(String sharepwd) {
        this.sharepwd = sharepwd;
    }

    public String getSharepwd() {
        return sharepwd;
    }

    public void setUk(long uk) {
        this.uk = uk;
    }

    public long getUk() {
        return uk;
    }

    public void setPublic(boolean aPublic) {
        this.aPublic = aPublic;
    }

    public boolean IsPublic() {
        return aPublic;
    }

    public void setSekey(String sekey) {
        this.sekey = sekey;
    }

    public String getSekey() {
        return sekey;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
