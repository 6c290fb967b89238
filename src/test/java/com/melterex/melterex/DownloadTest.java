/*
 * Robolectric tests that drive the main screen and the download service from start to finish. Each
 * test builds share folders on disk through Fixtures, sets paid traffic and the Wi-Fi state, and
 * queues share files through the same share-loading and download helpers the app uses. It then
 * polls the DownloadServiceConn singleton for job status, sizes and error text, and checks the
 * rows of the download lists. setUp launches a new MainActivity controller before each test, and
 * tests that restart the app destroy both the controller and the service before launching again.
 * The reflective field helper reads private lists and adapters of main.downloadView.
 */
package com.melterex.melterex;

import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melterex.baidu.BaiduListers;
import com.melterex.baidu.BaiduYunShare;
import com.melterex.host.AndroidHost;
import com.melterex.melterex.Service.DownloadService;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.baidu.BaiduUtils;
import com.melterex.melterex.buy.BuySpeedActivity;
import com.melterex.melterex.download.DownloadListAdapter;
import com.melterex.views.MyPopupMenu;
import com.melterex.wdownloader.WDownloadJob.JOB_STATUS;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Kept so that tests can pause, stop and destroy the screen and then relaunch it; main is
     * reassigned whenever a new controller is launched.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        AndroidHost.waitForStandIn();
        controller = AndroidHost.launch();
        main = controller.get();
    }

    /**
     * A short alias for the service connection singleton, fetched again on every call and used by
     * all job assertions.
     */
    private static DownloadServiceConn c() {
        return DownloadServiceConn.GetInstence();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /**
     * Builds a Wi-Fi NetworkInfo whose detailed state and state are both CONNECTED or both
     * DISCONNECTED. It broadcasts that info as EXTRA_NETWORK_INFO on NETWORK_STATE_CHANGED_ACTION,
     * so receivers registered for that action see the change, and it idles the host before
     * returning.
     */
    private static void wifi(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        AndroidHost.app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        AndroidHost.idle();
    }

    /** Queues every top-level file of a share the way the app does, and returns the job ids. */
    private int[] queue(String id) throws Exception {
        return queue(id, null);
    }

    /**
     * Loads the share from a link built from a fixed prefix, the digit 1 and id, with the loader
     * answering code as the password. It waits for the loader's run callback, then hands
     * loader.shareRoot to DownloadShareFiles and waits for the Down callback.
     */
    private int[] queue(String id, final String code) throws Exception {
        // One-element arrays let the anonymous listeners and lambdas change a value, because they
        // can only capture effectively final locals.
        final boolean[] loaded = {false};
        BaiduListers.BaiduShareLoadFileListener loader = new BaiduListers.BaiduShareLoadFileListener() {
            @Override
            public String GetPassword() {
                return code;
            }

            @Override
            public void run() {
                loaded[0] = true;
            }
        };
        BaiduYunShare.BuildYunShareRoot("https://pan.baidu.com/s/1" + id, null, loader);
        waitUntil("share loaded", () -> loaded[0]);
        // Starts at -1 so that a Down report with count 0 still ends the wait below.
        final int[] queued = {-1};
        BaiduUtils.DownloadShareFiles(main, loader.shareRoot, null, new BaiduUtils.ShareDownloadListener() {
            @Override
            public void Begin() {
            }

            @Override
            public void Down(int err, int count) {
                queued[0] = count;
            }
        });
        waitUntil("jobs queued", () -> queued[0] >= 0);
        // The result holds every job the service knows, not only the ones added by this call, so a
        // second queue call in the same test also returns the earlier jobs.
        return c().getJobs();
    }

    /**
     * A TreeSet drops duplicate names, and comparing it with Set.of ignores order, so two jobs
     * with the same file name count once.
     */
    private static Set<String> names(int[] jobs) {
        Set<String> names = new TreeSet<>();
        for (int job : jobs) names.add(c().getFileName(job));
        return names;
    }

    private static File saved(String name) {
        return new File(AppConfig.Config.getSavePath(), name);
    }

    private DownloadListAdapter adapter(String name) throws Exception {
        return field(main.downloadView, name);
    }

    /**
     * Idles the host first and then reads the child view at pos; getChildAt returns null when no
     * view is laid out at that position.
     */
    private View row(String list, int pos) throws Exception {
        ListView view = field(main.downloadView, list);
        AndroidHost.idle();
        return view.getChildAt(pos);
    }

    @Test
    public void wholeShareWithFileBeforeFolderOrTwoFoldersIsQueued() throws Exception {
        Fixtures.setTraffic(100); // no Wi-Fi: the jobs stay in the running list
        String mixed = Fixtures.newId();
        File share = Fixtures.share(mixed, null);
        Fixtures.file(share, "notes.txt", 10);
        Fixtures.file(share, "photos/p1.jpg", 10);
        Fixtures.file(share, "photos/p2.jpg", 10);
        int[] jobs = queue(mixed);
        // Three jobs from one file and one folder: the folder's two files are queued as well,
        // under their bare names without the photos/ prefix.
        assertEquals(3, jobs.length);
        assertEquals(Set.of("notes.txt", "p1.jpg", "p2.jpg"), names(jobs));

        String folders = Fixtures.newId();
        share = Fixtures.share(folders, null);
        Fixtures.file(share, "aaa/a1.txt", 10);
        Fixtures.file(share, "bbb/b1.txt", 10);
        Fixtures.file(share, "bbb/b2.txt", 10);
        jobs = queue(folders);
        // Six is the three jobs still held from the first share plus the three files from the two
        // folders aaa and bbb, because queue returns all jobs.
        assertEquals(6, jobs.length);
        assertEquals(Set.of("notes.txt", "p1.jpg", "p2.jpg", "a1.txt", "b1.txt", "b2.txt"), names(jobs));
    }

    @Test
    public void shareFilesDownloadIntoSaveFolderAndMoveToFinished() throws Exception {
        String id = Fixtures.newId();
        // '&' and '+' in the code reach the share service as typed
        File share = Fixtures.share(id, "c&d+");
        // The random bytes returned here are kept so that the saved files can be compared with
        // them byte for byte once the download ends.
        byte[] a = Fixtures.file(share, "a.bin", 1_500_000);
        byte[] b = Fixtures.file(share, "b.bin", 700_000);
        Fixtures.setTraffic(100);
        wifi(true);
        // Switches to the download tab; the rows and tab labels checked below are read from its
        // views.
        main.findViewById(R.id.activity_main_download).performClick();

        assertEquals(2, queue(id, "c&d+").length);
        // Both rows must exist in mDownAdapter and the first row's progress ring must be visible
        // before the test waits for completion.
        waitUntil("rows with rings", () -> adapter("mDownAdapter").getCount() == 2
                && row("mDownList", 0).findViewById(R.id.download_list_item_gress).getVisibility() == View.VISIBLE);
        waitUntil("both finished", () -> c().getFinishedCount() == 2);
        assertArrayEquals(a, Files.readAllBytes(saved("a.bin").toPath()));
        assertArrayEquals(b, Files.readAllBytes(saved("b.bin").toPath()));
        TextView finished = main.findViewById(R.id.btn_download_Finished);
        // The tab labels carry their counts in full-width parentheses: two on the finished tab,
        // and zero on the downloading tab once both jobs have moved over.
        waitUntil("tab counts", () -> finished.getText().toString().contains("（2）"));
        assertTrue(((TextView) main.findViewById(R.id.btn_download_downloading)).getText().toString().contains("（0）"));
    }

    @Test
    public void ringPausesAndResumesFromTheBytesOnDiskAcrossARestart() throws Exception {
        String id = Fixtures.newId();
        byte[] bytes = Fixtures.file(Fixtures.share(id, null), "big.bin", 4_000_000);
        Fixtures.setTraffic(100);
        wifi(true);
        main.findViewById(R.id.activity_main_download).performClick();
        int job = queue(id)[0];
        // A 4,000,000-byte file, paused after more than 1,500,000 bytes, so the pause lands
        // partway through the download.
        waitUntil("some progress", () -> c().getDownloadSize(job) > 1_500_000);

        // Clicking the ring of a running row pauses that job.
        row("mDownList", 0).findViewById(R.id.download_list_item_gress).performClick();
        waitUntil("paused", () -> c().getStatus(job) == JOB_STATUS.tsPaused);
        long onDisk = saved("big.bin").length();
        // The partial file stays on disk: at least the 1,500,000 bytes seen before the pause, but
        // short of the full 4,000,000.
        assertTrue(onDisk >= 1_500_000 && onDisk < bytes.length);

        // stopped and started again: the job is back from the saved list, paused
        controller.pause().stop().destroy();
        // The service is destroyed as well, so the job seen after relaunch has to come back from
        // saved state, not from memory.
        AndroidHost.service.destroy();
        controller = AndroidHost.launch();
        main = controller.get();
        Fixtures.setTraffic(100);
        wifi(true);
        main.findViewById(R.id.activity_main_download).performClick();
        // The job id is read again from the relaunched service; the test does not assume it equals
        // the earlier id.
        int reloaded = c().getJobs()[0];
        assertEquals(JOB_STATUS.tsPaused, c().getStatus(reloaded));

        row("mDownList", 0).findViewById(R.id.download_list_item_gress).performClick();
        // the first progress after the resume already counts the bytes that were on disk
        waitUntil("progress after resume", () -> c().getDownloadSize(reloaded) > 0);
        assertTrue(c().getDownloadSize(reloaded) > onDisk);
        waitUntil("finished", () -> c().getFinishedCount() == 1);
        // The finished file matches the original byte for byte, so the resumed part was appended
        // after the bytes already on disk.
        assertArrayEquals(bytes, Files.readAllBytes(saved("big.bin").toPath()));

        controller.pause().stop().destroy();
        AndroidHost.service.destroy();
        AndroidHost.launch();
        // After a third launch the finished entry is still counted while the job list is empty, so
        // finished downloads are restored as finished, not as jobs.
        assertEquals(1, c().getFinishedCount());
        assertEquals(0, c().getJobCount());
    }

    @Test
    public void finishedRowsOpenTheirFileAndDeleteWithOrWithoutIt() throws Exception {
        String id = Fixtures.newId();
        File share = Fixtures.share(id, null);
        // Three files of 1000 bytes each, so all three finish quickly and fill the finished list.
        for (String name : new String[]{"p.txt", "q.txt", "r.txt"}) Fixtures.file(share, name, 1000);
        Fixtures.setTraffic(100);
        wifi(true);
        main.findViewById(R.id.activity_main_download).performClick();
        queue(id);
        waitUntil("all finished", () -> c().getFinishedCount() == 3);
        main.findViewById(R.id.btn_download_Finished).performClick();
        DownloadListAdapter fin = adapter("mFinishAdapter");
        ListView finList = field(main.downloadView, "mFinishList");

        AndroidHost.idle();
        // A click on a finished row whose file exists starts an ACTION_VIEW intent with data set.
        shadowOf(finList).performItemClick(0);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertNotNull(view.getData());

        int first = fin.getItem(0);
        File firstFile = saved(c().getFileName(first));
        // With the file deleted, the same click shows the open-failed toast followed by the file's
        // path, instead of starting an activity.
        firstFile.delete();
        shadowOf(finList).performItemClick(0);
        assertEquals("打开文件失败：" + firstFile.getPath(), ShadowToast.getTextOfLatestToast());

        int second = fin.getItem(1);
        File secondFile = saved(c().getFileName(second));
        fin.select(1);
        // deleteSelected(false) removes the entry from the list, three entries to two, but leaves
        // its file on disk.
        fin.deleteSelected(false);
        assertEquals(2, c().getFinishedCount());
        assertTrue(secondFile.exists());

        // After that removal, position 1 holds the row that was below the removed one.
        int third = fin.getItem(1);
        File thirdFile = saved(c().getFileName(third));
        // removeJob with true removes the entry, two entries to one, and deletes its file as well.
        c().removeJob(third, true);
        assertEquals(1, c().getFinishedCount());
        assertFalse(thirdFile.exists());
    }

    @Test
    public void parallelLimitOfOneDownloadsOneAtATime() throws Exception {
        String id = Fixtures.newId();
        File share = Fixtures.share(id, null);
        for (String name : new String[]{"1.bin", "2.bin", "3.bin"}) Fixtures.file(share, name, 400_000);
        Fixtures.setTraffic(100);
        wifi(true);
        // The limit is set before queueing, so it applies from the first of the three 400,000-byte
        // jobs.
        c().setMaxTaskCount(1);
        int[] jobs = queue(id);
        // Samples every job about every 20 ms for up to 20 seconds, recording the largest number
        // seen in tsDownloading and whether any job was seen in tsWaiting. most equal to 1 means
        // exactly one was downloading at the busiest sampled instant, and waited shows that the
        // other jobs were held back.
        int most = 0;
        boolean waited = false;
        long end = System.currentTimeMillis() + 20000;
        while (c().getFinishedCount() < 3 && System.currentTimeMillis() < end) {
            AndroidHost.idle();
            int running = 0;
            for (int job : jobs) {
                JOB_STATUS s = c().getStatus(job);
                if (s == JOB_STATUS.tsDownloading) running++;
                if (s == JOB_STATUS.tsWaiting) waited = true;
            }
            most = Math.max(most, running);
            Thread.sleep(20);
        }
        assertEquals(3, c().getFinishedCount());
        assertEquals(1, most);
        assertTrue(waited);
    }

    @Test
    public void jobsAreRefusedWithoutWifiOrWithoutTraffic() throws Exception {
        String id = Fixtures.newId();
        Fixtures.file(Fixtures.share(id, null), "w.bin", 1000);
        // Traffic is set but wifi is never called here, so the job is refused with the Wi-Fi
        // error, and the row's speed text shows it after the error prefix.
        Fixtures.setTraffic(100);
        main.findViewById(R.id.activity_main_download).performClick();
        int job = queue(id)[0];
        waitUntil("refused", () -> c().getStatus(job) == JOB_STATUS.tsError);
        assertEquals("当前Wifi没有链接", c().getErrorMsg(job));
        TextView text = row("mDownList", 0).findViewById(R.id.download_list_item_speed);
        waitUntil("row error", () -> "错误：当前Wifi没有链接".equals(text.getText().toString()));

        // With Wi-Fi on but zero traffic, enqueueJob puts the same job back and it is refused with
        // the traffic error instead.
        Fixtures.setTraffic(0);
        wifi(true);
        c().enqueueJob(job);
        waitUntil("refused again", () -> "流量不足，或不能链接服务器".equals(c().getErrorMsg(job))
                && c().getStatus(job) == JOB_STATUS.tsError);

        // the file is gone from the share: the engine's HTTP error reaches the row
        new File(Fixtures.share(id, null), "w.bin").delete();
        Fixtures.setTraffic(100);
        c().enqueueJob(job);
        // The engine's message, including its leading space, is stored on the job as it is, and
        // the row shows it after the error prefix.
        waitUntil("failed", () -> " request forbidden(1403)".equals(c().getErrorMsg(job)));
        waitUntil("row error", () -> "错误： request forbidden(1403)".equals(text.getText().toString()));
    }

    @Test
    public void trafficLabelMenuAndBackgroundNotification() throws Exception {
        String id = Fixtures.newId();
        Fixtures.file(Fixtures.share(id, null), "long.bin", 3_000_000);
        main.findViewById(R.id.activity_main_download).performClick();
        TextView label = main.findViewById(R.id.download_fragment_speedtime);
        // This test sets no traffic before opening the tab, and the label shows the buy text; both
        // the label and the menu's resume item start BuySpeedActivity.
        waitUntil("traffic label", () -> "购买流量包".equals(label.getText().toString()));
        label.performClick();
        assertEquals(BuySpeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        MyPopupMenu menu = field(main.downloadView, "menu");
        menu.getContentView().findViewById(R.id.menu_download_resume).performClick();
        assertEquals(BuySpeedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        Fixtures.setTraffic(100);
        wifi(true);
        int job = queue(id)[0];
        // The job is running before Wi-Fi drops, so the tsPaused status checked next comes from
        // the Wi-Fi loss and not from a refusal.
        waitUntil("downloading", () -> c().getStatus(job) == JOB_STATUS.tsDownloading);
        // Wi-Fi lost with Wi-Fi-only on: downloads stop
        wifi(false);
        waitUntil("stopped", () -> c().getStatus(job) == JOB_STATUS.tsPaused);
        // the screen goes away with a job left: the service shows itself
        controller.pause().stop().destroy();
        assertNotNull(shadowOf(AndroidHost.service.get()).getLastForegroundNotification());
        assertFalse(shadowOf(AndroidHost.service.get()).isForegroundStopped());
        // the screen binds again: the notification goes
        main = AndroidHost.open().get();
        assertTrue(shadowOf(AndroidHost.service.get()).isForegroundStopped());
        // menu: select shows the selection bar
        main.findViewById(R.id.activity_main_download).performClick();
        menu = field(main.downloadView, "menu");
        menu.getContentView().findViewById(R.id.muen_download_select).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.download_fragment_bottom).getVisibility());
    }

    @Test
    public void selectAllBeforeTheServiceIsBoundSelectsNothing() throws Exception {
        // Starts a new process state and makes DownloadService unbindable, so the screen below
        // runs without a bound service.
        AndroidHost.freshProcess();
        shadowOf(AndroidHost.app()).declareComponentUnbindable(new ComponentName(AndroidHost.app(), DownloadService.class));
        main = AndroidHost.open().get();
        main.findViewById(R.id.activity_main_download).performClick();
        MyPopupMenu menu = field(main.downloadView, "menu");
        menu.getContentView().findViewById(R.id.muen_download_select).performClick();
        main.findViewById(R.id.download_fragment_selectall).performClick();
        // Select mode is entered through the menu; with no bound service, select-all leaves the
        // download adapter's selection empty.
        assertTrue(adapter("mDownAdapter").getSelected().isEmpty());
    }

    /**
     * Counts live threads whose names start with "Timer-", the default thread name of
     * java.util.Timer.
     */
    private static int timerThreads() {
        int n = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-")) n++;
        return n;
    }

    @Test
    public void leavingTheDownloadTabEndsItsTimerThread() throws Exception {
        int before = timerThreads();
        // Three visits to the download tab, each followed by a return to home; the wait allows up
        // to 2000 ms for the count of Timer threads to fall back to the count before the visits.
        for (int i = 0; i < 3; i++) {
            main.findViewById(R.id.activity_main_download).performClick();
            main.findViewById(R.id.activity_main_home).performClick();
        }
        AndroidHost.waitUntil("timer threads ended", 2000, () -> timerThreads() <= before);
    }

    @Test
    public void ringWithoutTrafficAsksToBuyThenOpensTheBuyScreen() throws Exception {
        String id = Fixtures.newId();
        // No traffic is set, so with Wi-Fi on the job still ends in tsError and its ring becomes
        // the path to buying.
        Fixtures.file(Fixtures.share(id, null), "t.bin", 1000);
        wifi(true);
        main.findViewById(R.id.activity_main_download).performClick();
        int job = queue(id)[0];
        waitUntil("refused", () -> c().getStatus(job) == JOB_STATUS.tsError);
        View ring = row("mDownList", 0).findViewById(R.id.download_list_item_gress);

        // The ring opens a blocking dialog, so the click runs on a looper thread of its own, and
        // the buy-button press is posted there to run once the dialog's loop is waiting.
        Fixtures.clickAndAnswer(ring::performClick, () ->
                ShadowDialog.getLatestDialog().findViewById(R.id.dlg_buy_confirm_btnbuy).performClick());
        ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BuySpeedActivity.class.getName(), buy.intent.getComponent().getClassName());
        // BuySpeedActivity is started for a result, with request code 12.
        assertEquals(12, buy.requestCode);
    }
}
