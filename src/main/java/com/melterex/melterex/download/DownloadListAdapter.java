/*
 * Shows the download service's jobs as list rows: the finished jobs or the active ones, chosen by
 * the finshed flag. dataSetChanged copies the job id array from the DownloadServiceConn singleton,
 * and the row callbacks in AdapterListener read that array. Each row's ListItemViewHoder handles
 * taps and checkbox changes, and SpeedDownloaderReceiver also sends it progress events for the job
 * it shows. Holders and the bulk operations share the selected list of job ids. The constructor
 * loads the active jobs, so setFinshed(true) takes effect only once dataSetChanged runs again.
 */
package com.melterex.melterex.download;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.melterex.AppConfig;
import com.melterex.melterex.MainActivity;
import com.melterex.melterex.MyApp;
import com.melterex.melterex.R;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.Service.SpeedDownloaderReceiver;
import com.melterex.melterex.MelterexUtils;
import com.melterex.melterex.buy.BuySpeedActivity;
import com.melterex.views.CircleProgressBar;
import com.melterex.views.ConfirmDialog;
import com.melterex.views.ListViewAdapter;
import com.melterex.wdownloader.WDownloadJob;

import java.util.ArrayList;

public class DownloadListAdapter extends ListViewAdapter<Integer>
{
    /**
     * Feeds the base ListViewAdapter its row count, items, views and clicks, all taken from the
     * outer jobids snapshot.
     */
    private class AdapterListener extends BaseListViewListenerImpl<Integer> {
        public View onListGetItemView(int position, Integer data, View convert, ViewGroup parent)
        {
            View view = convert;
            ListItemViewHoder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.fragment_download_list_item, null);
                holder = new ListItemViewHoder();
                holder.icon = (ImageView) view.findViewById(R.id.download_list_item_icon);
                holder.desc = (TextView) view.findViewById(R.id.download_list_item_filedesc);
                holder.title = (TextView) view.findViewById(R.id.download_list_item_filename);
                holder.speed = (TextView) view.findViewById(R.id.download_list_item_speed);
                holder.progressBar = (CircleProgressBar) view.findViewById(R.id.download_list_item_gress);
                holder.progressBar.setOnClickListener(holder);
                holder.delete = (ImageButton) view.findViewById(R.id.download_list_item_delete);
                holder.delete.setOnClickListener(holder);
                holder.checked = (CheckBox) view.findViewById(R.id.download_list_item_check);
                holder.checked.setOnCheckedChangeListener(holder);
                // These visibilities are set only when the row is inflated; the showcheckbox
                // branch below sets them again on every bind, so a recycled row follows the
                // current mode.
                if(finshed) {
                    holder.progressBar.setVisibility(View.GONE);
                } else {
                    holder.delete.setVisibility(View.GONE);
                }
                view.setTag(holder);
            } else {
                holder = (ListItemViewHoder) view.getTag();
            }

            // The job id is bound before the listener is registered, because every holder callback
            // drops events whose job id differs from data.
            holder.data = data;

