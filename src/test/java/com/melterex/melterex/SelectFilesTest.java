/*
 * A Robolectric test of the file-selection screen reached from a pasted share link. The main
 * screen starts the selection activity, and the test builds that activity from the started intent.
 * It then opens a folder, ticks a file, toggles select-all, goes back, ticks a single file and
 * downloads. Finally it checks through the service connection that only the ticked file was
 * queued.
 */
package com.melterex.melterex;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melterex.baidu.BaiduObjects;
import com.melterex.host.AndroidHost;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.baidu.BaiduSelectFilesActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectFilesTest {
    private ListView list;

    /**
     * Reads the row's item as a share file and returns its name.
     */
    private String name(int pos) {
        return ((BaiduObjects.BaiduYunFile) list.getAdapter().getItem(pos)).getName();
    }

    /**
     * Idles before the click so the list has settled, and after it so that the folder listing or
     * tick it causes has been applied before the assertions.
     */
    private void click(int pos) {
        AndroidHost.idle();
        shadowOf(list).performItemClick(pos);
        AndroidHost.idle();
    }

    @Test
    public void openFolderTickSelectAllBackAndDownload() throws Exception {
        AndroidHost.waitForStandIn();
        String id = Fixtures.newId();
        File share = Fixtures.share(id, null);
        Fixtures.file(share, "dir/x.txt", 30);
        Fixtures.file(share, "dir/y.txt", 40);
        Fixtures.file(share, "top.txt", 50);
        MainActivity main = AndroidHost.launch().get();
        ((EditText) main.findViewById(R.id.edt_home_link)).setText("https://pan.baidu.com/s/1" + id);
        main.findViewById(R.id.btn_home_link).performClick();
        waitUntil("file list opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        BaiduSelectFilesActivity select = Robolectric.buildActivity(BaiduSelectFilesActivity.class, next).setup().get();
        list = select.findViewById(R.id.select_file_list);
        TextView all = select.findViewById(R.id.select_file_btnselall);
        TextView title = select.findViewById(R.id.select_file_text_title);

        // The folder dir is listed before top.txt at the share root.
        assertEquals("dir", name(0));
        // The title changes to the folder name, and the list shows the folder's two files.
        click(0); // the folder's listing is fetched when it opens
        assertEquals("dir", title.getText().toString());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("x.txt", name(0));

        click(0); // tick x.txt
        // With one of two files ticked, the button keeps its select-all text; select-all switches
        // it to the cancel text, and a second press switches it back.
        assertEquals("全选", all.getText().toString());
        all.performClick();
        assertEquals("取消", all.getText().toString());
        all.performClick();
        assertEquals("全选", all.getText().toString());

        select.findViewById(R.id.select_file_btnback).performClick();
        // Back returns to the root listing: dir first, then top.txt.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("top.txt", name(1));

        click(0);
        // click(0) opens dir again, and click(1) ticks y.txt; the second select-all press has
        // already cleared x.txt, so one job is expected.
        click(1); // tick y.txt
        Fixtures.setTraffic(100);
        select.findViewById(R.id.select_file_btndownload).performClick();
        waitUntil("job queued", () -> "1个下载添加成功".equals(ShadowToast.getTextOfLatestToast()));
        int[] jobs = DownloadServiceConn.GetInstence().getJobs();
        assertEquals(1, jobs.length);
        assertEquals("y.txt", DownloadServiceConn.GetInstence().getFileName(jobs[0]));
    }
}
