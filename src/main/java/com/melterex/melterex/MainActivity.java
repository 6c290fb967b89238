/*
 * Hosts a three-page pager (home, share search, downloads) with a matching row of tab buttons, and
 * sends share downloads through file-list loading, file selection, and then either a purchase
 * screen or the download call. On create it settles the save directory, builds the pages, binds
 * the download service and fires asynchronous requests for a promotion message and the order type
 * list. A share id and key from the home page, or a share picked on the search page, go to
 * SelectDownloadFiles. That method loads the file list if needed, opens a selection screen for
 * several entries or a folder, and passes the chosen files to DownloadShareFiles. When speed is
 * not available, the share and files are parked in MyApp under key 12 and picked up in
 * onActivityResult once the purchase screen returns.
 */
package com.melterex.melterex;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.ArrayMap;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.baidu.BaiduError;
import com.melterex.baidu.BaiduListers;
import com.melterex.baidu.BaiduObjects;
import com.melterex.baidu.BaiduYunShare;
import com.melterex.melterex.Service.DownloadService;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.baidu.BaiduSelectFilesActivity;
import com.melterex.melterex.baidu.BaiduShareSearchFragment;
import com.melterex.melterex.baidu.BaiduUtils;
import com.melterex.melterex.buy.BuySpeedActivity;
import com.melterex.melterex.download.DownloadFragment;
import com.melterex.utils.HttpData;
import com.melterex.views.ConfirmDialog;
import com.melterex.views.MyViewPager;