            String filename = DownloadServiceConn.GetInstence().getFileName(data);
            String ext = "";
            if(filename != null) {
                // The extension keeps its dot, and pos > 0 skips names that start with a dot:
                // "clip.mp4" gives ".mp4", while ".hidden" gives "".
                int pos = filename.lastIndexOf(".");
                if ( pos > 0) {
                    ext = filename.substring(pos);
                }
            }
            int resid = MelterexUtils.FiletypeIconRes(ext,1);
            holder.icon.setImageResource(resid);
            if(!finshed) {
                // After registering, the current status is replayed at once, so the row shows the
                // right state before the service sends its next report.
                SpeedDownloaderReceiver.GetInstence().setListener(holder, data);
                holder.onStateReport(data, DownloadServiceConn.GetInstence().getStatus(data));
                // Percent is computed in float: 512 of 2048 bytes gives 0.25 * 100 = 25.
                holder.progressBar.setProgress((int)((float)DownloadServiceConn.GetInstence().getDownloadSize(data)/DownloadServiceConn.GetInstence().getSize(data)*100));
            }
            if(showcheckbox){
                holder.checked.setVisibility(View.VISIBLE);
                // A recycled checkbox keeps its old state, so it is set from selected. data is
                // already updated, so the onCheckedChanged that this may trigger acts on the right
                // job.
                holder.checked.setChecked(selected.contains(data));
                if(!finshed) {
                    holder.progressBar.setVisibility(View.GONE);
                }
                else{
                    holder.delete.setVisibility(View.GONE);
                }
            }
            else{
                holder.checked.setVisibility(View.GONE);
                if(!finshed) {
                    holder.progressBar.setVisibility(View.VISIBLE);
                }
                else{
                    holder.delete.setVisibility(View.VISIBLE);
                }
            }
            // The total size is shown first; onProgress replaces it with "downloaded/total" once
            // progress arrives.
            holder.desc.setText(MelterexUtils.FormatFilesize(DownloadServiceConn.GetInstence().getSize(data)));
            holder.title.setText(DownloadServiceConn.GetInstence().getFileName(data));
            return view;
        }

        @Override
        public int GetItemCount() {
            // A null snapshot is shown as an empty list.
            if(jobids == null) return 0;
            return jobids.length;
        }

        @Override
        public Integer GetItem(int pos)  {
            return jobids[pos];
        }

        @Override
        public void onListItemClick(View view, int pos, PointF hitpoint)  {
            // In selection mode a tap flips the checkbox, and onCheckedChanged then updates
            // selected.
            if(showcheckbox) {
                ListItemViewHoder holder = (ListItemViewHoder) view.getTag();
                holder.checked.setChecked(!holder.checked.isChecked());
                return;
            }
            // Taps on active rows do nothing. A finished row opens savePath + "/" + fileName and
            // shows that path in a toast if openFile returns false.
            if(!finshed) return;
            int job = getItem(pos);
            if (!MelterexUtils.openFile(mContext, DownloadServiceConn.GetInstence().getSavePath(job) + "/" + DownloadServiceConn.GetInstence().getFileName(job))) {
                Toast.makeText(mContext, "打开文件失败：" + DownloadServiceConn.GetInstence().getSavePath(job) + "/" + DownloadServiceConn.GetInstence().getFileName(job), Toast.LENGTH_LONG).show();
            }
        }

    }

    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Job ids from the service, in row order. It is replaced whole on each dataSetChanged.
     */
    private int[] jobids;
    private boolean finshed;
    private boolean showcheckbox;
    /**
     * Holds job ids, not row positions, so selections stay valid when the rows move.
     */
    private ArrayList<Integer> selected = new ArrayList<Integer>();
    /**
     * Indexed by WDownloadJob.JOB_STATUS ordinal in onStateReport, so its order must match the
     * enum's declaration order.
     */
    public static final String[] StatusString = new String[]{"","排队中","正在下载","正在停止","暂停","已完成","错误","准备"};
    public DownloadListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        setListener(new AdapterListener());
        dataSetChanged();
    }
    /**
     * Does not reload the list; call dataSetChanged afterwards to switch between the finished and
     * active lists.
     */
    public void setFinshed(boolean finshed){
        this.finshed = finshed;
    }
    /**
     * Entering or leaving selection mode always clears the selection. Setting the same mode again
     * does nothing.
     */
    public void setShowcheckbox(boolean show ){
        if(showcheckbox==show) return;
        showcheckbox  = show;
        selected.clear();
        dataSetChanged();
    }

    /**
     * Returns the live array, not a copy.
     */
    public int[] getJobids() {
        return jobids;
    }

    /**
     * Returns the live list, so changes made by callers change the adapter's selection.
     */
    public ArrayList<Integer> getSelected() {
        return selected;
    }

    @Override
    public void dataSetChanged(){

        if(finshed) jobids = DownloadServiceConn.GetInstence().getFinishedJobs();
        else jobids = DownloadServiceConn.GetInstence().getJobs();
        super.dataSetChanged();
    }

    /**
     * Adds the job id at pos and redraws, so the bound checkbox shows it as checked.
     */
    public void select(int pos){
        selected.add(getItem(pos));
        dataSetChanged();
    }
    /**
     * The loop condition checks jobids for null, so a missing list leaves the selection empty.
     */
    public void selectAll(){
        selected.clear();
        // jobids is null while the service gives no list; then nothing is selected
        for (int i =0;jobids != null && i < jobids.length;i++){
            selected.add(jobids[i]);
        }
        dataSetChanged();
    }
    public void deleteSelected(boolean deletefile){
        // Every selected job is paused in a first pass and removed in a second. Neither loop
        // changes selected, so indexing by position stays valid.
        for(int i = getSelected().size() -1; i >=0; --i){
            DownloadServiceConn.GetInstence().pauseJob(getSelected().get(i));
        }
        for(int i =0;i < getSelected().size(); ++i){
            DownloadServiceConn.GetInstence().removeJob(getSelected().get(i), deletefile);
        }
        selected.clear();
        dataSetChanged();
    }

    /**
     * One holder per inflated row. It acts as click, checkbox and download-event listener, and
     * data is the job id the row is bound to now.
     */
    private class ListItemViewHoder implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SpeedDownloaderReceiver.DownloadServiceListener {
        ImageView icon;
        ImageButton delete;
        TextView desc;
        TextView speed;
        TextView title;
        CircleProgressBar progressBar;
        CheckBox checked;
        int data;
        public void onClick(View view)  {
            switch(view.getId()) {
                default:
                    break;
                case R.id.download_list_item_delete:
                    // ShowConfirm returns 0 for cancel and 2 for removing the file too; any other
                    // nonzero value removes the job but keeps the file.
                    int del = new DlgDeleteConfirm(mInflater).ShowConfirm(mContext);
                    if(del == 0) break;
                    DownloadServiceConn.GetInstence().removeJob(data,del == 2);
                    dataSetChanged();
                    break;
                case R.id.download_list_item_gress:
                    // The progress circle works as a start/pause toggle. Idle, paused and error
                    // jobs go through StartJob, running or queued jobs are paused, and any other
                    // status is ignored.
                    switch(DownloadServiceConn.GetInstence().getStatus(data))
                    {
                        case tsNone:
                        case tsPaused:
                        case tsError:
                            StartJob(data);
                            break;
                        case tsDownloading:
                        case tsWaiting:
                        case tsPrepare:
                            DownloadServiceConn.GetInstence().pauseJob(data);
                            break;
                    }
                    break;
            }
        }

        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)  {
            if(isChecked){
                if(!selected.contains(data)) selected.add(data);
             }
            else{
                // Boxing makes this call remove(Object), which removes the value; remove(int)
                // would remove the entry at that index.
                selected.remove(new Integer(data));
            }
        }

        @Override
        public void onStateReport(int jobid, WDownloadJob.JOB_STATUS status)  {
            if(jobid != data) return;
            // Complete and removed reports leave the row as it was; onEnd handles completion.
            if( status == WDownloadJob.JOB_STATUS.tsRemoved || status == WDownloadJob.JOB_STATUS.tsComplete) return;
            // The status label comes first; the error case below overwrites it with the service's
            // error message.
            speed.setText(StatusString[status.ordinal()]);
            speed.setTextColor(mContext.getResources().getColor(R.color.colorPrimary));
            switch (status) {
                default:
                    break;
                case tsNone:
                case tsWaiting:
                    progressBar.setCenterDrawable(mContext.getResources().getDrawable(R.drawable.images12));
                    break;
                case tsPaused:
                    progressBar.setCenterDrawable(mContext.getResources().getDrawable(R.drawable.images15));
                    break;
                case tsDownloading:
                    progressBar.setCenterDrawable(mContext.getResources().getDrawable(R.drawable.images12));
                    break;
                case tsError:
                    progressBar.setCenterDrawable(mContext.getResources().getDrawable(R.drawable.images15));
                    speed.setText("错误：" + DownloadServiceConn.GetInstence().getErrorMsg(data));
                    speed.setTextColor(Color.RED);
                    break;
            }
        }

        @Override
        public void onBeginDownload(int jobid) {
        }

        @Override
        public void onProgress(int jobid, long downloaded, long BytePerSeconds){
            if(jobid != data) return;
            desc.setText(String.format("%s/%s",MelterexUtils.FormatFilesize(downloaded), MelterexUtils.FormatFilesize(DownloadServiceConn.GetInstence().getSize(jobid))));
            progressBar.setProgress((int)((float)downloaded/DownloadServiceConn.GetInstence().getSize(jobid)*100));

            speed.setText(MelterexUtils.FormatFilesize(BytePerSeconds) + "/s");
        }

        @Override
        public void onEnd(int jobid)  {
            if(jobid != data) return;
            // Fills the bar and clears the centre icon once the job ends.
            progressBar.setProgress(progressBar.getMax());
            progressBar.setCenterDrawable(null);

        }

        @Override
        public void onAddJob(int jobid)  {
        }

        @Override
        public void onRemoveJob(int jobid)  {
        }

        @Override
        public void onError(int jobid, String msg)  {
            if(jobid != data) return;
            progressBar.setCenterDrawable(mContext.getResources().getDrawable(R.drawable.images15));
            speed.setText("错误：" + msg);
            speed.setTextColor(Color.RED);
        }
    }

    /**
     * Runs three checks in order: speed availability, then the Wi-Fi rule, then enqueue. Without
     * speed, a positive GetLeftSize shows an error dialog; otherwise, after a purchase
     * confirmation, it opens BuySpeedActivity.
     */
    private void StartJob(int jobid)  {
        if(!DownloadServiceConn.GetInstence().CanSpeed()){
            if(DownloadServiceConn.GetInstence().GetLeftSize() > 0) {
                ConfirmDialog.showComfirmDialog(mContext, R.string.Error, "服务不可用，稍后再试。", 4);
            }
            else  if(MainActivity.GetMainActivity().BuyConfirm(mContext)){
                ArrayMap<String, Object> param = new ArrayMap<String, Object>();
                param.put("do","job");
                param.put("job", jobid);
                // The parameter key 12 and the request code 12 are the same number, which lets the
                // purchase screen and its result handler find this job.
                MyApp.theApp.pushActivityParam(12, param);
                Intent intent = new Intent(MainActivity.GetMainActivity(), BuySpeedActivity.class);
                MainActivity.GetMainActivity().startActivityForResult(intent, 12);
            }
            return;
        }
        // Downloading is allowed on Wi-Fi, or anywhere when the Wi-Fi-only setting is off.
        boolean sp = MyApp.theApp.isWifiConnected() ||  !AppConfig.Config.IsWifiDownload();
        if(!sp) {
            ConfirmDialog.showComfirmDialog(mContext, R.string.Information, "当前Wifi没有链接，请前往设置非Wifi模式下载", ConfirmDialog.BUTTON_OK);
            return;
        }
        DownloadServiceConn.GetInstence().enqueueJob(jobid);
    }
}
