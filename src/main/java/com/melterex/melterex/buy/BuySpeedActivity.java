/*
 * Lets the user pick a speed-up package and a payment method, then places the order through the
 * download service and follows it to completion. onCreate fills up to four package tiles from
 * AppConfig.Config.odertypes, storing each order-type id as the tile's tag, and preselects the
 * first package and first payment. The buy button passes pay and pack to DownloadServiceConn.Order
 * together with a new SpeedOrderListenerImpl. That listener shows a waiting dialog, opens payment
 * URLs and finally finishes with RESULT_OK or RESULT_CANCELED. The stopTimeQuery flag is shared by
 * onDestroy, the dialog's cancel button and the callback.
 */
package com.melterex.melterex.buy;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.melterex.melterex.AppConfig;
import com.melterex.melterex.R;
import com.melterex.melterex.Service.DownloadServiceConn;
import com.melterex.melterex.Service.ISpeedTimeCallback;
import com.melterex.melterex.MelterexUtils;
import com.melterex.utils.Utils;
import com.melterex.views.ConfirmDialog;

import java.util.HashMap;
import java.util.Map;

public class BuySpeedActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int BUY_URL_REQUEST_CODE = 1;

    /**
     * These strings are what the pay field holds and what Order receives as the payment type.
     */
    public static final String PAY_TYPE_WEIXIN = "weixin";
    public static final String PAY_TYPE_QQ = "QQ";
    public static final String PAY_TYPE_ALIPAY = "alipay";

    public static final int ORDER_PACK_TWOHOURS = 0;
    public static final int ORDER_PACK_ONDAY = 1;
    public static final int ORDER_PACK_10GB = 2;
    public static final int ORDER_PACK_50GB = 3;
    public static final int ORDER_PACK_300GB = 4;
    public static final int ORDER_PACK_1000GB = 5;
    public static final int ORDER_PACK_120GB = 6;
    public static final int ORDER_PACK_1_30GB = 10;
    public static final int ORDER_PACK_30_300GB = 12;

    public static final int BUY_SPEED_REQUEST_CODE = 12;


    /**
     * -1 means no package is chosen. It is filled from a tile's tag in onClick, and buying is
     * refused while it is -1.
     */
    private int pack=-1;
    private  String pay;
    /**
     * Set true by onDestroy or by the waiting dialog's cancel button; StopQuery reports it to the
     * service and SpeedOrderDown checks it.
     */
    private boolean stopTimeQuery = false;

    /**
     * Tile i shows odertypes entry i.
     */
    private View[] pagckview = new View[4];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_speed);
        findViewById(R.id.buy_speed_pay1).setOnClickListener(this);
        findViewById(R.id.buy_speed_pay2).setOnClickListener(this);
        findViewById(R.id.buy_speed_pay3).setOnClickListener(this);
        pagckview[0] = findViewById(R.id.buy_speed_package1);
        pagckview[0].setOnClickListener(this);
        // All tiles start hidden; the loop below reveals only those with a config entry.
        pagckview[0].setVisibility(View.INVISIBLE);
        pagckview[1]=findViewById(R.id.buy_speed_package2);
        pagckview[1].setOnClickListener(this);
        pagckview[1].setVisibility(View.INVISIBLE);
        pagckview[2]=findViewById(R.id.buy_speed_package3);
        pagckview[2].setOnClickListener(this);;
        pagckview[2].setVisibility(View.INVISIBLE);;
        pagckview[3]=findViewById(R.id.buy_speed_package4);
        pagckview[3].setOnClickListener(this);
        pagckview[3].setVisibility(View.INVISIBLE);;
        // With fewer than three order types, the panel select_file_pnl_paytype_2 is hidden.
        if (AppConfig.Config.odertypes.size()<3)
        {
            findViewById(R.id.select_file_pnl_paytype_2).setVisibility(View.GONE);
        }
        for (int i=0;i<AppConfig.Config.odertypes.size();i++) {
            // The tag holds the order-type id that onClick reads back as pack. Child TextViews
            // tagged "1" and "2" receive the traffic text and the price with a yuan sign.
            pagckview[i].setTag(AppConfig.Config.odertypes.get(i).id);
            ((TextView) pagckview[i].findViewWithTag("1")).setText(AppConfig.Config.odertypes.get(i).traffic);
            ((TextView) pagckview[i].findViewWithTag("2")).setText("￥"+AppConfig.Config.odertypes.get(i).price);
            pagckview[i].setVisibility(View.VISIBLE);
        }

        findViewById(R.id.buy_speed_btnbuy).setOnClickListener(this);

        findViewById(R.id.buy_speed_btnback).setOnClickListener(this);

        // Calling onClick directly gives the same preselection as taps: first package and
        // PAY_TYPE_ALIPAY, so pack and pay are set from the start.
        onClick(findViewById(R.id.buy_speed_package1));
        onClick(findViewById(R.id.buy_speed_pay1));
        WebView view = (WebView) this.findViewById(R.id.buy_speed_view);
        // JavaScript is needed by payment pages loaded here; MyWebviewClient intercepts their
        // navigation.
        view.getSettings().setJavaScriptEnabled(true);



        view.setWebViewClient(new MyWebviewClient());
    }

    @Override
    protected void onDestroy() {
        stopTimeQuery =true;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Package cases set pack from the tile tag and mark the chosen tile by giving it its
        // alternate background while resetting the other three. Payment cases set pay and swap the
        // three button backgrounds the same way.
        switch (v.getId()){
            case R.id.buy_speed_package1:
                    pack = (int) pagckview[0].getTag();
                findViewById(R.id.buy_speed_package1).setBackgroundResource(R.drawable.ordertype1_1);
                findViewById(R.id.buy_speed_package2).setBackgroundResource(R.drawable.ordertype2);
                findViewById(R.id.buy_speed_package3).setBackgroundResource(R.drawable.ordertype3);
                findViewById(R.id.buy_speed_package4).setBackgroundResource(R.drawable.ordertype4);

                break;
            case R.id.buy_speed_package2:
                pack = (int) pagckview[1].getTag();
                findViewById(R.id.buy_speed_package1).setBackgroundResource(R.drawable.ordertype1);
                findViewById(R.id.buy_speed_package2).setBackgroundResource(R.drawable.ordertype2_1);
                findViewById(R.id.buy_speed_package3).setBackgroundResource(R.drawable.ordertype3);
                findViewById(R.id.buy_speed_package4).setBackgroundResource(R.drawable.ordertype4);

                break;
            case R.id.buy_speed_package3:
                pack = (int) pagckview[2].getTag();
                findViewById(R.id.buy_speed_package1).setBackgroundResource(R.drawable.ordertype1);
                findViewById(R.id.buy_speed_package2).setBackgroundResource(R.drawable.ordertype2);
                findViewById(R.id.buy_speed_package3).setBackgroundResource(R.drawable.ordertype3_1);
                findViewById(R.id.buy_speed_package4).setBackgroundResource(R.drawable.ordertype4);
                break;
            case R.id.buy_speed_package4:
                pack = (int) pagckview[3].getTag();
                findViewById(R.id.buy_speed_package1).setBackgroundResource(R.drawable.ordertype1);
                findViewById(R.id.buy_speed_package2).setBackgroundResource(R.drawable.ordertype2);
                findViewById(R.id.buy_speed_package3).setBackgroundResource(R.drawable.ordertype3);
                findViewById(R.id.buy_speed_package4).setBackgroundResource(R.drawable.odertype4_1);

                break;
            case R.id.buy_speed_pay1:
                    pay = PAY_TYPE_ALIPAY;

                v.setBackgroundResource(R.drawable.images85);
                findViewById(R.id.buy_speed_pay2).setBackgroundResource(R.drawable.images88);
                findViewById(R.id.buy_speed_pay3).setBackgroundResource(R.drawable.images86);
                break;
            case R.id.buy_speed_pay2:
                    pay = PAY_TYPE_QQ;
                v.setBackgroundResource(R.drawable.images89);
                findViewById(R.id.buy_speed_pay1).setBackgroundResource(R.drawable.images84);
                findViewById(R.id.buy_speed_pay3).setBackgroundResource(R.drawable.images86);
                break;
            case R.id.buy_speed_pay3:
                    pay = PAY_TYPE_WEIXIN;
                v.setBackgroundResource(R.drawable.images87);
                findViewById(R.id.buy_speed_pay1).setBackgroundResource(R.drawable.images84);
                findViewById(R.id.buy_speed_pay2).setBackgroundResource(R.drawable.images88);
                break;
            case R.id.buy_speed_btnbuy:
                // The order is placed only with both choices made; otherwise a message dialog is
                // shown and nothing is sent.
                if (pack ==-1 || pay == null)
                {
                    ConfirmDialog.showComfirmDialog(this,0,"请选择支付方式",4);
                    break;
                }

                // A new listener per order, so each order gets its own waiting dialog.
                DownloadServiceConn.GetInstence().Order(pay, pack, new SpeedOrderListenerImpl());
                break;
            case R.id.buy_speed_btnback:
                finish();
                break;
        }

    }


    /**
     * Links with the app payment scheme prefix go to the system as ACTION_VIEW for an installed
     * app to handle. Every other link is reloaded in this view with the Referer header. Returning
     * true stops the WebView from loading the original request itself.
     */
    private class MyWebviewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.startsWith("weixin://wap/pay?"))
            {

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
            else
            {
                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", "https://www.payreferer.example");
                view.loadUrl(url, extraHeaders);
            }
            return true;
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error cancels the load instead of continuing.
            handler.cancel();
        }
    }



    /**
     * Binder callback for one order. Its constructor shows the waiting dialog, so it must be
     * created on the main thread, as it is from onClick.
     */
    private class SpeedOrderListenerImpl extends ISpeedTimeCallback.Stub{

        private Dialog dialog;

        public SpeedOrderListenerImpl()
        {
            View v = getLayoutInflater().inflate(R.layout.dlg_waitforbuy,null);
            v.findViewById(R.id.btn_waitforbuy_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Clearing dialog stops SpeedOrderDown from dismissing it again. Setting the
                    // flag makes StopQuery return true and makes SpeedOrderDown finish with
                    // RESULT_CANCELED.
                    dialog.dismiss();
                    dialog = null;
                    stopTimeQuery = true;
                }
            });
            dialog = ConfirmDialog.showWaitingDialog(BuySpeedActivity.this,v);
        }

        @Override
        public boolean StopQuery() {
            return stopTimeQuery;
        }

        @Override
        public void OpenPayUrl(final String url) {
            // tenpay URLs load in the embedded WebView with the Referer header. Others are opened
            // through MelterexUtils.OpenUrl.
            if (url.startsWith("https://wx.tenpay.com"))
            {
                // Binder callbacks arrive off the main thread, so both branches post their UI work
                // to it.
                Utils.RunInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        WebView view = (WebView) findViewById(R.id.buy_speed_view);
                        Map<String, String> extraHeaders = new HashMap<>();
                        extraHeaders.put("Referer", "https://www.payreferer.example");
                        view.loadUrl(url, extraHeaders);

                    }
                });
            }
            else {
                Utils.RunInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        MelterexUtils.OpenUrl(BuySpeedActivity.this, url);
                    }
                });
            }
        }

        @Override
        public void SpeedOrderDown(final String err) {
            // Decided on the main thread. If the user cancelled or the activity was destroyed, it
            // finishes with RESULT_CANCELED. A non-empty err shows an error dialog and keeps the
            // activity open. A null or empty err finishes with RESULT_OK.
            Utils.RunInMainThread(new Runnable() {
                @Override
                public void run() {
                    if (stopTimeQuery)
                    {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                    else
                    if(err !=null && !err.isEmpty())
                    {
                        ConfirmDialog.showComfirmDialog(BuySpeedActivity.this, R.string.Error, err, 4);
                    }
                    else {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });

            // dialog is already null if the cancel button dismissed it. It is read once, because
            // the cancel button may clear it on the main thread meanwhile.
            Dialog shown = dialog;
            if (shown!=null) shown.dismiss();;
        }

        @Override
        public void ChangeOrderKeyDown(String k) {

        }
    }

}
