/*
 * Turns a selection of files from a valid share into queued download jobs, working off the main
 * thread. DownloadShareFiles checks the share and starts GetFileListIdsThread. That thread
 * flattens the selection into a comma-separated ID list with GetFileListIds, which fetches folder
 * listings on demand. It then requests download links in one synchronous call and hands one job
 * per returned link to the download service. The listener gets Begin and then a single Down(errno,
 * count), both posted to the main thread. InputDownloadVCode serves the link request's
 * verification-code prompts through the listener impl.
 */
package com.melterex.melterex.baidu;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melterex.baidu.BaiduListers;
import com.melterex.baidu.BaiduObjects;
import com.melterex.baidu.BaiduYunShare;
import com.melterex.melterex.R;
import com.melterex.melterex.Service.BaiduShareDownloadJob;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.utils.Utils;
import com.melterex.views.ConfirmDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaiduUtils {


    /**
     * The typed text is returned only when the dialog returns BUTTON_OK. Any other result returns
     * null, so callers must treat null as no input.
     */
    public static String InputSharePwd(Context context)
    {
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        if (ConfirmDialog.showComfirmDialog(context, R.string.inputsharepwd, editText, ConfirmDialog.BUTTON_OK | ConfirmDialog.BUTTON_CANCEL) == ConfirmDialog.BUTTON_OK)
        {
            return editText.getText().toString();
        }
        return null;
    }

    /**
     * Stacks the code image (fixed 800x200 px) above a single-line field in one confirm dialog.
     * Returns the typed code only when OK is pressed and null otherwise, like InputSharePwd. It is
     * reached through BaiduShareGetDownloadUrlListenerImpl.GetVCode.
     */
    public static String InputDownloadVCode(Context context, Bitmap image)
    {
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new LinearLayout.LayoutParams(800,200));
        imageView.setImageBitmap(image);
        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(imageView);
        linearLayout.addView(editText);
        linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (ConfirmDialog.showComfirmDialog(context, R.string.inputvcode, linearLayout, ConfirmDialog.BUTTON_OK | ConfirmDialog.BUTTON_CANCEL) == ConfirmDialog.BUTTON_OK)
        {
            return editText.getText().toString();
        }
        return null;
    }


    /**
     * Begin is posted before any network work starts. Down is posted once at the end with the
     * error number (0 on success, -1002 when no file IDs were found) and the number of jobs the
     * download service accepted.
     */
    public interface ShareDownloadListener {
        void Begin();
        void Down(int err,int count);
    }



    /**
     * One-shot worker for one download request; every network call here is synchronous, which is
     * why it must not run on the main thread.
     */
    private static class GetFileListIdsThread extends Thread
    {
        String ids;
        /**
         * Maps each collected fs ID to its file object, so that entries in the returned link map
         * can be matched back to the files that were selected.
         */
        HashMap<String, BaiduObjects.BaiduYunFile> idmap = new HashMap<>();
        BaiduShareGetDownloadUrlListenerImpl impl ;
        private final Context context;
        private final BaiduObjects.BaiduYunShareRoot shareRoot;
        private final List<BaiduObjects.BaiduYunFile> files;
        private final ShareDownloadListener listener;
        /**
         * Written on this thread before the final Runnable is posted, so the main thread reads the
         * finished count.
         */
        private int downloadcount;

        public GetFileListIdsThread(Context context, BaiduObjects.BaiduYunShareRoot shareRoot, List<BaiduObjects.BaiduYunFile> files, ShareDownloadListener listener)
        {

            this.context = context;
            this.shareRoot = shareRoot;
            this.files = files;
            this.listener = listener;
        }
        public void run()
        {
            Utils.RunInMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.Begin();
                }
            });

            // May issue synchronous folder-listing requests while recursing, and fills idmap as a
            // side effect.
            ids = GetFileListIds(shareRoot, files, idmap);

            // A null list, or folders that contain no files, give an empty string; the link
            // request is then skipped and Down reports -1002 with a count of 0.
            if (ids == null|| ids.isEmpty())
            {
                Utils.RunInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.Down(-1002,0);
                    }
                });
                return;
            }

            impl = new BaiduShareGetDownloadUrlListenerImpl(context, shareRoot);
            // Blocks until the request finishes and leaves the outcome in impl.errno and
            // impl.urls, which are read below.
            BaiduYunShare.SyncGetSharefileDownloadUrl(shareRoot, ids, impl);
            downloadcount = 0;
            // Jobs are built only when errno is 0; otherwise Down receives the nonzero errno with
            // a count of 0.
            if (impl.errno == 0)
            {
                for (Map.Entry<String, BaiduObjects.BaiduYunDownloadFile> e : impl.urls.entrySet())
                {
                    if (e.getValue()!=null) {
                        // Map keys are fs IDs, so this finds the object stored by GetFileListIds.
                        // The server's name, path and size then overwrite the local values before
                        // the job copies them.
                        BaiduObjects.BaiduYunFile file = idmap.get(e.getKey());
                        BaiduObjects.BaiduYunDownloadFile file2 = e.getValue();
                        file.setName(file2.getName());
                        file.setPath(file2.getPath());
                        file.setSize(file2.getSize());
                        // Each job carries the share's signing and session fields along with the
                        // link, so the download service has everything it needs without the share
                        // object.
                        BaiduShareDownloadJob job = new BaiduShareDownloadJob(file.getFsID(), file.getName(), file2.getDownloadlink());
                        job.setShareurl(shareRoot.getUrl());
                        job.setStime(file.getStime());
                        job.setTimestamp(shareRoot.getTimestamp());
                        job.setSign(shareRoot.getSign());
                        job.setUrlId(shareRoot.getUrlId());
                        job.setShareid(shareRoot.getShareid());
                        job.setSharepwd(shareRoot.getPwd());
                        job.setUk(shareRoot.getUk());
                        job.setPublic(shareRoot.Ispublic());
                        job.setSekey(shareRoot.getSekey());
                        job.setSize(file.getSize());
                        job.setLogid(shareRoot.getLogid());

                        // A return of 0 counts as not queued, so the file is neither tagged nor
                        // counted. For example, with 3 links where one addJob returns 0, Down
                        // reports 2.
                        if (DownloadServiceConn.GetInstence().addJob(job) == 0) {
                            continue;
                        }
                        else {
                            file.setTag(1);
                            downloadcount ++;
                        }
                    }
                }
                // Called once after all jobs are added, even when none were accepted.
                DownloadServiceConn.GetInstence().Start();
            }
            Utils.RunInMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.Down(impl.errno, downloadcount);
                }
            });
        }
    }


    /**
     * Walks the list depth first and joins file fs IDs with commas, recursing into folders. A
     * folder whose listing is still null is fetched synchronously first. Example: [a(11),
     * folder{b(12), c(13)}] gives "11,12,13" and three idmap entries. A null list gives "".
     */
    private static String GetFileListIds(BaiduObjects.BaiduYunShareRoot shareRoot, List<BaiduObjects.BaiduYunFile> files, HashMap<String, BaiduObjects.BaiduYunFile> idmap)
    {
        if (files == null) return "";
        StringBuilder str = new StringBuilder();
        for (BaiduObjects.BaiduYunFile baiduYunFile : files) {
            if (baiduYunFile.isDir())
            {
                if(baiduYunFile.getFiles()==null)
                {
                    BaiduYunShare.SyncGetShareFiles(shareRoot, baiduYunFile);
                }
                String ids = GetFileListIds(shareRoot, baiduYunFile.getFiles(), idmap);
                // The comma is added only when both sides are non-empty, so empty folders leave no
                // leading or doubled commas.
                if (str.length() != 0 && ids.length() != 0)
                    str.append(",");
                str.append(ids);
            }
            else
            {
                if (str.length()==0)
                    str.append(baiduYunFile.getFsID());
                else
                {
                    str.append(",");
                    str.append(baiduYunFile.getFsID());
                }
                idmap.put(baiduYunFile.getFsID(), baiduYunFile);
            }
        }
        return str.toString();
    }


    /**
     * Link-request listener whose verification-code prompts open InputDownloadVCode; the inherited
     * shareRoot is set here. run does nothing.
     */
    private static class BaiduShareGetDownloadUrlListenerImpl extends BaiduListers.BaiduShareGetDownloadUrlListener
    {
        private final Context context;

        public BaiduShareGetDownloadUrlListenerImpl(Context context, BaiduObjects.BaiduYunShareRoot root) {
            this.context = context;
            shareRoot = root;

        }
        public String GetVCode(Bitmap image)
        {
            return  InputDownloadVCode(context, image);
        }

        @Override
        public void run() {

        }
    }



    /**
     * Returns false when the share is null, not valid, or has no root files; this size check
     * applies even when the caller passes its own files. Otherwise it starts the worker and
     * returns true at once, and results arrive only through the listener. A null files argument
     * means all root files.
     */
    public static boolean DownloadShareFiles(final Context context,final BaiduObjects.BaiduYunShareRoot shareRoot, List<BaiduObjects.BaiduYunFile> files, final ShareDownloadListener listener)
    {
        if (shareRoot != null && shareRoot.getStatus() == BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_VALID)
        {
            if(shareRoot.getFiles().size() == 0)
                return false;
            if (files == null)
            {
                files = shareRoot.getFiles();
            }
            (new GetFileListIdsThread(context, shareRoot, files, listener)).start();

            return true;
        }
        return false;
    }

}