import java.io.File;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so GetMainActivity returns the most recently created instance, or null
     * before any has been created.
     */
    private static MainActivity activity;

    public static MainActivity GetMainActivity()
    {
        return activity;
    }

    HomeFragment homeView;
    DownloadFragment downloadView;

    BaiduShareSearchFragment searchView;

    CookieManager manager;

    /**
     * Must equal the number of pages, because onPageSelected indexes buttons by page position;
     * buttons and pages share the order home, search, download.
     */
    private final int BUTTON_COUNT = 3;

    MyViewPager pager;
    /**
     * The order of this list fixes the pager positions: home at 0, search at 1, download at 2.
     */
    ArrayList<WFragment> pages = new ArrayList<>();
    TextView[] buttons = new TextView[BUTTON_COUNT];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments saved by an earlier instance are not restored: the pages made below, which
        // carry the listeners, are the ones the pager shows.
        super.onCreate(null);
        activity = this;
        setContentView(R.layout.activity_main);

        //打开外部存储权限
        ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

        String path = AppConfig.Config.getSavePath();
        // An unset or empty path is replaced by the first usable folder from getDownloadSavePath;
        // a configured path whose folder is gone is recreated, and mkdir makes only the last
        // folder.
        if (path == null || path.isEmpty()) {
            //设置保存路径
            AppConfig.Config.setSavePath(getDownloadSavePath());
        }
        else {
            File savePath = new File(path);
            if (!savePath.exists())
                savePath.mkdir();
        }
        // Must run before setCurrentItem, since it assigns pager and fills pages.
        InitViews();

        pager.setCurrentItem(pages.indexOf(homeView));

        ChechNewVersion();

        QueryDiscount();

        {
            Intent intent = new Intent(getApplicationContext(), DownloadService.class);
            // Binds with the shared connection object; onDestroy unbinds that same object and then
            // frees it.
            this.bindService(intent, DownloadServiceConn.GetInstence(), BIND_AUTO_CREATE);
        }

        // Only a response with a non-empty "promotion" string shows a dialog; the dialog touches
        // views, so it is posted with runOnUiThread.
        HttpData.AsyncGetUrl("http://pay.service.example/index.php?mode=discount&channel=app&ver=91", null, new HttpData.HttpCompleted<JSONObject>() {
            @Override
            public void onHttpCompleted(int status, JSONObject result, String url) {
                if (result == null || result.optString("promotion").isEmpty() )
                    return;
                final String msg = result.optString("promotion");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ConfirmDialog.showComfirmDialog(MainActivity.this, R.string.app_name, msg, ConfirmDialog.BUTTON_OK);
                    }
                });

            }
        },null);
    }

    /**
     * Delegates to MyApp, whose one-argument CheckNewVer sends its request only once per process
     * and shows no message when the version is current.
     */
    private void ChechNewVersion() {
        MyApp.theApp.CheckNewVer(this);
    }

    private void QueryDiscount(){

        // A null response, an "error" above 0, or a missing or empty "orders" array leaves
        // AppConfig's order type list as it was.
        HttpData.AsyncGetUrl("https://srv.service.example/index.php?mode=discount&channel=normal&ver=169", null, new HttpData.HttpCompleted<JSONObject>() {
            @Override
            public void onHttpCompleted(int status, JSONObject result, String url) {
                if (result == null)
                    return;
                if (result.optInt("error") > 0)
                    return;

                JSONArray arr = result.optJSONArray("orders");
                if (arr != null && arr.length() > 0)
                {
                    // a screen started again in the same process loads the list anew
                    AppConfig.Config.odertypes.clear();
                    for(int i=0;i<arr.length();i++){
                        // Each entry needs "ordertype", "price" and "traffic"; an entry that can't
                        // be read throws JSONException, is logged and skipped, and the rest are
                        // still added.
                        try{
                            JSONObject v = arr.getJSONObject(i);
                            AppConfig.OrderType ov = new AppConfig.OrderType();
                            ov.id = v.getInt("ordertype");
                            ov.price = v.getString("price");
                            ov.traffic = v.getString("traffic");

                            AppConfig.Config.odertypes.add(ov);
                        }catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
                }

            }
        }, null);
    }

    private void InitViews(){
        // A home search hands the key to the search page and switches to it; a home download
        // starts loading the share with its id and key.
        homeView = HomeFragment.newInstance(new HomeFragment.HomeListener() {
            @Override
            public void OnSearch(String key) {
                searchView.Search(key);
                pager.setCurrentItem(pages.indexOf(searchView));
            }

            @Override
            public void OnDownload(String id, String key) {
                DownloadShare(id,key);
            }
        });
        downloadView = DownloadFragment.newInstance();
        searchView = BaiduShareSearchFragment.newInstance(new BaiduShareSearchFragment.SearchListener() {
            @Override
            public void OnDownload(BaiduObjects.BaiduYunShareRoot share) {

                SelectDownloadFiles(share);
            }
        });

        // One listener serves all three tabs and looks pages up by object, so it does not depend
        // on fixed positions.
        View.OnClickListener listener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                switch (v.getId()){
                    case R.id.activity_main_download:{
                        pager.setCurrentItem(pages.indexOf(downloadView));
                        break;
                    }
                    case R.id.activity_main_home:{
                        pager.setCurrentItem(pages.indexOf(homeView));
                        break;
                    }
                    case R.id.activity_main_search:{
                        pager.setCurrentItem(pages.indexOf(searchView));
                        break;
                    }
                }
            }
        };

        buttons[0] = (TextView) findViewById(R.id.activity_main_home);
        buttons[0].setOnClickListener(listener);
        // Home is marked selected from the start because it is the page shown first.
        buttons[0].setSelected(true);

        buttons[1] = (TextView) findViewById(R.id.activity_main_search);
        buttons[1].setOnClickListener(listener);

        buttons[2] = (TextView) findViewById(R.id.activity_main_download);
        buttons[2].setOnClickListener(listener);

        pages.add(homeView);
        pages.add(searchView);
        pages.add(downloadView);

        // pager is assigned only here, after the fragment callbacks that use it are made; those
        // callbacks run on user actions, by which time it is set.
        pager = (MyViewPager) findViewById(R.id.pager);

        // The adapter hands out the fragment instances kept in pages instead of creating new ones.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()){

            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public Fragment getItem(int position) {
                return pages.get(position);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Last selected position, so that only that page gets onHide; -1 means nothing was
            // selected yet, and the first selection then only calls onShow. Moving from 0 to 2
            // calls onHide on home, onShow on download, then selects buttons[2] alone.
            private int prv = -1;
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (prv != -1)
                    pages.get(prv).onHide();
                pages.get(position).onShow();
                prv = position;
                for(int i=0;i<BUTTON_COUNT;i++)
                {
                    buttons[i].setSelected(false);
                }
                buttons[position].setSelected(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Tries four locations in order and returns the first folder that exists or can be made; a
     * later location is tried only while path is still null, and null is returned if every attempt
     * fails.
     */
    private String getDownloadSavePath(){
        String path = null;
        File baseDir;

        //第一种存储类型：外部公共
        //如 外部存储卡/Download
        baseDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir.exists()){
            File dir = new File(baseDir.getPath() + "/melterex");
            if (!dir.exists()){
                if (dir.mkdir())
                {
                    path = dir.getAbsolutePath();
                }
                else
                {
                    // When Downloads exists but its subfolder can't be made, Downloads itself is
                    // used, so the later locations are skipped.
                    path = baseDir.getAbsolutePath();
                }
            }
            else
                path = dir.getAbsolutePath();
        }

        //第二种存储类型：外部共享
        //如 外部存储卡/melterex
        if (path == null) {
            baseDir = Environment.getExternalStorageDirectory();
            if (baseDir.exists()) {
                File dir = new File(baseDir.getPath() + "/melterex");
                if (!dir.exists()){
                    if (dir.mkdir())
                        path = dir.getAbsolutePath();
                }
                else
                    path = dir.getAbsolutePath();
            }
        }

        //第三种存储类型：外部私有
        if (path == null) {
            File dir = getExternalFilesDir("melterex_download");
            // null when external storage is not available
            if (dir != null) {
                if (!dir.exists()){
                    if (dir.mkdir())
                        path = dir.getAbsolutePath();
                }
                else
                    path = dir.getAbsolutePath();
            }
        }

        //第四种存储类型：内部私有
        if (path == null) {
            baseDir = getFilesDir();
            if (baseDir.exists()) {
                File dir = new File(baseDir.getPath() + "/melterex_download");
                if (!dir.exists()){
                    if (dir.mkdir())
                        path = dir.getAbsolutePath();
                }
                else
                    path = dir.getAbsolutePath();
            }
        }
        return path;
    }

    private void DownloadShare(String id,String password){
        // Constructing the listener already shows a waiting dialog.
        ShareLoadFileListenerImpl slisten = new ShareLoadFileListenerImpl();

        // When the command can't be built, run() is called directly so the dialog is closed and
        // the listener's errno is reported.
        if (!BaiduYunShare.BuildYunShareRoot(id,password,slisten)) {
            //命令创建失败
            slisten.run();
        }
    }

    public boolean BuyConfirm(Context context){
        BuyDialog buydlg = new BuyDialog(getLayoutInflater());
        // Returns the user's answer as reported by BuyDialog.ShowConfirm.
        return buydlg.ShowConfirm(context);
    }

    private void DownloadShareFiles(final Context context, final BaiduObjects.BaiduYunShareRoot shareRoot, final List<BaiduObjects.BaiduYunFile> files)
    {
        // Without speed, a confirmed purchase prompt parks the share and files and opens the
        // purchase screen, and onActivityResult calls this method again with them. A declined
        // prompt ends here. With speed, the files go to BaiduUtils.DownloadShareFiles.
        if (!DownloadServiceConn.GetInstence().CanSpeed()) {
            if (BuyConfirm(context)) {
                Map<String,Object> params = new ArrayMap<>();
                params.put("root",shareRoot);
                params.put("files",files);

                // Key 12 must match the request code below and the key popped in onActivityResult.
                MyApp.theApp.pushActivityParam(12,params);

                Intent i = new Intent(this,BuySpeedActivity.class);
                startActivityForResult(i,12);
            }
        }else{
            BaiduUtils.DownloadShareFiles(context, shareRoot, files, new BaiduUtils.ShareDownloadListener() {

                // Set in Begin; the null check in Down covers a Down that comes without a prior
                // Begin.
                Dialog dlg;

                @Override
                public void Begin() {
                    View l = getLayoutInflater().inflate(R.layout.dlg_waitting,null);
                    dlg = ConfirmDialog.showWaitingDialog(context,l);
                }

                @Override
                public void Down(int errno,int count) {

                    if (dlg != null && dlg.isShowing())
                        dlg.dismiss();

                    // errno 0 shows a toast with the number of downloads added, -50001 ends
                    // silently as in ShareLoadFileListenerImpl.run, and any other code shows its
                    // message from BaiduError.
                    if (errno == 0) {
                        String str = String.format("%d个下载添加成功",count);
                        Toast.makeText(context,str,Toast.LENGTH_LONG).show();
                    }
                    else if (errno == -50001)
                        return;
                    else
                        ConfirmDialog.showComfirmDialog(context,R.string.Error,BaiduError.GetShareErroMsg(errno),ConfirmDialog.BUTTON_OK);
                }
            });
        }
    }

    private void SelectDownloadFiles(final BaiduObjects.BaiduYunShareRoot shareRoot){

        // A null share shows an error dialog; a share not yet loaded, either with status NONE or
        // with no files, gets its file list loaded, and on success the listener's run() calls back
        // here.
        if (shareRoot == null)
        {
            ConfirmDialog.showComfirmDialog(this, R.string.Error, "分享已失效", ConfirmDialog.BUTTON_OK);
            return;
        }
        if (shareRoot.getStatus() == BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_NONE || shareRoot.getFiles().size() == 0)
        {
            //加载文件列表
            BaiduYunShare.BuildYunShareRoot(shareRoot,new ShareLoadFileListenerImpl());
            return;
        }
        // Reached only with a non-empty file list, so get(0) always has an element; several
        // entries or a single folder go to the selection screen, and one plain file downloads
        // directly.
        if (shareRoot.getFiles().size() > 1 || shareRoot.getFiles().get(0).isDir())
        {
            SelectFilesListenerImpl listener = new SelectFilesListenerImpl();
            listener.shareRoot = shareRoot;
            // The listener reaches the selection screen through a static field rather than the
            // intent; it carries shareRoot for GetShareRoot.
            BaiduSelectFilesActivity.listener = listener;
            Intent i = new Intent(this,BaiduSelectFilesActivity.class);
            startActivityForResult(i,BaiduSelectFilesActivity.BAIDU_SELECT_FILE_REQUEST_CODE);
            return;
        }else{
            DownloadShareFiles(this, shareRoot, shareRoot.getFiles());
            return;
        }
    }

    /**
     * Links the selection screen to this activity: it supplies the share and forwards the chosen
     * files to DownloadShareFiles.
     */
    private class SelectFilesListenerImpl implements BaiduSelectFilesActivity.SelectFilesListener{

        public BaiduObjects.BaiduYunShareRoot shareRoot;

        @Override
        public BaiduObjects.BaiduYunShareRoot GetShareRoot() {
            return shareRoot;
        }

        @Override
        public void OnDownload(Context context, BaiduObjects.BaiduYunShareRoot share, List<BaiduObjects.BaiduYunFile> files) {
            DownloadShareFiles(context,share,files);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 12){

            // The parked values are popped before the result check, so a cancelled purchase still
            // removes them from MyApp's queue; only RESULT_OK with both entries present retries
            // the download.
            Map<String, Object> params = MyApp.theApp.popActivityParam(12);
            if (resultCode != RESULT_OK || params == null)
                return;

            BaiduObjects.BaiduYunShareRoot shareRoot =(BaiduObjects.BaiduYunShareRoot) params.get("root");
            // Unchecked cast; DownloadShareFiles stored this entry as a List of BaiduYunFile.
            List<BaiduObjects.BaiduYunFile> files = (List<BaiduObjects.BaiduYunFile>) params.get("files");

            if (shareRoot != null && files != null)
                DownloadShareFiles(this,shareRoot,files);
        }
    }

    /**
     * Callback for loading a share's file list; shareRoot and errno come from the base class, and
     * the waiting dialog lives from construction until run().
     */
    private class ShareLoadFileListenerImpl extends BaiduListers.BaiduShareLoadFileListener{

        private boolean passwordused = false;
        /**
         * Field initializers run during construction, so making this listener shows the dialog at
         * once.
         */
        private Dialog dlg = ConfirmDialog.showWaitingDialog(MainActivity.this, getLayoutInflater().inflate(R.layout.dlg_waitting, null));

        public ShareLoadFileListenerImpl(){
        }

        @Override
        public String GetPassword() {
            // The password parsed into the share is offered once; if it is empty, absent or
            // already used, the user is asked through BaiduUtils.InputSharePwd.
            if (!passwordused && shareRoot.getPwd() != null && !shareRoot.getPwd().isEmpty()) {
                //使用解析出来的密码
                passwordused = true;
                return shareRoot.getPwd();
            }

            return BaiduUtils.InputSharePwd(MainActivity.this);
        }

        @Override
        public void run() {
            dlg.cancel();

            // errno 0 continues with SelectDownloadFiles, which now sees the loaded files; -50001
            // ends silently; any other code shows its error message.
            if (errno == 0)
                SelectDownloadFiles(shareRoot);
            else if (errno == -50001)
                return;
            else
                ConfirmDialog.showComfirmDialog(MainActivity.this, R.string.Error, BaiduError.GetShareErroMsg(errno), ConfirmDialog.BUTTON_OK);
        }
    }

    @Override
    protected void onDestroy() {

        // Config is saved before the service connection is unbound and released.
        SaveConfig();

        unbindService(DownloadServiceConn.GetInstence());

        // Drops the shared connection only after it has been unbound.
        DownloadServiceConn.FreeInstence();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    private void SaveConfig(){
        AppConfig.Config.save();
    }
}
