/*
 * Hosts two download lists in a two-page pager: running jobs on page 0 and finished jobs on page
 * 1. The tab buttons btn1/btn2 and pager swipes both go through onClick, which keeps curpage, the
 * tab underline and the pager position in step. While shown, a Timer refreshes the
 * remaining-allowance and progress text once a second. A long press or the menu enters a selection
 * mode with a bottom bar for select-all, delete and cancel. Service events from
 * SpeedDownloaderReceiver refresh the visible list and the tab counts.
 */
package com.melterex.melterex.download;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.melterex.R;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.Service.SpeedDownloaderReceiver;
import com.melterex.melterex.MelterexUtils;
import com.melterex.melterex.WFragment;
import com.melterex.melterex.buy.BuySpeedActivity;
import com.melterex.views.MyPopupMenu;
import com.melterex.views.MyViewPager;
import com.melterex.wdownloader.WDownloadJob;

import java.util.Timer;
import java.util.TimerTask;

public class DownloadFragment extends WFragment implements View.OnClickListener, AdapterView.OnItemLongClickListener {
    private MyViewPager pager;
    private ListView mDownList;
    private ListView mFinishList;
    private DownloadListAdapter mDownAdapter;
    private DownloadListAdapter mFinishAdapter;
    private View bottomView;
    private TextView timetext;
    private TimerTask updatetime;
    private Timer timer;
    private TextView btn1;
    private TextView btn2;
    private MyPopupMenu menu;
    /**
     * Index of the visible page, 0 for running jobs and 1 for finished jobs; every per-page switch
     * branches on it.
     */
    private int curpage = 0;
    private final int Day30_Sec = 30*24*3600;
    private final int Max_traic = 20480;

    public static DownloadFragment newInstance() {
        DownloadFragment fragment = new DownloadFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_download_view, container, false);

        menu = new MyPopupMenu(getContext(), R.menu.download_file_menu);
        // Pause stops the service; resume starts it only when CanSpeed allows, otherwise it routes
        // to the allowance text's click, which opens the purchase screen; select enters selection
        // mode.
        menu.setHandler(new MyPopupMenu.MyPopupMenuHandler() {
            @Override
            public void onMenuItemClick(MyPopupMenu menu, int id) {
                switch (id) {
                    case R.id.menu_download_pause: {
                        DownloadServiceConn.GetInstence().Stop();

                        break;
                    }
                    case R.id.menu_download_resume: {
                        if (!DownloadServiceConn.GetInstence().CanSpeed())
                            onClick(timetext);
                        else
                            DownloadServiceConn.GetInstence().Start();
                        break;
                    }
                    case R.id.muen_download_select: {
                        DoOpration();
                        break;
                    }
                }
            }
        });

        //初始化界面并显示
        bottomView = view.findViewById(R.id.download_fragment_bottom);
        // Hidden until selection mode starts; DoOpration shows it, and delete or cancel hides it
        // again.
        bottomView.setVisibility(View.GONE);

        view.findViewById(R.id.download_fragment_selectall).setOnClickListener(this);
        view.findViewById(R.id.download_fragment_delete).setOnClickListener(this);
        view.findViewById(R.id.download_fragment_cancel).setOnClickListener(this);

        btn1 = (TextView) view.findViewById(R.id.btn_download_downloading);
        btn1.setOnClickListener(this);
        btn2 = (TextView) view.findViewById(R.id.btn_download_Finished);
        btn2.setOnClickListener(this);
        view.findViewById(R.id.btn_download_menu).setOnClickListener(this);
        timetext = (TextView) view.findViewById(R.id.download_fragment_speedtime);
        timetext.setOnClickListener(this);

        pager = (MyViewPager) view.findViewById(R.id.pager_download);
        // The page views are the ListView fields created further down in this method;
        // instantiateItem reads them when the pager builds its pages, so they must be set before
        // that happens.
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View view = null;
                switch (position) {
                    case 0: {
                        view = mDownList;
                        break;
                    }
                    case 1: {
                        view = mFinishList;
                        break;
                    }
                }
                if (view != null) {
                    container.addView(view);
                    return view;
                }
                return null;
            }
        });
        // A swipe is routed to the matching tab's click so the underline, refresh and curpage
        // follow; onClick then finds the pager already on curpage and does not move it again.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0: {
                        onClick(btn1);
                        break;
                    }
                    case 1: {
                        onClick(btn2);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mDownList = new ListView(getContext());
        mDownAdapter = new DownloadListAdapter(getContext());
        // Both lists share one adapter class; this flag picks which job set each one shows (false
        // for running, true for finished).
        mDownAdapter.setFinshed(false);
        mDownAdapter.setListView(mDownList);
        mDownList.setOnItemLongClickListener(this);

        mFinishList = new ListView(getContext());
        mFinishAdapter = new DownloadListAdapter(getContext());
        mFinishAdapter.setFinshed(true);
        mFinishAdapter.setListView(mFinishList);
        mFinishList.setOnItemLongClickListener(this);

        pager.setCanSwiped(true);

        // Without this listener, adds, removals and completions would not refresh the lists or the
        // tab counts.
        SpeedDownloaderReceiver.GetInstence().setListener(new DownloaderListenerImpl(), -2);
        return view;
    }

    /**
     * Selection mode is turned on in both adapters at once, so switching pages keeps checkboxes
     * visible.
     */
    private void DoOpration() {
        bottomView.setVisibility(View.VISIBLE);
        mFinishAdapter.setShowcheckbox(true);
        mDownAdapter.setShowcheckbox(true);
    }

