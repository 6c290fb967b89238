/*
 * Lets the user browse directories, tick one writable folder and return its absolute path to the
 * caller under PARAM_PATH with RESULT_OK. Browsing starts at the path given in the launching
 * intent, or at a virtual root built by RootFile that lists removable storage and the external
 * storage directory. openPath rebuilds mDirs for each directory, and the adapter listener draws
 * those rows and sends row clicks back into openPath. The current selection lives in selectFile,
 * which the row checkboxes and the OK button share, and setSelectFile keeps the OK button's
 * enabled state in step with it.
 */
package com.melterex.melterex;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melterex.utils.FileMem;
import com.melterex.views.ListViewAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

public class ActivitySelecFolder extends AppCompatActivity implements View.OnClickListener {
    public static final int SELECT_FOLDER_RESULT = 0x4462;

    /**
     * Key used for both directions: the starting directory read in onCreate and the chosen path
     * written back onto the same intent.
     */
    public static final String PARAM_PATH = "path";
    /**
     * Text shown instead of a folder name on the row that stands for the current directory;
     * clicking that row goes up one level.
     */
    private static final String BACK_TO_PARENT = "返回上一级";

    /**
     * Directory now listed. When it is not the root, the same object also sits at index 0 of mDirs
     * as the back row, and openPath recognises a back click by reference equality with it.
     */
    private File curFile;
    /**
     * Folder whose checkbox is ticked, or null; cleared on every navigation so a selection never
     * carries over between directories.
     */
    private File selectFile;

    private ArrayList<File> mDirs = new ArrayList<File>();

    private Button btnOK;
    private TextView caption;

    private ListViewAdapter<File> mAdpter;

    /**
     * Supplies the adapter with the row count, the items from mDirs and recycled row views, and
     * turns row clicks into navigation.
     */
    private ListViewAdapter.BaseListViewListenerImpl<File> mListener = new ListViewAdapter.BaseListViewListenerImpl<File>() {
        @Override
        public View onListGetItemView(int position, File data, View convertView, ViewGroup parent) {
            ListItemViewHoder viewHoder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.activity_select_folder_item, null);
                viewHoder = new ListItemViewHoder();
                viewHoder.filename = convertView.findViewById(R.id.activity_folder_item_filename);
                viewHoder.icon = convertView.findViewById(R.id.activity_folder_item_icon);
                viewHoder.checked = convertView.findViewById(R.id.activity_folder_item_checkbox);
                viewHoder.checked.setOnCheckedChangeListener(viewHoder);
                convertView.setTag(viewHoder);
            } else {
                viewHoder = (ListItemViewHoder) convertView.getTag();
            }
            // Clearing file before setChecked makes the checkbox callback that setChecked may fire
            // hit its null guard, so a recycled row cannot change the selection or trigger another
            // redraw while it is being rebound.
            viewHoder.file = null;//防止重复赋值
            // Reference comparison: only the row holding the selectFile object shows as ticked.
            viewHoder.checked.setChecked(data == selectFile);
            viewHoder.file = data;//设置新的
            if (data == curFile) {
                viewHoder.filename.setText(BACK_TO_PARENT);
            } else {
                viewHoder.filename.setText(data.getName());
            }

