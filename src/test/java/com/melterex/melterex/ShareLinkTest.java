/*
 * Drives the home screen and the share loader against a local share server that serves the folders
 * Fixtures writes under target/shares. The tests cover four cases: a link with its code opens the
 * file list, text without a link is refused, a one-file share with traffic is queued, and a wrong,
 * missing or unknown code ends in the expected error. Each test begins from the process that setUp
 * launches.
 */
package com.melterex.melterex;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.melterex.baidu.BaiduError;
import com.melterex.baidu.BaiduListers;
import com.melterex.baidu.BaiduObjects;
import com.melterex.baidu.BaiduYunShare;
import com.melterex.host.AndroidHost;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.baidu.BaiduSelectFilesActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AndroidHost.waitForStandIn();
        main = AndroidHost.launch().get();
    }

    private void openLink(String text) {
        // Switches to the home tab and runs the pending main-looper work before the link text is
        // typed and its button clicked.
        main.findViewById(R.id.activity_main_home).performClick();
        AndroidHost.idle();
        ((android.widget.EditText) main.findViewById(R.id.edt_home_link)).setText(text);
        main.findViewById(R.id.btn_home_link).performClick();
    }

    @Test
    public void linkWithCodeOpensTheShareFileList() throws Exception {
        String id = Fixtures.newId();
        File share = Fixtures.share(id, "x7k2");
        Fixtures.file(share, "docs/a.txt", 10);
        Fixtures.file(share, "b.bin", 20);

        openLink("链接: https://pan.baidu.com/s/1" + id + " 提取码: x7k2 复制这段内容后打开");

        waitUntil("file list opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent that peek only looked at, and the file list
        // activity is built from that same intent so it sees whatever the app put into it.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(BaiduSelectFilesActivity.class.getName(), next.getComponent().getClassName());
        BaiduSelectFilesActivity select = Robolectric.buildActivity(BaiduSelectFilesActivity.class, next).setup().get();
        ListView list = select.findViewById(R.id.select_file_list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((BaiduObjects.BaiduYunFile) list.getAdapter().getItem(i)).getName());
        }
        // Only the share's top level is listed: docs stands for the folder holding a.txt, which
        // does not appear itself.
        assertEquals(List.of("b.bin", "docs"), names);
    }

    private static void touch(EditText field, int x) {
        // Down and up share one time stamp and the field's vertical middle, so only x decides
        // where the touch lands.
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, field.getHeight() / 2f, 0);
            field.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    @Test
    public void touchOnClearIconEmptiesTextFieldAndTouchOnTextKeepsIt() {
        AndroidHost.idle();
        for (int id : new int[]{R.id.edt_home_link, R.id.edt_home_search, R.id.edt_search_search}) {
            EditText field = main.findViewById(id);
            field.setText("abc");
            // One pixel inside the left padding lands on the text and must leave it; one pixel
            // inside the right padding edge, where the clear icon is, must empty the field.
            touch(field, field.getPaddingLeft() + 1);
            assertEquals("abc", field.getText().toString());
            touch(field, field.getWidth() - field.getPaddingRight() - 1);
            assertEquals("", field.getText().toString());
        }
    }

    @Test
    public void textWithoutShareLinkIsRefused() {
        // The text has no pan or yun.baidu.com address, so SHARE_URL matches nothing in it; the
        // test expects a toast asking for a correct share address and no started activity.
        openLink("没有链接的文字");
        assertEquals("请输入正确的百度分享地址", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void singleFileShareWithTrafficIsQueued() throws Exception {
        String id = Fixtures.newId();
        // A null code makes a folder named by the id alone, so the share needs no code;
        // setTraffic(100) puts 100 megabytes into ShadowWDEngine.leftOrderSize, far more than the
        // 100-byte file.
        Fixtures.file(Fixtures.share(id, null), "one.txt", 100);
        Fixtures.setTraffic(100);

        openLink("https://pan.baidu.com/s/1" + id);

        // The toast names one added download, and the bound connection must then report exactly
        // one job.
        waitUntil("job queued", () -> "1个下载添加成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, DownloadServiceConn.GetInstence().getJobCount());
    }

    private static class Loader extends BaiduListers.BaiduShareLoadFileListener {
        final List<String> answers;
        int asked;
        boolean done;

        Loader(String... answers) {
            // List.of gives a fixed list, so it is copied into an ArrayList that GetPassword can
            // remove answers from.
            this.answers = new ArrayList<>(List.of(answers));
        }

        @Override
        public String GetPassword() {
            // Each call counts as one ask and hands out the next answer in order; once none is
            // left it returns null.
            asked++;
            return answers.isEmpty() ? null : answers.remove(0);
        }

        @Override
        public void run() {
            // load polls this flag, so the wait ends only once run has been called.
            done = true;
        }
    }

    private Loader load(String url, Loader loader) throws Exception {
        BaiduYunShare.BuildYunShareRoot(url, null, loader);
        waitUntil("share loaded", () -> loader.done);
        return loader;
    }

    @Test
    public void shareErrors_wrongCodeIsAskedAgain_noCodeAndDeadShareEnd() throws Exception {
        String id = Fixtures.newId();
        Fixtures.file(Fixtures.share(id, "ab12"), "f.txt", 5);

        // zz99 is refused and ab12 accepted: two asks, errno 0, a valid share and ab12 kept as its
        // code.
        Loader retried = load("https://pan.baidu.com/s/1" + id, new Loader("zz99", "ab12"));
        assertEquals(2, retried.asked);
        assertEquals(0, retried.errno);
        assertEquals(BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_VALID, retried.shareRoot.getStatus());
        assertEquals("ab12", retried.shareRoot.getPwd());

        String other = Fixtures.newId();
        Fixtures.file(Fixtures.share(other, "cd34"), "g.txt", 5);
        // An empty Loader answers null on the first ask, and the load ends with ERROR_INPUT_VCODE.
        Loader noCode = load("https://pan.baidu.com/s/1" + other, new Loader());
        assertEquals(BaiduError.ERROR_INPUT_VCODE, noCode.errno);

        // A new id with no folder written has no share behind it, so the load ends with
        // ERROR_URL_NOT_EXISTS and an invalid status.
        Loader dead = load("https://pan.baidu.com/s/1" + Fixtures.newId(), new Loader());
        assertEquals(BaiduError.ERROR_URL_NOT_EXISTS, dead.errno);
        assertEquals(BaiduObjects.BaiduYunShareRoot.SHARE_STATUS.SHARE_STATUS_INVALID, dead.shareRoot.getStatus());
    }
}