//更新剩余流量及下载进度显示
    private void UpdateSpeedText(String status) {
        String leftsizeText = null;
        int count=DownloadServiceConn.GetInstence().getJobCount();
        long filesize=0;
        if(count>0){
            // Uses the adapter's job ids when their count matches the service's count, and
            // otherwise asks the service for its job list.
            int[] jobids=mDownAdapter.getJobids();
            if(jobids==null||jobids.length!=DownloadServiceConn.GetInstence().getJobCount()){
                jobids=DownloadServiceConn.GetInstence().getJobs();
            }
            if (jobids!=null){
                long downsize=0;
                // Totals the size and downloaded bytes over all jobs; for example 30 MB done of
                // 100 MB yields a text like "30MB/100MB", depending on FormatFilesize.
                for (int i=0;i<jobids.length;i++){
                    filesize+=DownloadServiceConn.GetInstence().getSize(jobids[i]);
                    downsize+=DownloadServiceConn.GetInstence().getDownloadSize(jobids[i]);
                }
                leftsizeText = String.format("%s/%s", MelterexUtils.FormatFilesize(downsize), MelterexUtils.FormatFilesize(filesize));
            }
        }
        // The allowance is treated as megabytes and scaled by 1024*1024 to bytes, so 1.5 becomes
        // 1572864 bytes before formatting.
        float leftsize = DownloadServiceConn.GetInstence().GetLeftSize();
        if (leftsize > 0) {
            String s = String.format("%s", MelterexUtils.FormatFilesize((long) (leftsize * 1024 * 1024)));
            if(leftsizeText!=null){
                // The bracketed progress gets one color when the total job size fits in the
                // remaining allowance and the other when it does not.
                if(filesize<leftsize * 1024 * 1024)
                    s = String.format("%s<font color=\"#0000ff\">(%s)</font>", s, leftsizeText);
                else
                    s = String.format("%s<font color=\"#14aeff\">(%s)</font>", s, leftsizeText);

            }
            timetext.setText(Html.fromHtml(s));
        } else {
            // Zero or negative allowance shows the purchase prompt; tapping this text opens the
            // purchase screen.
            timetext.setText("购买流量包");
        }
    }

    @Override
    public void onShow() {
        //每秒刷新一次剩余流量显示
        // A timer left from an earlier onShow is ended first, so only one keeps running.
        if (timer != null)
            timer.cancel();
        (timer = new Timer()).schedule(updatetime = new TimerTask() {
            @Override
            public void run() {
                // The task keeps firing after the fragment is detached, so it checks for a missing
                // activity and skips that tick.
                if (getActivity() == null)
                    return;
                // TimerTask runs on the timer's own thread, so the view update is posted to the UI
                // thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UpdateSpeedText(null);
                    }
                });
            }
        }, 0, 1000);

        // Only the visible page is refreshed; the null checks cover onShow arriving before
        // onCreateView has built the adapters.
        switch (curpage) {
            case 0: {
                if (mDownAdapter != null)
                    mDownAdapter.dataSetChanged();
                break;
            }
            case 1: {
                if (mFinishAdapter != null)
                    mFinishAdapter.dataSetChanged();
                break;
            }
        }
        UpdateBtnText();
    }

    @Override
    public void onHide() {
        // Assumes onShow already ran, since updatetime and timer are only set there. Cancelling the
        // timer also ends its thread.
        updatetime.cancel();
        timer.cancel();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_download_downloading: {
                // The active tab gets the line drawable at its bottom edge and the other tab loses
                // it.
                btn1.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        null,
                        getResources().getDrawable(R.drawable.line));
                btn2.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        null,
                        null);

                mDownAdapter.dataSetChanged();
                curpage = 0;

                break;
            }
            case R.id.btn_download_Finished: {
                btn2.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        null,
                        getResources().getDrawable(R.drawable.line));
                btn1.setCompoundDrawablesWithIntrinsicBounds(null,
                        null,
                        null,
                        null);

                mFinishAdapter.dataSetChanged();
                curpage = 1;

                break;
            }
            case R.id.download_fragment_speedtime: {
                //显示购买流量包的界面
                startActivityForResult(new Intent(getActivity(), BuySpeedActivity.class), 12);
                break;
            }
            case R.id.download_fragment_selectall: {
                SelectAllItem();
                break;
            }
            case R.id.download_fragment_delete: {
                // With nothing selected, a toast is shown and the break leaves selection mode open
                // so the user can pick items.
                if (curpage == 0) {
                    if (mDownAdapter.getSelected().size() == 0) {
                        Toast.makeText(getContext(), "请选择要删除的项目", Toast.LENGTH_LONG).show();
                        break;
                    }
                } else if (curpage == 1) {
                    if (mFinishAdapter.getSelected().size() == 0) {
                        Toast.makeText(getContext(), "请选择要删除的项目", Toast.LENGTH_LONG).show();
                        break;
                    }
                }
                // Selection mode is closed afterwards even when the user cancelled the
                // confirmation dialog.
                DeleteSelectedItem();
                bottomView.setVisibility(View.GONE);
                mFinishAdapter.setShowcheckbox(false);
                mDownAdapter.setShowcheckbox(false);
                break;
            }
            case R.id.download_fragment_cancel:{
                bottomView.setVisibility(View.GONE);
                mFinishAdapter.setShowcheckbox(false);
                mDownAdapter.setShowcheckbox(false);
                break;
            }
            case R.id.btn_download_menu: {
                menu.showAsDropDown(v);
                break;
            }
        }

        // Clicking a tab moves the pager to match. Clicks that don't change curpage leave the
        // pager where it is.
        if (pager.getCurrentItem() != curpage) {
            pager.setCurrentItem(curpage);
        }
    }

