/*
 * Searches shared cloud-drive files by keyword and lists the results page by page. Search replaces
 * onSearchCompleted with a fresh object holding the key and requests page 1; its run callback
 * appends each page to shareRoots, which SearchListListener serves to the adapter, and reaching
 * the list end asks for the next page while more remain. A row whose share is still unchecked
 * starts a background build, and BaiduShareLoadFileListenerImpl later restyles that row on the
 * main thread from the share's status. Download buttons, and clicks on valid folder rows, pass the
 * share to the SearchListener given to newInstance.
 */
package com.melterex.melterex.baidu;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.baidu.BaiduListers;
import com.melterex.baidu.BaiduObjects;
import com.melterex.baidu.BaiduYunShare;
import com.melterex.melterex.R;
import com.melterex.melterex.MelterexUtils;
import com.melterex.melterex.WFragment;
import com.melterex.utils.Utils;
import com.melterex.views.ConfirmDialog;
import com.melterex.views.ListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class BaiduShareSearchFragment extends WFragment {
    /**
     * Stores the listener that receives every share picked for download; the fragment holds it
     * only in this field.
     */
    public static BaiduShareSearchFragment newInstance(SearchListener listener)
    {
        BaiduShareSearchFragment ret = new BaiduShareSearchFragment();
        ret.mListener = listener;
        return ret;
    }
    private EditText mEdtKey;
    SearchListener  mListener;

    public interface SearchListener{
        void OnDownload(BaiduObjects.BaiduYunShareRoot shareRoot);
    }

    /**
     * Row holder that is also the download button's click listener; data is reassigned on each
     * bind, so the button downloads the share the row currently shows.
     */
    private class ListItemViewHoder implements View.OnClickListener{
        View view;
        TextView title;
        TextView desc;
        Button btn;
        ImageView icon;
        ProgressBar progressBar;
        BaiduObjects.BaiduYunShareRoot data;

        @Override
        public void onClick(View v) {
            shareDownload(data);
        }
    }
    /**
     * Collects search results across pages. Page is the next page to request, and completed is
     * false while a request is in flight; TotalCount, PageSize, errno and result are inherited
     * from the base listener.
     */
    private class OnSearchCompleted extends BaiduListers.BaiduShareSearchListener{
        boolean completed = true;
        int Page = 1;
        List<BaiduObjects.BaiduYunShareRoot> shareRoots = new ArrayList<BaiduObjects.BaiduYunShareRoot>();
        public String key;
        Dialog dialog;

        @Override
        public void run() {
            // The total-count toast appears only for the reply to the first page, and before errno
            // is checked.
            if(Page == 1){
                Toast.makeText(getContext(), String.format("为您搜索到%d个分享",TotalCount), Toast.LENGTH_LONG).show();
            }

            if(errno==0) {
                // result is emptied after copying so the next reply starts from an empty list;
                // Page advances only on success, so a failed page is requested again on the next
                // scroll to the end.
                shareRoots.addAll(result);
                result.clear();
                mAdapter.dataSetChanged();
                Page++;
            }
            // completed and the waiting dialog are reset even when errno is nonzero, so loading
            // does not stay stuck.
            completed = true;
            if(dialog!=null && dialog.isShowing()){
                dialog.cancel();
            }
        }

        /**
         * Returns true without sending anything when the fragment's current searcher still has a
         * request pending. Otherwise it marks a request as started, shows the waiting dialog
         * (built once and then reused) and returns what ShareFileSearch returns.
         */
        public boolean NextPage() {
            if(!onSearchCompleted.completed){
                return true;
            }
            completed = false;

            if(dialog == null){
                View v = mInflater.inflate(R.layout.dlg_waitting,null);
                dialog = ConfirmDialog.showWaitingDialog(getContext(),v);
            }else if(!dialog.isShowing()){
                dialog.show();
            }
            // Clears any leftover reply before the new request fills result.
            result.clear();
            return BaiduYunShare.ShareFileSearch(key,Page,onSearchCompleted);
        }

        public int getSize() {
            return shareRoots.size();
        }

        public BaiduObjects.BaiduYunShareRoot getShareRoot(int i) {
            return shareRoots.get(i);
        }

        public void clear() {
            shareRoots.clear();
        }
    }

    private class SearchListListener extends ListViewAdapter.BaseListViewListenerImpl<BaiduObjects.BaiduYunShareRoot>{
        @Override
        public View onListGetItemView(int position, BaiduObjects.BaiduYunShareRoot shareRoot, View v, ViewGroup container) {
            ListItemViewHoder hoder;
            if (v != null) {
                hoder = (ListItemViewHoder) v.getTag();
            } else {
                v = mInflater.inflate(R.layout.fragment_baidu_search_list_item, null);

                hoder = new ListItemViewHoder();
                hoder.title = (TextView) v.findViewById(R.id.search_list_item_filename);
                hoder.desc = (TextView) v.findViewById(R.id.search_list_item_filedesc);
                hoder.icon = (ImageView) v.findViewById(R.id.search_list_item_icon);
                hoder.btn = (Button) v.findViewById(R.id.search_list_item_btndownload);
                hoder.btn.setOnClickListener(hoder);
                hoder.progressBar = (ProgressBar) v.findViewById(R.id.search_list_item_gress);

                v.setTag(hoder);
            }

            hoder.view = v;

            String size = shareRoot.getSize();
            String descText;
            // With a size the text reads size, four spaces, then the date; without one it is just
            // the date, which may itself be null.
            if(shareRoot.getSize() != null){
                descText = size + "    " + shareRoot.getShareDate();
            }else {
                descText = shareRoot.getShareDate();
            }

            // Fall back to the share description when there is no size or date
            if(descText!=null && !descText.isEmpty()) {
                hoder.desc.setText(descText.trim());
            }else {
                hoder.desc.setText(shareRoot.getDesc().trim());
            }

            hoder.title.setText(shareRoot.getName().trim());
            String ext = null;
            // Folders keep ext null; files with no extension use "" instead.
            if(!shareRoot.IsFoler()){
                ext = shareRoot.getExt();
                if(ext == null) {
                    ext = "";
                }
            }

            // Shares with a non-empty password get icon variant 0, all others variant 1.
            boolean pwd = shareRoot.getPwd() != null && !shareRoot.getPwd().isEmpty();
            int idIcon = pwd ? MelterexUtils.FiletypeIconRes(ext,0) : MelterexUtils.FiletypeIconRes(ext,1);
            hoder.icon.setImageResource(idIcon);
            hoder.data = shareRoot;
            // Colors are reset to black because a recycled row may still carry the gray of an
            // invalid share.
            hoder.title.setTextColor(Color.BLACK);
            hoder.desc.setTextColor(Color.BLACK);
            switch(shareRoot.getStatus()){
                // A share not yet checked starts building here, with a loader tied to this
                // position, and shows a spinner until the loader's callback restyles the row.
                case SHARE_STATUS_NONE: 
                {
                    BaiduListers.BaiduShareLoadFileListener itemloader = new BaiduShareLoadFileListenerImpl(position);
                    BaiduYunShare.BuildYunShareRoot(shareRoot,itemloader);
                    hoder.btn.setVisibility(View.INVISIBLE);
                    hoder.progressBar.setVisibility(View.VISIBLE);
                }
                    break;
                case SHARE_STATUS_LOADING:
                {
                    hoder.btn.setVisibility(View.INVISIBLE);
                    hoder.progressBar.setVisibility(View.VISIBLE);
                }
                    break;
                case SHARE_STATUS_VALID:
                    hoder.progressBar.setVisibility(View.INVISIBLE);
                    hoder.btn.setVisibility(View.VISIBLE);
                    break;
                case SHARE_STATUS_INVALID:
                {
                    hoder.progressBar.setVisibility(View.INVISIBLE);
                    hoder.btn.setVisibility(View.INVISIBLE);
                    // ARGB color: alpha 0x80 makes the dark gray about half transparent, marking
                    // the share as unusable.
                    int c = 0x80383838;
                    hoder.title.setTextColor(c);
                    hoder.desc.setTextColor(c);
                }
                    break;
            }
            return v;
        }

        @Override
        public void onListItemClick (View view, int position, PointF point)
        {
            BaiduObjects.BaiduYunShareRoot item = GetItem(position);
            BaiduObjects.BaiduYunShareRoot.SHARE_STATUS status = item.getStatus();
            // Invalid shares ignore clicks. Valid folder rows start the download flow on click,
            // while file rows reach it only through their button.
            if(status == BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_INVALID)
            {
                return;
            }

            if(item.IsFoler()){
                shareDownload(item);
            }
        }

        @Override
        public boolean onListContextMenum(View view, int position, PointF point) {
            BaiduObjects.BaiduYunShareRoot shareRoot  = GetItem(position);
            if(shareRoot!=null){
                // Builds the text copied on long press: the share URL, followed by a label and the
                // password when one exists. Returns false whether or not the copy succeeds.
                String copyText = shareRoot.getUrl();
                String pwd = shareRoot.getPwd();

                if(pwd != null){
                    copyText += ("提取码:"+pwd);
                }

                if(MelterexUtils.Copy2Clipboard(getContext(),copyText)){
                    Toast.makeText(getContext(),"分享地址已复制到剪贴板",Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }

        @Override
        public int GetItemCount(){
            // Row count and items come from whichever onSearchCompleted is current, so replacing
            // it in Search swaps the data the list shows.
            return onSearchCompleted.getSize();
        }

        @Override
        public BaiduObjects.BaiduYunShareRoot GetItem(int index) {
            return onSearchCompleted.getShareRoot(index);
        }

        @Override
        public void onListMoreData(View v) {
            // Page is the next page to request, so (Page-1)*PageSize results are loaded. Another page
            // is requested only while TotalCount exceeds that.
            if(onSearchCompleted.TotalCount > (onSearchCompleted.Page-1)*onSearchCompleted.PageSize) {
                onSearchCompleted.NextPage();
            }
        }
    }

    private class BaiduShareLoadFileListenerImpl extends BaiduListers.BaiduShareLoadFileListener{
        private int position;

        /**
         * position is the row the share was bound to when its build started.
         */
        public BaiduShareLoadFileListenerImpl(int position) {
            this.position = position;
        }

        @Override
        public String GetPassword() {
            // Supplies the password of the inherited shareRoot for the build.
            return shareRoot.getPwd();
        }

        @Override
        public void run() {
            // The callback may run off the main thread, so all view work is posted to the main
            // thread.
            Utils.RunInMainThread(new Runnable() {
                @Override
                public void run() {
                    // Looks up the view now shown at the saved position. If it has scrolled away
                    // the result is null and nothing happens, and the next bind draws the row from
                    // its status. A view found there may have been rebound to another share, so
                    // the switch reads the status of the holder's current data.
                    View v = mAdapter.getItemViewFromPosition(position);
                    if(v!=null){
                        ListItemViewHoder hoder = (ListItemViewHoder)v.getTag();

                        if(hoder==null){
                            return;
                        }

                        switch (hoder.data.getStatus()){
                            case SHARE_STATUS_NONE:
                            {
                                hoder.btn.setVisibility(View.INVISIBLE);
                                hoder.progressBar.setVisibility(View.VISIBLE);
                            }
                            break;
                            case SHARE_STATUS_LOADING:
                            {
                                hoder.btn.setVisibility(View.INVISIBLE);
                                hoder.progressBar.setVisibility(View.VISIBLE);
                            }
                            break;
                            case SHARE_STATUS_VALID:
                                hoder.progressBar.setVisibility(View.INVISIBLE);
                                hoder.btn.setVisibility(View.VISIBLE);
                                break;
                            case SHARE_STATUS_INVALID:
                            {
                                hoder.progressBar.setVisibility(View.INVISIBLE);
                                hoder.btn.setVisibility(View.INVISIBLE);
                                int c = 0x80383838;
                                hoder.title.setTextColor(c);
                                hoder.desc.setTextColor(c);
                            }
                            break;
                        }
                    }
                }
            });
        }
    }

    private OnSearchCompleted onSearchCompleted = new OnSearchCompleted();
    private ListViewAdapter<BaiduObjects.BaiduYunShareRoot> mAdapter;
    ListView mList;
    LayoutInflater mInflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View view = inflater.inflate(R.layout.fragment_baidu_share_search_view,container,false);

        mEdtKey = (EditText)view.findViewById(R.id.edt_search_search);
        // On a press, a touch inside the right-hand drawable's box clears the text. Example: width
        // 500, right padding 10 and drawable width 40 give x from 450 to 490, with y between the
        // top and bottom padding.
        mEdtKey.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                TextView edt =(TextView)v;
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    Drawable[] drawables = edt.getCompoundDrawables();
                    if(drawables.length==4){
                        // Right-hand drawable acts as a clear button
                        Drawable edtRightDrawable = drawables[2];
                        int eventX = (int)event.getX();
                        int eventY = (int)event.getY();

                        Rect rect = edtRightDrawable.getBounds();
                        if(eventX>=v.getWidth()-rect.width()-v.getPaddingRight()
                                && eventX<=v.getWidth()-v.getPaddingRight()
                                && eventY>=v.getPaddingTop()
                                && eventY<=v.getHeight()-v.getPaddingBottom()){
                            mEdtKey.setText("");
                        }
                    }
                }
                return false;//事件还需要继续处理
            }
        });
        mEdtKey.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action key starts a search; returning false also lets the editor
                // run its default handling.
                if(actionId==EditorInfo.IME_ACTION_SEARCH){
                    Search(mEdtKey.getText().toString());
                }
                return false;
            }
        });
        view.findViewById(R.id.btn_search_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Search(mEdtKey.getText().toString());
            }
        });

        mList = (ListView) view.findViewById(R.id.list_baidushare);
        // Turns on the ListView's built-in text filtering for this list.
        mList.setTextFilterEnabled(true);

        mAdapter = new ListViewAdapter<BaiduObjects.BaiduYunShareRoot>(new SearchListListener());
        mAdapter.setListView(mList);

        return view;
    }

    /**
     * An empty or null key only shows a prompt toast and leaves the current results as they are.
     */
    public void Search(String key){
        if(key==null || key.isEmpty()){
            Toast.makeText(getContext(),"请输入搜索关键字",Toast.LENGTH_LONG).show();
            return;
        }
        // Results and Page are reset before NextPage, so the request is for page 1 of the new key.
        // The list is redrawn empty until the reply arrives. A new listener takes the new key, so
        // a reply still pending for the previous key no longer holds back or fills this list.
        onSearchCompleted.clear();
        onSearchCompleted = new OnSearchCompleted();
        onSearchCompleted.Page = 1;
        onSearchCompleted.key = key;
        onSearchCompleted.NextPage();
        mAdapter.dataSetChanged();
        // Search is public, so this also puts a key passed in by a caller into the box.
        mEdtKey.setText(key);
    }

    /**
     * Every download path, the row button or a click on a folder row, goes through here to the
     * SearchListener.
     */
    private void shareDownload(BaiduObjects.BaiduYunShareRoot item) {
        mListener.OnDownload(item);
    }
}
