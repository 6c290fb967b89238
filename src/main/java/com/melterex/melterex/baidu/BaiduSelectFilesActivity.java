/*
 * Lets the user browse the folders of one shared cloud-drive root and tick files to download. The
 * static listener must be set before the activity starts: onCreate takes the share root from it,
 * and the download button hands it the root and the selected list. OpenPath fills mFiles from the
 * root or a folder, clears the selection and pushes the folder on mPathStack. The inner list
 * listener draws mFiles and keeps selected in step with each row's check box. Back pops that stack
 * to reopen the parent, and the activity finishes once it leaves the root.
 */
package com.melterex.melterex.baidu;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.baidu.BaiduObjects;
import com.melterex.baidu.BaiduYunShare;
import com.melterex.melterex.R;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.MelterexUtils;
import com.melterex.views.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class BaiduSelectFilesActivity extends AppCompatActivity implements View.OnClickListener {
    public static final int BAIDU_SELECT_FILE_REQUEST_CODE = 2;

    public interface SelectFilesListener {
        BaiduObjects.BaiduYunShareRoot GetShareRoot();
        void OnDownload(Context context,BaiduObjects.BaiduYunShareRoot shareRoot, List<BaiduObjects.BaiduYunFile> selected);
    }

    /**
     * Read in onCreate with no null check, so callers must assign it before starting this
     * activity; being static, it is shared by every instance.
     */
    public static SelectFilesListener listener;
    private BaiduObjects.BaiduYunShareRoot shareRoot;
    private ListViewAdapter<BaiduObjects.BaiduYunFile> mAdapter;
    private TextView mTitle;
    private TextView btnAll;
    /**
     * Files ticked in the folder now shown. OpenPath empties it on every folder change, so one
     * download only covers one folder, and this same list object is what OnDownload receives.
     */
    private ArrayList<BaiduObjects.BaiduYunFile> selected = new ArrayList<BaiduObjects.BaiduYunFile>();
    private class SelectFileListListener extends ListViewAdapter.BaseListViewListenerImpl<BaiduObjects.BaiduYunFile> {
        /**
         * Row holder that is also the check box listener, so each row's box updates selected for
         * whatever file the holder currently carries in data.
         */
        private class ListItemViewHoder implements CheckBox.OnCheckedChangeListener {
            CheckBox checkBox;
            ImageView icon;
            TextView desc;
            TextView title;
            BaiduObjects.BaiduYunFile data;

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The contains check keeps a file from being listed twice when a box is set to a
                // state it already had, as when a recycled row is rebound; unchecking removes the
                // file if present and otherwise does nothing.
                if (isChecked && !selected.contains(data)) {
                    selected.add(data);
                } else if (!isChecked) {
                    selected.remove(data);
                }
                setAllText();
            }
        }

        @Override
        public View onListGetItemView(int position, BaiduObjects.BaiduYunFile data, View v, ViewGroup container) {
            ListItemViewHoder hoder;
            if (v == null) {
                v = getLayoutInflater().inflate(R.layout.activity_baidu_select_files_item_view, null);

                hoder = new ListItemViewHoder();
                hoder.checkBox = (CheckBox) v.findViewById(R.id.select_file_item_checkbox);
                hoder.icon = (ImageView) v.findViewById(R.id.select_file_item_icon);
                hoder.desc = (TextView) v.findViewById(R.id.select_file_item_filedesc);
                hoder.title = (TextView) v.findViewById(R.id.select_file_item_filename);

                hoder.checkBox.setOnCheckedChangeListener(hoder);

                v.setTag(hoder);
            } else {
                hoder = (ListItemViewHoder) v.getTag();
            }

            String ext = null;
            if(!data.isDir()) {
                String name = data.getName();
                int dot = name.lastIndexOf(".");

                // dot>0 skips names with no dot or whose only dot is the first character:
                // "a.tar.gz" gives ".gz", while ".profile" and "readme" give "". Folders keep ext
                // null.
                ext = (dot>0) ? name.substring(dot) : "";
            }

            int idIcon = MelterexUtils.FiletypeIconRes(ext,1);
            hoder.icon.setImageResource(idIcon);
            // data is assigned before setChecked below because setChecked can fire
            // onCheckedChanged on a recycled holder, and that callback must act on this row's
            // file; since the new state equals selected.contains(data), the callback then leaves
            // selected unchanged.
            hoder.data = data;
            hoder.title.setText(data.getName());

            if (data.isDir()) {
                hoder.desc.setText("");
            } else {
                hoder.desc.setText(MelterexUtils.FormatFilesize(data.getSize()));
            }


            hoder.checkBox.setChecked(selected.contains(data));

            // Files whose fsID the download service already holds get their plain title replaced
            // by an HTML one with a red marker after the name.
            if(DownloadServiceConn.GetInstence().contains(data.getFsID())){
                String htmlformat = "%s <font color=\"#FF0000\">（已下载）</font>";
                String html = String.format(htmlformat,data.getName());
                hoder.title.setText(Html.fromHtml(html));
            }
            return v;
        }

        @Override
        public void onListItemClick(View view, int position, PointF point) {
            BaiduObjects.BaiduYunFile data = mAdapter.getItem(position);
            if (data.isDir()) {
                // A folder with no loaded children is fetched synchronously on this thread before
                // opening; if getFiles is still null afterwards, OpenPath shows an error toast and
                // the view stays where it was.
                if (data.getFiles() == null) {
                    BaiduYunShare.SyncGetShareFiles(shareRoot, data);
                }
                OpenPath(data);
            } else {
                // Clicking a file row toggles its check box, which in turn updates selected
                // through the holder's listener.
                ListItemViewHoder hoder = (ListItemViewHoder)view.getTag();
                hoder.checkBox.setChecked(!hoder.checkBox.isChecked());
            }
        }

        @Override
        public int GetItemCount() {
            return mFiles.size();
        }

        @Override
        public BaiduObjects.BaiduYunFile GetItem(int index) {
            return mFiles.get(index);
        }
    }
    /**
     * Children of the folder on screen; the adapter reads only this list.
     */
    private List<BaiduObjects.BaiduYunFile> mFiles = new ArrayList<BaiduObjects.BaiduYunFile>();
    /**
     * Folders opened from the root down, with the one on screen on top; the root itself is pushed
     * as null.
     */
    private Stack<BaiduObjects.BaiduYunFile> mPathStack = new Stack<BaiduObjects.BaiduYunFile>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_select_files_view);

        shareRoot = listener.GetShareRoot();

        ListView list = (ListView)findViewById(R.id.select_file_list);
        mAdapter = new ListViewAdapter<BaiduObjects.BaiduYunFile>(new SelectFileListListener());
        mAdapter.setListView(list);

        mTitle= (TextView)findViewById(R.id.select_file_text_title);
        mTitle.setText(shareRoot.getName());

        findViewById(R.id.select_file_btndownload).setOnClickListener(this);
        findViewById(R.id.select_file_btnback).setOnClickListener(this);
        btnAll = (TextView)findViewById(R.id.select_file_btnselall);
        btnAll.setOnClickListener(this);

        // Opening null shows the share root and seeds mPathStack with its null entry.
        OpenPath(null);
    }

    public void onDownloadClick(View view) {
        if(selected.size()>0){
            listener.OnDownload(this,shareRoot,selected);
        }else{
            Toast.makeText(this, "请选择要下载的文件", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.select_file_btndownload:
                onDownloadClick(v);
                break;
            case R.id.select_file_btnselall:
                selectAll();
                break;
            case R.id.select_file_btnback:
                onBackClick(v);
                break;
            default:
                break;
        }
    }

    private void selectAll() {
        // Compares counts only: all-selected means selected.size() equals mFiles.size(). In an
        // empty folder both are 0, so the click just clears; otherwise the files not yet selected
        // are added.
        if(selected.size() == mFiles.size()){
            selected.clear();
        }else{
            for(BaiduObjects.BaiduYunFile file:mFiles){
                if(!selected.contains(file)){
                    selected.add(file);
                }
            }
        }
        // Redraws the rows so each check box reflects the new selection.
        mAdapter.dataSetChanged();
        setAllText();
    }

    private void setAllText(){
        // Runs after every check change and every select-all, switching the button between its
        // cancel label when everything is selected and its select-all label otherwise.
        if(selected.size() == mFiles.size()){
            btnAll.setText("取消");
        }else{
            btnAll.setText("全选");
        }
    }

    /**
     * Trace: after opening the root and then folder A the stack is [null, A]; the first pop drops
     * A, the second pops null and OpenPath(null) pushes it back, leaving [null]. A further back
     * pops null, finds the stack empty and finishes.
     */
    public void onBackClick(View view) {
        if(!mPathStack.empty()) {
            mPathStack.pop();
            if (!mPathStack.empty()) {
                OpenPath(mPathStack.pop());
                return;
            }
        }
        finish();
    }

    /**
     * null means the share root. Every successful open resets selected and pushes the folder, so
     * popping the parent before reopening it keeps the stack equal to the path shown.
     */
    private void OpenPath(BaiduObjects.BaiduYunFile folder){
        if(folder == null){
            mTitle.setText(shareRoot.getName());
            mFiles.clear();
            mFiles.addAll(shareRoot.getFiles());
        }else {
            if (folder.getFiles() == null) {
                Toast.makeText(this,"文件错误",Toast.LENGTH_LONG).show();
                return;
            }
            mTitle.setText(folder.getName());
            mFiles.clear();
            mFiles.addAll(folder.getFiles());
        }
        selected.clear();
        mPathStack.push(folder);
        mAdapter.dataSetChanged();
    }

    @Override
    public void onBackPressed() {
        // System back walks up one folder instead of closing at once; the view argument is unused,
        // so null is passed.
        onBackClick(null);
    }
}
