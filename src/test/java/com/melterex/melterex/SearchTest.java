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
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AndroidHost.waitForStandIn();
        main = AndroidHost.launch().get();
    }

    @Test
    public void searchListsTwoPagesChecksRowsCopiesAndDownloads() throws Exception {
        String key = Fixtures.newId().toLowerCase();
        for (int i = 0; i < 25; i++) {
            Fixtures.file(Fixtures.share(Fixtures.newId(), null), key + "_" + i + ".txt", 10);
        }
        ((EditText) main.findViewById(R.id.edt_home_search)).setText(key);
        main.findViewById(R.id.btn_home_search).performClick();
        assertEquals(1, main.pager.getCurrentItem());

        ListView list = main.findViewById(R.id.list_baidushare);
        waitUntil("first page", () -> list.getAdapter().getCount() == 20);
        assertEquals("为您搜索到25个分享", ShadowToast.getTextOfLatestToast());

        // each row's share is checked; a valid one offers its download button
        BaiduObjects.BaiduYunShareRoot first = (BaiduObjects.BaiduYunShareRoot) list.getAdapter().getItem(0);
        waitUntil("row checked", () -> first.getStatus() == BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_VALID
                && list.getChildAt(0).findViewById(R.id.search_list_item_btndownload).getVisibility() == View.VISIBLE);

        // scrolled to the end: the next page follows
        AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
        scroll.onScroll(list, 15, 5, 20);
        scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitUntil("second page", () -> list.getAdapter().getCount() == 25);

        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(first.getUrl(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        Fixtures.setTraffic(100);
        list.getChildAt(0).findViewById(R.id.search_list_item_btndownload).performClick();
        waitUntil("job queued", () -> "1个下载添加成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DownloadServiceConn.GetInstence().getJobCount() == 1);
    }

    @Test
    public void emptyKeywordIsRefused() {
        main.findViewById(R.id.btn_search_search).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_home_search).performClick();
        assertEquals("请输入搜索关键字", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) main.findViewById(R.id.list_baidushare)).getAdapter().getCount());
    }
}
