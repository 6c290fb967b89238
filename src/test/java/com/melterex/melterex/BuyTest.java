/*
 * Runs the app under Robolectric and drives the purchase screens. The first test waits for the
 * three-entry price list and reopens the main screen. It then opens the buy screen from the
 * download page, checks one package's texts and the selected backgrounds, and switches package and
 * payment option. Finally it places an order and cancels while the order waits. The second test
 * asks for an update check and expects only the current-version toast, with no dialog.
 */
package com.melterex.melterex;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.melterex.host.AndroidHost;
import com.melterex.melterex.buy.BuySpeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.melterex.melterex.Fixtures.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuyTest {
    /**
     * Resource id the view's background drawable was created from, so the selected look of a
     * button is compared by drawable id.
     */
    private static int background(Activity a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    @Test
    public void packagesFromThePriceListOrderPlacedAndCancelled() throws Exception {
        AndroidHost.waitForStandIn();
        AndroidHost.launch().get();
        waitUntil("price list", () -> AppConfig.Config.odertypes.size() == 3);
        // the screen opened again in the same process
        MainActivity main = AndroidHost.open().get();
        Thread.sleep(1500); // the price list is asked for again
        AndroidHost.idle();
        // Still three after the second request, so the list is replaced, not appended to.
        assertEquals(3, AppConfig.Config.odertypes.size());
        main.findViewById(R.id.activity_main_download).performClick();
        main.findViewById(R.id.download_fragment_speedtime).performClick();
        // Robolectric only records the started intent; the buy screen is built from it by hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        BuySpeedActivity buy = Robolectric.buildActivity(BuySpeedActivity.class, intent).setup().get();

        TextView traffic = buy.findViewById(R.id.buy_speed_package2).findViewWithTag("1");
        TextView price = buy.findViewById(R.id.buy_speed_package2).findViewWithTag("2");
        assertEquals("300GB", traffic.getText().toString());
        assertEquals("￥30", price.getText().toString());
        // Before any click, the first package and first payment option show their selected
        // drawables: the _1 variant and images85.
        assertEquals(R.drawable.ordertype1_1, background(buy, R.id.buy_speed_package1));
        assertEquals(R.drawable.images85, background(buy, R.id.buy_speed_pay1));
        buy.findViewById(R.id.buy_speed_package2).performClick();
        buy.findViewById(R.id.buy_speed_pay3).performClick();
        assertEquals(R.drawable.ordertype1, background(buy, R.id.buy_speed_package1));
        assertEquals(R.drawable.ordertype2_1, background(buy, R.id.buy_speed_package2));
        assertEquals(R.drawable.images84, background(buy, R.id.buy_speed_pay1));
        assertEquals(R.drawable.images87, background(buy, R.id.buy_speed_pay3));

        buy.findViewById(R.id.buy_speed_btnbuy).performClick();
        // Taken right after the click so its cancel button can be pressed later.
        Dialog waiting = ShadowDialog.getLatestDialog();
        waitUntil("pay page", () -> shadowOf(buy).peekNextStartedActivity() != null);
        Intent pay = shadowOf(buy).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        // Checks that the opened page is the pay address with an order parameter.
        assertTrue(pay.getDataString().startsWith("https://srv.order-host.example/pay.php?order="));

        waiting.findViewById(R.id.btn_waitforbuy_cancel).performClick();
        waitUntil("cancelled", buy::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
    }

    @Test
    public void updateCheckWithTheSameBuildAsksNothing() throws Exception {
        AndroidHost.waitForStandIn();
        MainActivity main = AndroidHost.launch().get();
        MyApp.theApp.CheckNewVer(main, true);
        waitUntil("answer", () -> "当前版本是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        // No alert dialog means no update prompt was shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