//当前下载列表全选
    private void SelectAllItem() {
        switch (curpage) {
            case 0: {
                mDownAdapter.selectAll();
                break;
            }
            case 1: {
                mFinishAdapter.selectAll();
                break;
            }
        }
    }

    //提示文件是否删除
    private int DelectConfirm() {
        // Returns the dialog's code: 0 cancel, 1 confirm, 2 confirm with the checkbox ticked.
        DlgDeleteConfirm confirm = new DlgDeleteConfirm(getLayoutInflater());
        return confirm.ShowConfirm(getContext());
    }
//	删除已选中项目
    private void DeleteSelectedItem() {
        // Code 0 aborts. The running page always passes true; the finished page passes true only
        // for code 2, so the checkbox matters only there.
        int type = DelectConfirm();
        if (type == 0)
            return;

        switch (curpage) {
            case 0: {
                mDownAdapter.deleteSelected(true);
                break;
            }
            case 1: {
                mFinishAdapter.deleteSelected(type == 2);
                break;
            }
        }

        UpdateBtnText();
    }

//更新按钮信息
    private void UpdateBtnText(){
        // Service events and onShow can arrive before onCreateView has found the tab buttons, so
        // this returns early then.
        if(btn1==null)
            return;
        // Each tab shows its label followed by the service's job count in colored full-width
        // brackets.
        String s=String.format("正在下载<font color=\"#F9BA49\">（%d）</font>", DownloadServiceConn.GetInstence().getJobCount());
        btn1.setText(Html.fromHtml(s));
        s=String.format("下载完成<font color=\"#F9BA49\">（%d）</font>",DownloadServiceConn.GetInstence().getFinishedCount());
        btn2.setText(Html.fromHtml(s));
    }

    //所有的file的监听类
    private class DownloaderListenerImpl implements SpeedDownloaderReceiver.DownloadServiceListener {

        @Override
        public void onAddJob(int jobid) {
            // A new job only affects the running list, so that list is refreshed only while it is
            // the visible page.
            if(curpage==0)
                mDownAdapter.dataSetChanged();
            UpdateBtnText();
        }

        @Override
        public void onRemoveJob(int jobid) {
            UpdateBtnText();
        }

        @Override
        public void onBeginDownload(int jobid) {

        }

        @Override
        public void onError(int jobid, String error) {

        }

        @Override
        public void onProgress(int jobid, long downsize,long downspeed) {

        }

        @Override
        public void onEnd(int jobid) {
            // A finished job leaves one list and joins the other; refreshing the visible page is
            // enough because the other refreshes when its tab is chosen.
            switch (curpage) {
                case 0: {
                    mDownAdapter.dataSetChanged();
                    break;
                }
                case 1: {
                    mFinishAdapter.dataSetChanged();
                    break;
                }
            }
            UpdateBtnText();
        }

        @Override
        public void onStateReport(int jobid, WDownloadJob.JOB_STATUS state) {
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        DoOpration();
        switch (curpage) {
            case 0: {
                mDownAdapter.select(position);
                break;
            }
            case 1: {
                mFinishAdapter.select(position);
                break;
            }
        }
        return false;
    }
}