            if (data == curFile)//返回上一级目录
            {
                viewHoder.checked.setVisibility(View.INVISIBLE);
                viewHoder.icon.setImageResource(R.drawable.ic_reply_black_24dp);
            } else {
                // Folders that cannot be written get no visible checkbox, so they cannot be chosen
                // as a target.
                if (data.canWrite() == false) {
                    viewHoder.checked.setVisibility(View.INVISIBLE);
                } else {
                    viewHoder.checked.setVisibility(View.VISIBLE);
                }
                viewHoder.icon.setImageResource(R.drawable.images29);
            }
            return convertView;
        }

        @Override
        public int GetItemCount() {
            return mDirs.size();
        }

        @Override
        public File GetItem(int pos) {
            return mDirs.get(pos);
        }

        @Override
        public void onListItemClick(View v, int pos, PointF point) {
            File data = GetItem(pos);
            openPath(data);
        }

        // Holds one row's views and also listens to its checkbox, so a tick maps straight to the
        // row's current file.
        class ListItemViewHoder implements CheckBox.OnCheckedChangeListener {
            File file;
            TextView filename;
            ImageView icon;
            CheckBox checked;

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (file == null)
                    return;
                if (isChecked) {
                    setSelectFile(this.file);
                } else {
                    setSelectFile(null);
                }
                // Redraws all rows so the previously ticked row unticks, which keeps at most one
                // folder selected.
                mAdpter.dataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_folder);

        findViewById(R.id.activity_folder_btnback).setOnClickListener(this);
        btnOK = (Button) findViewById(R.id.activity_folder_btnOk);
        btnOK.setOnClickListener(this);
        caption = (TextView) findViewById(R.id.activity_folder_caption);

        ListView listView = findViewById(R.id.activity_folder_list);
        mAdpter = new ListViewAdapter<File>(this.mListener);
        mAdpter.setListView(listView);

        String curPath = getIntent().getStringExtra(PARAM_PATH);
        if (curPath != null) {
            openPath(new File(curPath));
        } else {
            openPath(null);
        }
    }
    /**
     * Created lazily and then reused, so the checks curFile != rootFile and rootFile.contains rely
     * on a single instance.
     */
    private RootFile rootFile;

    /**
     * 无参数的话，虚拟返回一个Rootfile
     * */
    private void openPath(File curFile) {
        // Resolves the target directory. Null means the virtual root. The same object as
        // this.curFile means its back row was clicked: a storage root goes back to the virtual
        // root, anything else goes to its parent. Example: at /storage/emulated/0/Download the
        // parent is /storage/emulated/0. If that directory is a root entry, the next back click
        // goes to the virtual root.
        if (curFile == null) {
            if (rootFile == null) {
                rootFile = new RootFile("");
            }
            curFile = rootFile;
        } else if (curFile == this.curFile) {
            if (rootFile == null) {
                rootFile = new RootFile("");
            }
            if (rootFile.contains(curFile)) {
                curFile = rootFile;
            } else {
                curFile = this.curFile.getParentFile();
                // No parent, for example at "/": the listing stays unchanged.
                if (curFile == null)
                    return;
            }
        }

        // For the virtual root this shows "/" through RootFile's override.
        caption.setText(curFile.getAbsolutePath());
        setSelectFile(null);
        mDirs.clear();
        // listFiles can return null for an unreadable directory, which leaves the list empty apart
        // from the back row.
        File[] files = curFile.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                // Keeps only subdirectories and skips names starting with a dot.
                if (file.isDirectory() == true && file.getName().startsWith(".") == false)
                    mDirs.add(file);
            }
            // List.sort needs API 24; on older devices the rows keep the order listFiles returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mDirs.sort(new Comparator<File>() {
                    @Override
                    public int compare(File file, File t1) {
                        return file.getName().compareToIgnoreCase(t1.getName());
                    }
                });
            }
        }
        this.curFile = curFile;
        // The back row goes first, and only outside the root, where it would have nowhere to go.
        if (curFile != rootFile)//如果不是根目录，就可以返回上一级
            mDirs.add(0, curFile);
        mAdpter.dataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_folder_btnback:
                setResult(Activity.RESULT_CANCELED);
                finish();
                break;
            case R.id.activity_folder_btnOk:
                if (selectFile == null) {
                    Toast.makeText(this, "请选择路径", Toast.LENGTH_LONG).show();
                    return;
                }
                // The launching intent is reused as the result, so its PARAM_PATH now holds the
                // chosen folder instead of the starting one.
                getIntent().putExtra(PARAM_PATH, selectFile.getAbsolutePath());
                setResult(Activity.RESULT_OK, getIntent());
                finish();
                break;
        }
    }

    /**
     * Single place where the selection changes, so the OK button is enabled exactly when a folder
     * is ticked.
     */
    private void setSelectFile(File file) {
        this.selectFile = file;
        btnOK.setEnabled(file != null);
    }

    /**
     * Virtual directory with an empty path whose listing is a fixed set of storage roots instead
     * of a disk read.
     */
    private class RootFile extends File {
        private ArrayList<File> files = new ArrayList<File>();

        RootFile(String s) {
            super(s);
            String internalPath = FileMem.getRemovableStorage(ActivitySelecFolder.this);//可移动存储
            // The removable storage entry is added only when FileMem reports a path; the external
            // storage directory is always added after it.
            if (internalPath != null) files.add(new File(internalPath));

            files.add(Environment.getExternalStorageDirectory());//默认SD卡
        }

        public File[] listFiles() {
            File[] re = new File[files.size()];
            files.toArray(re);
            return re;
        }

        /**
         * Uses File.equals, so any File with the same path as a root matches, not only the stored
         * instances.
         */
        public boolean contains(File f) {
            return files.contains(f);
        }

        public String getAbsolutePath() {
            return "/";
        }
    }
}
