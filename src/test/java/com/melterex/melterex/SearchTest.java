/*
 * Robolectric tests of share search. Each test creates share folders whose file names contain a
 * random lowercase key and types the key into the home or search screen. It then polls the shared
 * result list until the expected rows appear, each row's share has been checked, and its download
 * button is showing. setUp launches a new MainActivity before each test, and downloads are
 * confirmed through the toast and the service's job count.
 */
package com.melterex.melterex;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.melterex.baidu.BaiduObjects;
import com.melterex.host.AndroidHost;
import com.melterex.melterex.Service.DownloadServiceConn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AndroidHost.waitForStandIn();
        controller = AndroidHost.launch();
        main = controller.get();
    }

    @Test
    public void searchListsTwoPagesChecksRowsCopiesAndDownloads() throws Exception {
        String key = Fixtures.newId().toLowerCase();
        // Twenty-five shares with one matching file each, more than the first page holds, so a
        // second page is needed.
        for (int i = 0; i < 25; i++) {
            Fixtures.file(Fixtures.share(Fixtures.newId(), null), key + "_" + i + ".txt", 10);
        }
        ((EditText) main.findViewById(R.id.edt_home_search)).setText(key);
        main.findViewById(R.id.btn_home_search).performClick();
        // A search from the home box moves the pager to page 1, where the result list is.
        assertEquals(1, main.pager.getCurrentItem());

        ListView list = main.findViewById(R.id.list_baidushare);
        // The first page holds 20 of the 25 results, and the toast reports the total.
        waitUntil("first page", () -> list.getAdapter().getCount() == 20);
        assertEquals("为您搜索到25个分享", ShadowToast.getTextOfLatestToast());

        // each row's share is checked; a valid one offers its download button
        BaiduObjects.BaiduYunShareRoot first = (BaiduObjects.BaiduYunShareRoot) list.getAdapter().getItem(0);
        // Each row's share is checked after listing; row 0 must reach SHARE_STATUS_VALID and show
        // its download button.
        waitUntil("row checked", () -> first.getStatus() == BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_VALID
                && list.getChildAt(0).findViewById(R.id.search_list_item_btndownload).getVisibility() == View.VISIBLE);

        // scrolled to the end: the next page follows
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        // First visible row 15 with 5 visible out of 20 means the 20th row is on screen; the idle
        // scroll state that follows loads the remaining 5, giving 25.
        scroll.onScroll(list, 15, 5, 20);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("second page", () -> list.getAdapter().getCount() == 25);

        // A long press on row 0 puts that share's url on the clipboard.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first.getUrl(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        Fixtures.setTraffic(100);
        // With traffic set, the row's download button queues exactly one job and confirms it with
        // a toast.
        list.getChildAt(0).findViewById(R.id.search_list_item_btndownload).performClick();
        waitUntil("job queued", () -> "1个下载添加成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DownloadServiceConn.GetInstence().getJobCount() == 1);
    }

    @Test
    public void aNewSearchWhileTheLastPageIsStillAwaitedListsTheNewKey() throws Exception {
        // Two keys: the first matches two files and the second matches one, so a list of one row
        // named after the second key shows that the second search won.
        String first = Fixtures.newId().toLowerCase();
        String second = Fixtures.newId().toLowerCase();
        Fixtures.file(Fixtures.share(Fixtures.newId(), null), first + "_1.txt", 10);
        Fixtures.file(Fixtures.share(Fixtures.newId(), null), first + "_2.txt", 10);
        Fixtures.file(Fixtures.share(Fixtures.newId(), null), second + ".txt", 10);
        main.findViewById(R.id.activity_main_search).performClick();
        EditText edit = main.findViewById(R.id.edt_search_search);
        edit.setText(first);
        main.findViewById(R.id.btn_search_search).performClick();
        // the first reply can only be handled once the main looper runs again
        edit.setText(second);
        // The second search is sent before the first reply can be handled, so that reply must not
        // replace or add to the second key's rows.
        main.findViewById(R.id.btn_search_search).performClick();

        ListView list = main.findViewById(R.id.list_baidushare);
        waitUntil("second key listed", () -> list.getAdapter().getCount() == 1
                && (second + ".txt").equals(((BaiduObjects.BaiduYunShareRoot) list.getAdapter().getItem(0)).getName()));
    }

    @Test
    public void afterTheScreenIsRecreatedHomeSearchAndRowDownloadStillWork() throws Exception {
        String key = Fixtures.newId().toLowerCase();
        Fixtures.file(Fixtures.share(Fixtures.newId(), null), key + ".txt", 10);
        // The activity is recreated, and main is fetched again because the test goes on with the
        // new instance.
        controller.recreate();
        main = controller.get();
        AndroidHost.idle();

        ((EditText) main.findViewById(R.id.edt_home_search)).setText(key);
        main.findViewById(R.id.btn_home_search).performClick();
        ListView list = main.findViewById(R.id.list_baidushare);
        // getChildAt may return null before layout, so the row is checked for null before its
        // button is read.
        waitUntil("row checked", () -> list.getAdapter().getCount() == 1 && list.getChildAt(0) != null
                && list.getChildAt(0).findViewById(R.id.search_list_item_btndownload).getVisibility() == View.VISIBLE);
        Fixtures.setTraffic(100);
        list.getChildAt(0).findViewById(R.id.search_list_item_btndownload).performClick();
        waitUntil("job queued", () -> "1个下载添加成功".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void emptyKeywordIsRefused() {
        // An empty keyword on either search button gives the same toast, and the result list stays
        // empty.
        main.findViewById(R.id.btn_search_search).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_home_search).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(R.id.list_baidushare)).getAdapter().getCount());
    }
}
