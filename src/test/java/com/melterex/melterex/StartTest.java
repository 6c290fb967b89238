/*
 * Checks one cold start through AndroidHost.launch: MainActivity and MyApp are the registered
 * singletons, the home tab is selected at page 0, DownloadServiceConn answers with a job list, and
 * the configured save folder exists.
 */
package com.melterex.melterex;

import com.melterex.host.AndroidHost;
import com.melterex.melterex.Service.DownloadServiceConn;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void appStartsWithHomeTabAndBoundServiceAndSavePath() throws Exception {
        MainActivity main = AndroidHost.launch().get();

        assertSame(main, MainActivity.GetMainActivity());
        assertSame(AndroidHost.app(), MyApp.theApp);
        assertEquals(0, main.pager.getCurrentItem());
        assertTrue(main.buttons[0].isSelected());
        // bound: the service answers; unbound the connection answers null
        assertNotNull(DownloadServiceConn.GetInstence().getJobs());
        // The save path from AppConfig must already be a directory once start is done.
        assertTrue(new File(AppConfig.Config.getSavePath()).isDirectory());
    }
}
