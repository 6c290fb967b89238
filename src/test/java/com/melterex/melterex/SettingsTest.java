/*
 * Robolectric tests of the settings screen and the order-key call. setUp launches MainActivity,
 * opens settings from the home menu and builds SettingActivity from the intent that was started.
 * The tests change the task limit, the Wi-Fi-only switch and the save folder, and check that
 * leaving passes them to the stored config, the service and the engine. Others check the rows that
 * open help pages and the About screen, and that the order server refuses an order key.
 */
package com.melterex.melterex;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.melterex.host.AndroidHost;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.Service.ISpeedTimeCallback;
import com.melterex.wdownloader.ShadowWDEngine;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private MainActivity main;
    private ActivityController<SettingActivity> settings;

    @Before
    public void setUp() throws Exception {
        AndroidHost.waitForStandIn();
        main = AndroidHost.launch().get();
        main.findViewById(R.id.home_menu).performClick();
        settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Clicks the view with the given id and returns the max-task field's text, so each call
     * reports the count after its click.
     */
    private String click(int id) {
        settings.get().findViewById(id).performClick();
        return ((EditText) settings.get().findViewById(R.id.activity_setting_editMaxTask)).getText().toString();
    }

    @Test
    public void taskCountStaysWithinBoundsAndLeavingPassesSettingsOn() throws Exception {
        // Clicking the field itself leaves the starting count of 3.
        assertEquals("3", click(R.id.activity_setting_editMaxTask));
        assertEquals("4", click(R.id.activity_setting_btnadd));
        assertEquals("5", click(R.id.activity_setting_btnadd));
        // From 3: add gives 4, then 5, and add is then disabled, so a further click stays at 5.
        // Dec takes it down to 1, where dec is disabled, and add brings it back to 2.
        assertFalse(settings.get().findViewById(R.id.activity_setting_btnadd).isEnabled());
        assertEquals("5", click(R.id.activity_setting_btnadd));
        assertEquals("4", click(R.id.activity_setting_btndec));
        assertTrue(settings.get().findViewById(R.id.activity_setting_btnadd).isEnabled());
        click(R.id.activity_setting_btndec);
        click(R.id.activity_setting_btndec);
        assertEquals("1", click(R.id.activity_setting_btndec));
        assertFalse(settings.get().findViewById(R.id.activity_setting_btndec).isEnabled());
        assertEquals("2", click(R.id.activity_setting_btnadd));
        ((Switch) settings.get().findViewById(R.id.activity_setting_switchWifi)).setChecked(false);

        click(R.id.activity_setting_btnback);
        assertTrue(settings.get().isFinishing());
        // The values are only checked after back finishes the screen and it is destroyed: a count
        // of 2 and Wi-Fi-only off, in the config and in the service.
        settings.pause().stop().destroy();

        assertEquals(2, AppConfig.Config.getMaxTaskCount());
        assertFalse(AppConfig.Config.IsWifiDownload());
        assertFalse(AndroidHost.service.get().IsWifiDownload());
        // runCount is a private static field of ShadowWDEngine, read by reflection; it must equal
        // the new task limit of 2.
        Field runCount = ShadowWDEngine.class.getDeclaredField("runCount");
        runCount.setAccessible(true);
        assertEquals(2, runCount.get(null));
    }

    @Test
    public void folderChosenInThePickerBecomesTheSavePath() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // Three folders in external storage: b, A and a hidden one starting with a dot.
        new File(storage, "b").mkdirs();
        new File(storage, "A").mkdirs();
        new File(storage, ".hidden").mkdirs();
        click(R.id.activity_setting_line2);
        Intent pick = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
        ActivitySelecFolder picker = Robolectric.buildActivity(ActivitySelecFolder.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.activity_folder_list);

        // Pressing OK with nothing chosen gives the choose-path toast.
        picker.findViewById(R.id.activity_folder_btnOk).performClick();
        assertEquals("请选择路径", ShadowToast.getTextOfLatestToast());

        // Finds the row holding the storage root itself so it can be opened.
        int root = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (storage.equals(list.getAdapter().getItem(i))) root = i;
        }
        AndroidHost.idle();
        shadowOf(list).performItemClick(root);
        AndroidHost.idle();
        // Inside a folder the first row is the folder itself, used to go up, so folder rows start
        // at 1 and hidden names are not listed.
        assertEquals(storage, list.getAdapter().getItem(0)); // the first row goes up
        int a = -1;
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            String name = ((File) list.getAdapter().getItem(i)).getName();
            assertFalse(name.startsWith("."));
            if (name.equals("A")) a = i;
        }
        // A is listed directly before b.
        assertEquals("b", ((File) list.getAdapter().getItem(a + 1)).getName());
        ((CheckBox) list.getChildAt(a).findViewById(R.id.activity_folder_item_checkbox)).setChecked(true);
        assertTrue(((Button) picker.findViewById(R.id.activity_folder_btnOk)).isEnabled());
        picker.findViewById(R.id.activity_folder_btnOk).performClick();

        ShadowActivity shadowPicker = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadowPicker.getResultCode());
        // The picker's result intent is handed back to settings by hand, so the chosen path
        // reaches both the path label and the stored save path.
        shadowOf(settings.get()).receiveResult(pick, Activity.RESULT_OK, shadowPicker.getResultIntent());
        String path = new File(storage, "A").getAbsolutePath();
        assertEquals(path, ((TextView) settings.get().findViewById(R.id.activity_setting_textPath)).getText().toString());
        assertEquals(path, AppConfig.Config.getSavePath());
    }

    @Test
    public void rowsOpenQueryHelpAndAbout() {
        // Rows 5 and 6 each start a view intent for a fixed help address; row 7 opens About, which
        // is built from the started intent and shows the version text.
        click(R.id.activity_setting_line5);
        assertEquals("https://vip.panservice.example/help/query.php", shadowOf(settings.get()).getNextStartedActivity().getDataString());
        click(R.id.activity_setting_line6);
        assertEquals("https://vip.panservice.example/help/support.html", shadowOf(settings.get()).getNextStartedActivity().getDataString());
        click(R.id.activity_setting_line7);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(settings.get()).getNextStartedActivity()).setup().get();
        assertEquals("速盘 1.1", ((TextView) about.findViewById(R.id.activity_about_version)).getText().toString());
    }

    @Test
    public void orderKeyIsRefusedByTheOrderServer() throws Exception {
        final String[] answer = {null};
        // The key is sent with spaces around it; the callback records the server's message, and
        // StopQuery returns true.
        DownloadServiceConn.GetInstence().ChangeOrderKey(" KEY-123 ", new ISpeedTimeCallback.Stub() {
            @Override
            public void ChangeOrderKeyDown(String msg) {
                answer[0] = msg;
            }

            @Override
            public boolean StopQuery() {
                return true;
            }

            @Override
            public void OpenPayUrl(String url) {
            }

            @Override
            public void SpeedOrderDown(String msg) {
            }
        });
        waitUntil("answer", () -> answer[0] != null);
        // A refusal leaves speed unavailable, and reading speedtime.data from the files directory
        // gives null.
        assertEquals("激活码错误（或流量已用完）", answer[0]);
        assertFalse(DownloadServiceConn.GetInstence().CanSpeed());
        assertNull(com.melterex.utils.FileMem.readTextFile(main.getFilesDir() + "/speedtime.data"));
    }
}
