/*
 * Loads a Baidu share link into a share root, lists the files of its directories page by page,
 * requests download links for chosen files, and searches for shares through an outside search
 * page. Each job is a small helper implementing HttpData.HttpCompleted: it issues a request, uses
 * an act or page counter to tell which reply it is handling, and once a reply is handled it runs
 * its listener with an errno, posted through End on asynchronous paths; the synchronous directory
 * listing has no listener. Loading a share fetches the share page, asks for and verifies a
 * password when the page shows the password form, reloads, and parses the yunData JSON embedded in
 * the page. Directory listing and download requests are built from the uk, shareid, sign,
 * timestamp, logid and cookie string that this load stores in the share root.
 */
package com.melterex.baidu;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.melterex.utils.HttpData;
import com.melterex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaiduYunShare {

    /**
     * Hands a finished listener to Utils.RunInMainThread instead of calling run() directly; the
     * blocking download path calls run() itself instead.
     */
    private static void End(Runnable runnable)
    {
        Utils.RunInMainThread(runnable);
    }

    /**
     * Rewrites an http link to https before storing it with the password, because getShareId
     * parses only links that start with https. A false return means loading never started;
     * otherwise the outcome arrives through the listener.
     */
    public static boolean BuildYunShareRoot(String url, String pwd, final BaiduListers.BaiduShareLoadFileListener listener) {
        BaiduObjects.BaiduYunShareRoot shareRoot = new BaiduObjects.BaiduYunShareRoot();
        if (url.contains("http://")) url = url.replace("http://", "https://");

        shareRoot.setUrl(url);
        shareRoot.setPwd(pwd);

        return BuildYunShareRoot(shareRoot, listener);
    }


    public static boolean BuildYunShareRoot(final BaiduObjects.BaiduYunShareRoot shareRoot, final BaiduListers.BaiduShareLoadFileListener listener){
        // A null root also returns false. A root that is LOADING or VALID is refused without
        // setting errno, so a second call made while the page is in flight starts nothing.
        if (shareRoot == null || (shareRoot.getStatus() != BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_NONE && shareRoot.getStatus() != BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_INVALID))
        {
            //只有未加载或无效状态的分享才重新请求
            return false;
        }

        String url = shareRoot.getUrl();
        if (url == null || url.isEmpty())
        {
            // -1001 marks a missing link or share ID. The listener is not run on these early
            // returns; only errno is set.
            listener.errno = -1001;
            return false;
        }

        // getShareId returns null for any link that does not start with https, which lands in the
        // -1001 branch below.
        String ID = getShareId(url);
        if (ID==null || ID.isEmpty()) {
            listener.errno = -1001;
            return false;
        }
        shareRoot.setId(ID);
        shareRoot.setUrlId(ID);
        // An init?surl= link is replaced by the /s/1 form of the same ID. getShareId strips a
        // leading 1, so surl=abc and /s/1abc both give ID abc, and the page fetch then uses
        // /s/1abc.
        if (url.contains("init?surl=")) shareRoot.setUrl("https://pan.baidu.com/s/1"+shareRoot.getId());



        // One logid is built per load and reused by the verify, list, getvcode and sharedownload
        // requests.
        shareRoot.setLogid(buildLogid());
        // prepareSheareFiles appends to this list, so an existing list is kept and new entries are
        // added after the old ones.
        if (shareRoot.getFiles() == null) shareRoot.setFiles(new ArrayList<BaiduObjects.BaiduYunFile>());


        BuildShareRootHelper buildShareRootHelper = new BuildShareRootHelper(shareRoot, listener);
        return buildShareRootHelper.LoadFiles();
    }


    /**
     * Copies sign, timestamp, bdstoken, uk, shareid and the public flag from the yunData object
     * into the root, then appends one BaiduYunFile per entry of file_list.list. Returns 0 on
     * success and the file_list errno when that errno is non-zero, with a missing errno counting
     * as -1. A null object, a missing file_list or an empty list gives -7. The top-level fields
     * are stored even when an error is returned.
     */
    private static int prepareSheareFiles(JSONObject object, BaiduObjects.BaiduYunShareRoot shareRoot){
        if (object==null) return -7;
        shareRoot.setSign(object.optString("sign"));
        shareRoot.setTimestamp(object.optLong("timestamp"));
        shareRoot.setBdstoken(object.optString("bdstoken"));
        shareRoot.setUk(object.optLong("uk"));
        shareRoot.setShareid(object.optLong("shareid"));

        shareRoot.setPublic(object.optInt("public") == 1);

        JSONObject json_file_list = object.optJSONObject("file_list");
        if (json_file_list == null ) return -7;
        int errno = json_file_list.optInt("errno", -1);
        if (errno != 0) return errno;
        JSONArray jsonArray = json_file_list.optJSONArray("list");
        if (jsonArray==null || jsonArray.length()==0) return -7;
        JSONObject json_file;
        for(int i=0;i<jsonArray.length();i++)
        {
            json_file = jsonArray.optJSONObject(i);
            BaiduObjects.BaiduYunFile file = new BaiduObjects.BaiduYunFile();
            file.setSize(json_file.optLong("size"));
            file.setPath(json_file.optString("path"));
            file.setFsID(json_file.optString("fs_id"));
            // Any non-zero isdir counts as a directory here, whereas the directory listing below
            // accepts only 1.
            file.setDir(json_file.optInt("isdir")!=0);
            file.setShareid(json_file.optString("shareid"));
            file.setBdstoken(json_file.optString("bdstoken"));

            file.setUk(json_file.optString("uk"));
            file.setStime(json_file.optLong("timestamp"));


            // md5 is left unset for directories.
            if (!file.isDir()) file.setMD5(json_file.optString("md5"));
            file.setName(json_file.optString("server_filename"));

            shareRoot.getFiles().add(file);
        }


        return 0;
    }


    /*****************前方高能：以下全是为了获取分享内的文件列表的私有类和函数***************************************************************************/
    private static class BuildShareRootHelper implements HttpData.HttpCompleted<String> {
        /**
         * act selects the handler for the next reply. 0 means the share page, handled by Step1; 1
         * means the password verify reply, handled by Step2; any other value just ends the run.
         */
        BaiduObjects.BaiduYunShareRoot shareRoot;
        BaiduListers.BaiduShareLoadFileListener listener;
        /**
         * The last password the user typed. inputPassword sets it on the main thread, and it is
         * copied into the root only after the verify reply reports errno 0.
         */
        String pwd;

        int act = 0;


        /**
         * Also points listener.shareRoot at the root being built, so the listener can reach the
         * loaded files when it runs.
         */
        public BuildShareRootHelper(BaiduObjects.BaiduYunShareRoot shareRoot, BaiduListers.BaiduShareLoadFileListener listener) {
            this.shareRoot = shareRoot;
            this.listener = listener;
            this.listener.shareRoot = shareRoot;
            act = 0;
        }

        @Override
        public void onHttpCompleted(int status, String jsonobject, String url) {
            // Each reply, whether page or verify JSON, first stores the cookies held for its URL
            // on the root as one string. That string is overwritten by every reply, and Do later
            // searches it for BDCLND.
            CookieManager manager = (CookieManager)CookieHandler.getDefault();
            try {
                List<HttpCookie> cookies = manager.getCookieStore().get(new URI(url));
                // cookies.toString() gives the list's bracketed, comma-separated form, such as
                // [a=1, BDCLND=xyz]. The pattern in Do depends on the comma or closing bracket
                // that follows each value.
                if (cookies!=null) shareRoot.setCookie(cookies.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }

            switch (act) {
                case 0:
                    Step1(jsonobject); break;
                case 1:
                    Step2(jsonobject); break;
                default:
                    theend();
            }
        }

        /**
         * Ends a load once a reply has been handled. errno 0 makes the root VALID; any other value
         * makes it INVALID, so BuildYunShareRoot may be called on it again. The listener is then
         * posted through End.
         */
        private void theend() {
            if (listener.errno == 0) {
                shareRoot.setStatus(BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_VALID);
            }
            else{
                shareRoot.setStatus(BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_INVALID);
            }

            End(listener);
        }

        /**
         * Handles the verify reply. A non-zero errno prompts for the password again, so the loop
         * repeats until errno 0 or until the user returns an empty password. errno 0 reloads the
         * share page, and Step1 parses it again.
         */
        private void Step2(String jsonobject) {
            //验证提取密码
            if (jsonobject==null) {
                listener.errno = -1001;
                theend();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(jsonobject);
                listener.errno = jsonObject.optInt("errno");
                if (listener.errno != 0){
                    inputPassword();
                }
                else{
                    //成功，保存密码
                    listener.shareRoot.setPwd(pwd);
                    // pwd is stored only after it has been accepted. The reload runs Step1 again
                    // with act 0; if it cannot start, the listener is run with its errno.
                    if (!LoadFiles()) theend();
                }

            } catch (JSONException e) {
                // -50002 marks a reply that is not valid JSON, here and when Step1 cannot find or
                // parse yunData.
                listener.errno = -50002;
                theend();
            }

        }

        /**
         * Sorts the share page by its text. A missing-share phrase ends with -1001, a
         * password-form phrase starts the password prompt, and otherwise the yunData JSON is cut
         * out of the page and parsed.
         */
        private void Step1(String jsonobject) {
            if (jsonobject == null) {
                listener.errno = -1001;
                theend();
                return;
            }
            if (IsError(jsonobject)) {
                listener.errno = -1001;
                theend();
                return;
            }

            //是要求提供提取码的
            if (IsSecretUrl(jsonobject)) {
                inputPassword();
                return;
            }

            String json = GetYunData(jsonobject);
            if (json == null) {
                listener.errno = -50002;
                theend();
                return;
            }

            try {
                JSONObject object = new JSONObject(json);
                // The result of prepareSheareFiles becomes errno directly, so 0 makes the root
                // VALID in theend, while -7 or a server errno makes it INVALID.
                listener.errno = prepareSheareFiles(object, shareRoot);
            } catch (JSONException e) {
                listener.errno = -50002;

            }
            theend();
        }

        /**
         * GetPassword is called inside a runnable given to Utils.RunInMainThread, and the verify
         * post starts from that same runnable. A null or empty answer ends the load with -50001.
         */
        private void inputPassword() {
            Utils.RunInMainThread(new Runnable() {
                @Override
                public void run() {
                    pwd = listener.GetPassword();
                    if (pwd==null || pwd.isEmpty()) {
                        listener.errno = -50001;
                        theend();
                    }
                    else
                    {
                        postPassword(pwd);
                    }

                }});

        }

        /**
         * Posts pwd with empty vcode fields to the verify endpoint. The request is keyed by the
         * share ID without its leading 1 and by this load's logid, and the share link goes in the
         * Reference header field.
         */
        private void postPassword(String pwd) {
            //提交提取码进行验证
            String url = String.format("https://pan.baidu.com/share/verify?surl=%s&bdstoken=null&r=0.4792884619900668&logid=%s&web=1&app_id=250528&channel=chunlei&clienttype=0",
                    shareRoot.getId(), shareRoot.getLogid());




            LinkedHashMap<String, String> post = new LinkedHashMap<String, String>();
            post.put("pwd", pwd);
            post.put("vcode", "");
            post.put("vcode_str", "");

            HttpData.HttpRequestHeader headers = new HttpData.HttpRequestHeader();
            headers.UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;
            headers.Reference = shareRoot.getUrl();


            // Set before the request starts so the reply, on whichever thread it arrives, is
            // routed to Step2.
            act = 1;
            HttpData.AsyncPostUrl(url, post, this, headers, true);

        }

        /**
         * Takes the object literal passed to yunData.setData(...) or assigned to window.yunData.
         * Without DOTALL, the greedy .* runs from the first { to the last }); on the same line, so
         * yunData.setData({"a":1}); gives {"a":1}. An object spread over several lines is not
         * found, and the caller reports -50002.
         */
        private String GetYunData(String str) {
            Matcher m2 = Pattern.compile("yunData.setData\\((\\{.*\\})\\);").matcher(str);
            if (m2.find()) return m2.group(1);

            m2 = Pattern.compile("window.yunData = (\\{.*\\});").matcher(str);
            if (m2.find()) return m2.group(1);

            return null;
        }

        /**
         * A plain substring test on the whole page, so the phrase matches anywhere in the HTML,
         * scripts included.
         */
        private boolean IsError(String str) {
            if (str.contains("链接不存在") || str.contains("页面不存在")) return true;
            return false;
        }
        /**
         * Checked only after IsError, so a page carrying both kinds of phrase is treated as
         * missing rather than as password-protected.
         */
        private boolean IsSecretUrl(String str) {
            if (str.contains("请输入提取码") || str.contains("请输入提取密码") || str.contains("加密分享")) return true;
            return false;
        }

        /**
         * Marks the root LOADING, so repeated BuildYunShareRoot calls are refused while the page
         * loads. If the request cannot start, this sets errno -1000000 and INVALID, returns false,
         * and leaves running the listener to its caller.
         */
        public boolean LoadFiles() {
            shareRoot.setStatus(BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_LOADING);
            HttpData.HttpRequestHeader headers = new HttpData.HttpRequestHeader();
            headers.UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;
            // A null return is treated as a request that never started, so no reply will reach
            // onHttpCompleted.
            if (HttpData.AsyncGetUrl(shareRoot.getUrl(), null, this, headers)==null)
            {
                listener.errno = -1000000;
                shareRoot.setStatus(BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_INVALID);
                return false;
            }
            // Resets act so the page reply goes to Step1; when this is called from Step2, act was
            // 1 until here.
            act = 0;
            return true;
        }
    }



    /**
     * Current milliseconds followed by a fixed fraction, Base64-encoded without line breaks. For
     * example, 1000 gives the text 1000.6184962295317624 before encoding.
     */
    private static String buildLogid(){
        String logstr = String.format("%d.6184962295317624", System.currentTimeMillis());
        return Base64.encodeToString(logstr.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Only https links are parsed; any other link returns null. Patterns are tried in this order:
     * the segment after .baidu.com/s/ up to a slash, the same segment up to an ampersand,
     * everything after surl=, the shareid= value, and finally the last path segment. A leading 1
     * is then dropped, so /s/1AbC gives AbC.
     */
    private static String getShareId(String url){
        Pattern p;
        Matcher m;
        String tmp = null;

        if (url.startsWith("https://")) {
            p = Pattern.compile("\\.baidu\\.com/s/([^/]+)");
            m = p.matcher(url);
            if (m.find()) tmp = m.group(1);

            if (tmp == null) {
                p = Pattern.compile("\\.baidu\\.com/s/([^&]+)");
                m = p.matcher(url);
                if (m.find()) tmp = m.group(1);
            }

            if (tmp == null) {
                p = Pattern.compile("surl=(.+)$");
                m = p.matcher(url);
                if (m.find()) tmp = m.group(1);
            }

            if (tmp == null) {
                p = Pattern.compile("shareid=([^&]+)");
                m = p.matcher(url);
                if (m.find()) tmp = m.group(1);
            }

            if (tmp == null) {
                // Every https link has a slash past index 0, so this fallback always yields a
                // value. It is empty when the link ends in a slash, and BuildYunShareRoot then
                // reports -1001.
                int i = url.lastIndexOf('/');
                if (i>0) {
                    tmp = url.substring(i+1, url.length());
                }
            }
        }

        //去掉分享ID开头的1
        if (tmp!=null && !tmp.isEmpty() && tmp.charAt(0)=='1') return tmp.substring(1);

        return tmp;
    }


    /*****************前方高能：以下全是为了获取分享内的文件列表的私有类和函数***************************************************************************/
    private static class GetShareFilesHelper implements HttpData.HttpCompleted<JSONObject> {
        /**
         * The num sent with each page request. A page with at least this many entries is taken to
         * mean more may follow, so the next page is fetched.
         */
        private final int PAGE_SIZE = 100;
        BaiduObjects.BaiduYunShareRoot shareRoot;
        BaiduObjects.BaiduYunFile shareDir;
        /**
         * null for the synchronous listing. In that case theend neither stores errno nor runs
         * anything, and the caller learns only what was added to shareDir.
         */
        BaiduListers.BaiduBaseListener listener;

        /**
         * 1-based, and incremented before each follow-up request.
         */
        int page = 1;

        boolean Asyn = false;

        public GetShareFilesHelper(BaiduObjects.BaiduYunShareRoot shareRoot, BaiduObjects.BaiduYunFile shareDir, BaiduListers.BaiduBaseListener listener, boolean asyn) {
            this.shareRoot = shareRoot;
            this.shareDir = shareDir;
            this.listener = listener;
            Asyn = asyn;
        }

        private void theend(int error) {
            if (listener!=null) {
                listener.errno = error;
            }

            if (Asyn) {
                End(listener);
            }
        }

        @Override
        public void onHttpCompleted(int code, JSONObject object, String url) {

            int errno;
            if (object == null)
            {
                theend(-1001); return;
            }

            errno = object.optInt("errno", 0);
            if (errno != 0)
            {
                theend(errno); return;
            }

            if (shareDir.getFiles()==null){
                shareDir.setFiles(new ArrayList<BaiduObjects.BaiduYunFile>());
            }

            JSONObject json_file;
            JSONArray jsonArray = object.optJSONArray("list");

            // An empty first page ends with -2; an empty page after a full one ends the list with 0.
            if (jsonArray==null || jsonArray.length()==0) {
                theend(page > 1 ? 0 : -2);
                return;
            }

            BaiduObjects.BaiduYunFile file;
            for(int i=0;i<jsonArray.length();i++) {
                json_file = jsonArray.optJSONObject(i);
                file = new BaiduObjects.BaiduYunFile();
                file.setSize(json_file.optLong("size"));
                file.setPath(json_file.optString("path"));
                file.setFsID(json_file.optString("fs_id"));
                // Only isdir == 1 counts as a directory here.
                file.setDir(json_file.optInt("isdir") == 1);
                if (!file.isDir()) file.setMD5(json_file.optString("md5"));

                file.setName(json_file.optString("server_filename"));

                shareDir.getFiles().add(file);
            }

            // Example: 250 entries arrive as pages of 100, 100 and 50, and the short third page
            // ends with 0. With exactly 200 entries, a third request is sent; if it returns an
            // empty list, that also ends with 0 because page > 1.
            if (jsonArray.length() >= PAGE_SIZE)
            {
                page ++ ;
                nextPage();
            }
            else
            {
                theend(0);
            }

        }

        /**
         * Requests the current page of shareDir's path, using the uk and shareid stored by the
         * share load. In synchronous mode the reply is handled on the calling thread and may call
         * nextPage again. The whole listing therefore completes before SyncGetShareFiles returns,
         * with one nested call per page.
         */
        public void nextPage()
        {
            HttpData.HttpRequestHeader headers = new HttpData.HttpRequestHeader();
            headers.UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;

            LinkedHashMap<String, String> get;

            get = new LinkedHashMap<String, String>();

            get.put("uk", String.valueOf(shareRoot.getUk()));
            get.put("shareid", String.valueOf(shareRoot.getShareid()));
            get.put("order", "other");
            get.put("desc", "1");
            get.put("showempty", "0");
            get.put("web", "1");
            get.put("page", String.valueOf(page));
            get.put("num", String.valueOf(PAGE_SIZE));
            get.put("dir", shareDir.getPath());
            get.put("t", "0.7444598959586444");
            get.put("channel", "chunlei");
            get.put("app_id", "250528");
            get.put("bdstoken", "null");
            get.put("logid", shareRoot.getLogid());
            get.put("clienttype", "0");

            // Cookies are attached whenever the root holds a non-null pwd. That includes any pwd
            // passed to the string overload of BuildYunShareRoot, not only one accepted by the
            // verify step.
            if (shareRoot.getPwd() != null) {
                CookieManager manager = (CookieManager)CookieManager.getDefault();
                List<HttpCookie> cookies = manager.getCookieStore().get(URI.create(shareRoot.getUrl()));
                if (cookies!=null && cookies.size()>0)
                {
                    // Joins the toString form of each HttpCookie, separated by semicolons.
                    headers.Cookie = TextUtils.join(";", cookies);
                }
            }


            if (Asyn) {
                HttpData.AsyncGetUrl("https://pan.baidu.com/share/list", get, this, headers);
            }
            else {
                JSONObject object = HttpData.GetUrl("https://pan.baidu.com/share/list", get, JSONObject.class, headers);
                onHttpCompleted(200, object, "");
            }
        }
    }

    /**
     * Fills shareDir on the calling thread, following pages until a short or empty page arrives.
     * It returns false only for a non-directory, and errors are not reported.
     */
    public static boolean SyncGetShareFiles(BaiduObjects.BaiduYunShareRoot shareRoot, BaiduObjects.BaiduYunFile shareDir)
    {
        if (!shareDir.isDir()) return false;

        GetShareFilesHelper getShareFilesHelper = new GetShareFilesHelper(shareRoot, shareDir, null, false);
        getShareFilesHelper.nextPage();

        return true;
    }

    /**
     * Returns once the first page request has been issued; the listener is posted with errno when
     * the listing ends. A non-directory returns false without running the listener.
     */
    public static boolean GetShareFiles(BaiduObjects.BaiduYunShareRoot shareRoot, BaiduObjects.BaiduYunFile shareDir, BaiduListers.BaiduBaseListener listener)
    {

        if (!shareDir.isDir()) return false;

        GetShareFilesHelper getShareFilesHelper = new GetShareFilesHelper(shareRoot, shareDir, listener, true);
        getShareFilesHelper.nextPage();

        return true;
    }


    /****************获取下载地址****************************************************************************************/
    private static class ShareGetDownUrlHelper implements HttpData.HttpCompleted<String> {

        /**
         * With blocking true every request blocks and the listener runs on the calling thread.
         * False means asynchronous requests, with the listener posted to the main thread. act is 0
         * for the sharedownload reply and 1 for the getvcode reply.
         */
        String files;
        /**
         * Carries shareRoot in, and receives BatchDownloadUrl and one entry in urls per file,
         * keyed by fs_id.
         */
        BaiduListers.BaiduShareGetDownloadUrlListener listener;

        int act=0;

        /**
         * vcode_str is the captcha id from getvcode, and vcode_input is the code the user typed.
         * Do sends both only once vcode_input is set.
         */
        String vcode;String vcode_str;String vcode_input;

        boolean blocking = false;

        /**
         * A null reply finishes without changing errno, so the listener sees whatever errno it
         * already held.
         */
        @Override
        public void onHttpCompleted(int status, String str, String url) {
            if (str == null) {
                theend(listener);return;
            }

            switch (act) {
                case 0:
                    Step1(str);return;
                case 1:
                    Step2(str);return;
            }
        }

        /**
         * Handles the getvcode reply. A non-zero errno finishes the run; otherwise img is the
         * captcha image address and vcode the id to send back. The image is fetched blocking or
         * asynchronously to match the run's mode, and both routes lead to InputVCode. A missing
         * field throws JSONException, which finishes with errno as last set.
         */
        private void Step2(String str) {
            try {
                JSONObject jsonObject = new JSONObject(str);
                listener.errno = jsonObject.getInt("errno");
                if (listener.errno!=0) {
                    theend(listener);
                    return ;
                }

                String url = jsonObject.getString("img");
                vcode_str = jsonObject.getString("vcode");

                HttpData.HttpRequestHeader headers = new HttpData.HttpRequestHeader();
                headers.UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;
                headers.Reference = listener.shareRoot.getUrl();

                if (blocking) {
                    Bitmap image = HttpData.GetUrl(url, null, Bitmap.class, headers);
                    InputVCode(image);
                }
                else {
                    HttpData.AsyncGetUrl(url, null, new HttpData.HttpCompleted<Bitmap>() {
                        @Override
                        public void onHttpCompleted(int status, Bitmap bitmap, String url) {
                            InputVCode(bitmap);
                        }
                    }, headers);
                }

            } catch (JSONException e) {
                theend(listener);
                return;
            }

        }

        /**
         * A null image finishes with -50002. Otherwise GetVCode is asked through
         * Utils.RunInMainThread with true, and vcode is read right after that call returns, so the
         * typed code is seen only if the runnable has finished by then. An empty answer finishes
         * with -50001.
         */
        private void InputVCode(final Bitmap vimage) {
            if (vimage == null) {
                listener.errno = -50002;
                theend(listener); return;
            }

            Utils.RunInMainThread(new Runnable() {
                @Override
                public void run() {
                    vcode = listener.GetVCode(vimage);
                }
            }, true);

            if (vcode == null || vcode.isEmpty())
            {
                listener.errno = -50001;
                theend(listener); return ;
            }
            vcode_input = vcode;
            // Repeats the sharedownload post with the typed code in the same mode. If that post
            // again returns -20 or -62, another captcha round starts.
            Do(blocking);
        }



        /**
         * Blocking runs call the listener on the current thread; asynchronous runs post it through
         * End.
         */
        private void theend(BaiduListers.BaiduShareGetDownloadUrlListener listener) {
            if (blocking) {
                listener.run();
            }
            else {
                End(listener);
            }
        }

        /**
         * Parses the sharedownload reply into errno and urls. errno -20 or -62 starts a captcha
         * round, and the listener is posted here only if that round cannot start. Any other errno,
         * 0 included, posts the listener at once. In a blocking run, a captcha round that started
         * has already been carried through on this thread by the time GetVCodeImage returns.
         */
        private void Step1(String str) {
            listener.errno = GetDownloadUrl(str);

            if (listener.errno == -20 || listener.errno == -62) {
                if (!GetVCodeImage()) {
                    End(listener);
                }
            }
            else {
                End(listener);
            }
        }

        /**
         * Returns false when no getvcode reply can be had; the caller then posts the listener with
         * the -20 or -62 errno it already holds.
         */
        private boolean GetVCodeImage() {
            //请求验证码信息，返回的json中包含验证码图片地址
            String url = String.format("https://pan.baidu.com/api/getvcode?prod=pan&t=0.522008764563098&channel=chunlei&web=1&app_id=250528&bdstoken=null&logid=%s&clienttype=0", listener.shareRoot.getLogid());

            HttpData.HttpRequestHeader headers = new HttpData.HttpRequestHeader();
            headers.UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;

            act = 1;

            if (blocking) {
                String str = HttpData.GetUrl(url, null, String.class, headers);
                // With no reply Step1 ends the run, so onHttpCompleted must not end it as well.
                if (str==null) return false;
                onHttpCompleted(200, str, url);
            }
            else {
                if (HttpData.AsyncGetUrl(url, null, this, headers) == null)
                    return false;
            }
            return true;

        }

        /**
         * Returns the reply's errno, or -103 when the text is not JSON or has no errno. On errno 0
         * it stores dlink as BatchDownloadUrl and adds each list entry to urls. If list is
         * missing, or an entry lacks fs_id or dlink, the JSONException is swallowed: 0 is still
         * returned and the entries added so far remain.
         */
        private int GetDownloadUrl(String json) {

            int errno = -103;
            try {
                JSONObject jsonObject = new JSONObject(json);
                errno = jsonObject.optInt("errno", errno);
                if (errno != 0)
                    return errno;

                listener.BatchDownloadUrl = jsonObject.optString("dlink");

                JSONArray jsonArray = jsonObject.getJSONArray("list");

                if (jsonArray != null && jsonArray.length() != 0) {
                    int i;
                    for (i = 0; i < jsonArray.length(); i++) {
                        JSONObject json_file = jsonArray.getJSONObject(i);

                        BaiduObjects.BaiduYunDownloadFile file = new BaiduObjects.BaiduYunDownloadFile();
                        file.setFsID(json_file.getString("fs_id"));
                        file.setDownloadlink(json_file.getString("dlink"));
                        file.setName(json_file.optString("server_filename"));
                        file.setSize(json_file.optLong("size"));
                        file.setPath(json_file.optString("path"));
                        file.setContext(json_file.optString("context"));

                        listener.urls.put(file.getFsID(), file);
                    }
                }


            } catch (JSONException e) {

            }

            return errno;
        }

        /**
         * Sends the sharedownload POST for the fs_ids in files. The request is signed with the
         * root's sign and timestamp and names the share by primaryid and uk. blocking is stored
         * for the whole run. Returns whether a reply arrived (blocking) or the request started
         * (asynchronous).
         */
        private boolean Do(boolean blocking) {
            this.blocking = blocking;

            LinkedHashMap<String, String> post;
            String url = String.format("https://pan.baidu.com/api/sharedownload?sign=%s&timestamp=%d&channel=chunlei&web=1&app_id=250528&bdstoken=null&logid=%s&clienttype=0",
                    listener.shareRoot.getSign()
                    , listener.shareRoot.getTimestamp(), listener.shareRoot.getLogid());

            HttpData.HttpRequestHeader headers = new HttpData.HttpRequestHeader();
            headers.UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;
            headers.Reference = listener.shareRoot.getUrl();

            post = new LinkedHashMap<String, String>();
            post.put("encrypt", "0");
            post.put("product", "share");
            if (vcode_input!=null) {
                post.put("vcode_input", vcode_input);
                post.put("vcode_str", vcode_str);
            }
            post.put("primaryid", String.valueOf(listener.shareRoot.getShareid()));
            post.put("path_list", "");
            post.put("uk", String.valueOf(listener.shareRoot.getUk()));
            // files is a comma-separated id list wrapped in brackets, so "123,456" sends
            // [123,456].
            post.put("fid_list", "["+files+"]");

            // Searches the cookie string captured during the share load. In [BDCLND=xyz, a=1] the
            // lazy .+? stops at the first comma or closing bracket and gives xyz, which is sent as
            // extra.sekey and saved on the root.
            Matcher m = Pattern.compile("BDCLND=(.+?)[,\\]]").matcher(listener.shareRoot.getCookie());
            if (m.find()) {
                String sekey = m.group(1);
                post.put("extra", String.format("{\"sekey\":\"%s\"}", sekey));
                listener.shareRoot.setSekey(sekey);
            }

            // Routes the reply to Step1, including after a captcha round in which act was 1.
            act = 0;

            // The reply is handled before this returns, so the listener has already been run or
            // posted; true only means a reply arrived.
            if (blocking) {
                String str = HttpData.PostUrl(url, post, String.class, headers);
                onHttpCompleted(200, str, "");
                return str!=null;
            }
            else {
                return HttpData.AsyncPostUrl(url, post, this, headers) != null;
            }
        }
    }

    /**
     * Sets listener.shareRoot so the helper can read sign, timestamp, cookie, uk, shareid and
     * logid from it. Returns false without running the listener when an argument is missing or the
     * post cannot start.
     */
    public static boolean GetSharefileDownloadUrl(BaiduObjects.BaiduYunShareRoot shareRoot, String fileIds, BaiduListers.BaiduShareGetDownloadUrlListener listener) {
        if (shareRoot == null || fileIds == null || fileIds.isEmpty())
        {
            return false;
        }

        ShareGetDownUrlHelper getDownUrlHelper = new ShareGetDownUrlHelper();
        listener.shareRoot = shareRoot;
        getDownUrlHelper.listener = listener;
        getDownUrlHelper.files = fileIds;
        return getDownUrlHelper.Do(false);
    }
    /**
     * Blocking counterpart: the post, any captcha rounds and the listener call all proceed from
     * the calling thread. Returns true when the sharedownload post got a reply.
     */
    public static boolean SyncGetSharefileDownloadUrl(BaiduObjects.BaiduYunShareRoot shareRoot, String fileIds, BaiduListers.BaiduShareGetDownloadUrlListener listener) {
        if (shareRoot == null || fileIds == null || fileIds.isEmpty())
        {
            return false;
        }

        ShareGetDownUrlHelper getDownUrlHelper = new ShareGetDownUrlHelper();
        listener.shareRoot = shareRoot;
        getDownUrlHelper.listener = listener;
        getDownUrlHelper.files = fileIds;
        return getDownUrlHelper.Do(true);

    }

    /***************分享目录搜索**********************************************************************************************************************/

    private static String myStrToHex(String str)  {
        // Writes each char as at least two uppercase hex digits, so "Az" gives 417A. encrypt
        // URL-encodes the keyword first, so only ASCII chars reach this from there.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++)
        {
            String hexstr = Integer.toHexString(str.charAt(i));
            if(hexstr.isEmpty())
                hexstr = "00";
            if (hexstr.length() == 1)
                hexstr = "0" + hexstr;
            sb.append(hexstr);
        }

        return sb.toString().toUpperCase();
    }
    /**
     * Returns Base64 of a hex text twice as long as the URL-encoded keyword: one XORed byte,
     * written as two hex digits, per keyword byte.
     */
    public static String encrypt(String keyword)
    {
        //关键字的十六进制与固定串逐字节异或，再转十六进制后Base64编码
        StringBuilder result = new StringBuilder();
        String k = "melterex_api";
        String sec = myStrToHex(k);
        k = myStrToHex(keyword);
        int n = k.length();
        int pos;
        for (int i = 0; i < n; i += 2)
        {
            // While i is below sec.length()-2, the keyword byte at hex offset i is XORed with the
            // key byte at the same offset; after that, every byte uses the first key byte. For
            // example, keyword byte 0x41 with key byte 0x0F gives 0x4E, appended as 4E.
            if(i >= sec.length()-2)
                pos = 0;
            else
                pos = i;
            int r = Integer.parseInt(k.substring(i, i+2), 16);
            int t = Integer.parseInt(sec.substring(pos, pos+2), 16);
            result.append(myStrToHex(String.valueOf((char)(r ^ t))));
        }

        return Base64.encodeToString(result.toString().getBytes(), Base64.NO_WRAP);
    }

    /**
     * Queries a JSON search endpoint with an encrypted keyword, first with engine 0. If that
     * yields no reply, it tries once more with engine 1. Results become BaiduYunShareRoot entries
     * appended to listener.result.
     */
    private static class ShareFileSearchHelper implements HttpData.HttpCompleted<JSONObject> {

        BaiduListers.BaiduShareSearchListener listener;
        String key;
        int page;

        final String url = "http://search.supanx.com/api/search.php";
        int engid=0;

        public ShareFileSearchHelper(BaiduListers.BaiduShareSearchListener listener,
                                     String key, int page) {
            this.listener = listener;
            this.engid = 0;
            this.key = key;
            this.page = page;
        }

        @Override
        public void onHttpCompleted(int status, JSONObject jsonObject, String url2) {
            // Only a null reply triggers the engine switch; a second null ends with -1001.
            if (jsonObject==null) {
                if (engid==1) {
                    listener.errno = -1001;
                    End(listener);
                }
                else {
                    engid = 1;
                    Do();
                }
                return;
            }

            // Copied before the data check, so count and PageSize are set even when -50002 is
            // reported.
            listener.TotalCount = jsonObject.optInt("count");
            listener.PageSize = jsonObject.optInt("PageSize");

            JSONObject json_file;
            JSONArray jsonArray = jsonObject.optJSONArray("data");

            if (jsonArray==null || jsonArray.length()==0) {
                listener.errno = -50002;
                End(listener);
                return;
            }

            BaiduObjects.BaiduYunShareRoot file;
            for(int i=0;i<jsonArray.length();i++) {
                json_file = jsonArray.optJSONObject(i);
                file = new BaiduObjects.BaiduYunShareRoot();

                file.setName(json_file.optString("title"));
                file.setDesc(json_file.optString("desc"));
                file.setUrl(json_file.optString("link"));
                file.setPwd(json_file.optString("pwd"));
                file.setShareDate(json_file.optString("sharetime"));
                file.setSize(json_file.optString("size"));

                // type 1 marks a folder; a missing type counts as 0.
                file.setFoler(json_file.optInt("type", 0)==1);
                file.setExt(json_file.optString("ext"));

                listener.result.add(file);
            }

            listener.errno = 0;
            End(listener);
        }

        public boolean Do()
        {
            LinkedHashMap<String, String> get;

            get = new LinkedHashMap<String, String>();
            get.put("output_format", "1");
            get.put("engine", String.valueOf(engid));
            get.put("page", String.valueOf(page));

            // key stays as typed, so the fallback to engine 1 encrypts the same keyword again.
            String keyword = key;
            // If UTF-8 encoding throws, the raw key is sent without encryption.
            try {
                keyword = URLEncoder.encode(key, "UTF-8");
                keyword = encrypt(keyword);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            get.put("keyword", keyword);

            return HttpData.AsyncGetUrl(url, get, this, null)!=null;
        }
    }
    /**
     * Scrapes an HTML search results page. It reads the total from the total-results paragraph,
     * then builds one BaiduYunShareRoot per result from its link, name, type, size and upload
     * date. PageSize is always set to 20.
     */
    private static class ShareFileSearchHelper_Slimego implements HttpData.HttpCompleted<String> {

        BaiduListers.BaiduShareSearchListener listener;
        String key;
        int page;

        final String url = "http://www.slimego.cn/search.html";

        public ShareFileSearchHelper_Slimego(BaiduListers.BaiduShareSearchListener listener,
                                     String key, int page) {
            this.listener = listener;
            this.key = key;
            this.page = page;
        }

        @Override
        public void onHttpCompleted(int status, String html, String url2) {
            if (html==null) {
                listener.errno = -1001;
                End(listener);
                return;
            }

            // \d* can match nothing; Integer.valueOf then throws, and TotalCount keeps its
            // previous value.
            Pattern pattern = Pattern.compile("<p class=\"total-results\">共 (\\d*) 结果 .*</p>");
            Matcher matcher = pattern.matcher(html);
            if (matcher.find()) {
                try{
                    listener.TotalCount = Integer.valueOf(matcher.group(1));
                }catch (Exception e){

                }
            }

            // Each match needs, in order, a noreferrer link, then ftype, size and upload spans.
            // The lazy [\S\s.]*? gaps cross line breaks, so one result's fields may be on
            // different lines. Group 2 may hold markup, which is stripped below.
            pattern = Pattern.compile(".*<a rel=\"noreferrer\" href=\"([^<>]+)\">(.*?)</a>[\\S\\s.]*?<span class=\"ftype\">([^<>]+)</span>[\\S\\s." +
                    "]*?<span class=\"size\">([^<>]+)</span>[\\S\\s.]*?<span class=\"upload\">([^<>]+)</span>");
            matcher = pattern.matcher(html);

            BaiduObjects.BaiduYunShareRoot file;
            while (matcher.find()) {
                file = new BaiduObjects.BaiduYunShareRoot();

                file.setUrl(matcher.group(1));

                String name = matcher.group(2);
                // Removes every tag from the name, so a<em>b</em> becomes ab.
                pattern = Pattern.compile("<[^>]*>");
                Matcher m = pattern.matcher(name);
                if (m.find()) {
                    name = m.replaceAll("");
                }
                file.setName(name);

                String ext = matcher.group(3);
                file.setExt(ext);
                // A type equal to the directory word marks a folder.
                file.setFoler(ext.equalsIgnoreCase("目录"));

                file.setSize(matcher.group(4));
                // Drops the upload label so only the date text remains.
                file.setShareDate(matcher.group(5).replace("上传: ", ""));

                listener.result.add(file);
            }

            listener.errno = 0;
            listener.PageSize = 20;
            End(listener);
        }

        /**
         * Sends key and page as query parameters without the encryption used by the JSON search
         * helper.
         */
        public boolean Do()
        {
            LinkedHashMap<String, String> get;

            get = new LinkedHashMap<String, String>();
            get.put("q", key);
            get.put("page", String.valueOf(page));

            return HttpData.AsyncGetUrl(url, get, this, null)!=null;
        }
    }

    /**
     * Uses the HTML scraping helper. Returns false when the request cannot start, and the listener
     * is then not run.
     */
    public static boolean ShareFileSearch(String key, int page, BaiduListers.BaiduShareSearchListener listener)
    {
        ShareFileSearchHelper_Slimego search = new ShareFileSearchHelper_Slimego(listener, key, page);
        return search.Do();

    }
}
