/*
 * Groups the plain data objects that the share code passes around, as nested static classes with
 * getters and setters and no logic. BaiduYunShareRoot describes one share and holds its top-level
 * BaiduYunFile list. Each folder entry can hold a further list of the same type, so the entries
 * form a tree. BaiduYunDownloadFile is a file entry with its download link added, and the outer
 * class only carries these types and one header constant.
 */
package com.melterex.baidu;

import java.util.List;

/**
 * Plain data objects of the share service: files of a share, their download links and the share
 * itself.
 */
public final class BaiduObjects {

    /**
     * User-Agent value in the form a desktop web browser sends; being public static final, it is a
     * compile-time constant shared by every caller.
     */
    public static final String Baidu_PC_Web_User_Agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.102 Safari/537.36";

    /**
     * A file or folder in a share. A folder's files stay null until its listing is loaded.
     */
    public static class BaiduYunFile {
        /**
         * Plain mutable fields with no checks: every setter stores its argument as given, null
         * included.
         */
        private String name;
        private String path;
        private String fsID;
        private long size;
        private boolean dir;
        private String md5;
        /**
         * shareid and uk are strings here but longs in BaiduYunShareRoot, so a value copied
         * between the two needs a parse or a conversion.
         */
        private String shareid;
        private String bdstoken;
        private String uk;
        private long stime;
        private int tag;
        /**
         * Child entries of a folder; each child is the same type, so a loaded tree can nest to any
         * depth.
         */
        private List<BaiduYunFile> files;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getFsID() {
            return fsID;
        }

        public void setFsID(String fsID) {
            this.fsID = fsID;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }

        public boolean isDir() {
            return dir;
        }

        public void setDir(boolean dir) {
            this.dir = dir;
        }

        public void setMD5(String md5) {
            this.md5 = md5;
        }

        public void setShareid(String shareid) {
            this.shareid = shareid;
        }

        public void setBdstoken(String bdstoken) {
            this.bdstoken = bdstoken;
        }

        public void setUk(String uk) {
            this.uk = uk;
        }

        public long getStime() {
            return stime;
        }

        public void setStime(long stime) {
            this.stime = stime;
        }

        public void setTag(int tag) {
            this.tag = tag;
        }

        /**
         * Returns the stored list itself, not a copy, so a caller that changes it changes this
         * entry's children.
         */
        public List<BaiduYunFile> getFiles() {
            return files;
        }

        public void setFiles(List<BaiduYunFile> files) {
            this.files = files;
        }
    }

    /**
     * A file as the download-link request answers it: the file plus its download link.
     */
    public static class BaiduYunDownloadFile extends BaiduYunFile {
        /**
         * As a subclass, a download entry also carries every BaiduYunFile field, so name, size and
         * path travel with the link.
         */
        private String downloadlink;
        private String context;

        public String getDownloadlink() {
            return downloadlink;
        }

        public void setDownloadlink(String downloadlink) {
            this.downloadlink = downloadlink;
        }

        public void setContext(String context) {
            this.context = context;
        }
    }

    /**
     * A share: its link and code, what its page gives (sign, timestamp, uk, shareid, top-level
     * files) and, for search results, what the search page shows of it.
     */
    public static class BaiduYunShareRoot {
        /**
         * States of a share; nothing in this class moves between them, as callers set each one
         * through setStatus.
         */
        public enum SHARE_STATUS {
            SHARE_STATUS_NONE,
            SHARE_STATUS_LOADING,
            SHARE_STATUS_VALID,
            SHARE_STATUS_INVALID
        }

        /**
         * A new share starts as SHARE_STATUS_NONE, so getStatus returns null only after
         * setStatus(null).
         */
        private SHARE_STATUS status = SHARE_STATUS.SHARE_STATUS_NONE;
        private String url;
        private String pwd;
        private String id;
        private String urlId;
        private String logid;
        private String sign;
        private long timestamp;
        private String bdstoken;
        private long uk;
        private long shareid;
        private boolean aPublic;
        private String cookie;
        private String sekey;
        private String name;
        private String desc;
        private String shareDate;
        /**
         * Size of a search result is text, unlike the numeric size of BaiduYunFile, so it cannot
         * be summed or compared as a number without parsing.
         */
        private String size;
        /**
         * Folder flag of a search result, read through IsFoler.
         */
        private boolean foler;
        private String ext;
        private List<BaiduYunFile> files;

        public SHARE_STATUS getStatus() {
            return status;
        }

        public void setStatus(SHARE_STATUS status) {
            this.status = status;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getPwd() {
            return pwd;
        }

        public void setPwd(String pwd) {
            this.pwd = pwd;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getUrlId() {
            return urlId;
        }

        public void setUrlId(String urlId) {
            this.urlId = urlId;
        }

        public String getLogid() {
            return logid;
        }

        public void setLogid(String logid) {
            this.logid = logid;
        }

        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public void setBdstoken(String bdstoken) {
            this.bdstoken = bdstoken;
        }

        public long getUk() {
            return uk;
        }

        public void setUk(long uk) {
            this.uk = uk;
        }

        public long getShareid() {
            return shareid;
        }

        public void setShareid(long shareid) {
            this.shareid = shareid;
        }

        /**
         * Ispublic reads the flag that setPublic stores in aPublic.
         */
        public boolean Ispublic() {
            return aPublic;
        }

        public void setPublic(boolean aPublic) {
            this.aPublic = aPublic;
        }

        public String getCookie() {
            return cookie;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public String getSekey() {
            return sekey;
        }

        public void setSekey(String sekey) {
            this.sekey = sekey;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getShareDate() {
            return shareDate;
        }

        public void setShareDate(String shareDate) {
            this.shareDate = shareDate;
        }

        public String getSize() {
            return size;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public boolean IsFoler() {
            return foler;
        }

        public void setFoler(boolean foler) {
            this.foler = foler;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        /**
         * Top-level entries of the share; as with BaiduYunFile.getFiles, the stored list is
         * returned, not a copy.
         */
        public List<BaiduYunFile> getFiles() {
            return files;
        }

        public void setFiles(List<BaiduYunFile> files) {
            this.files = files;
        }
    }
}
