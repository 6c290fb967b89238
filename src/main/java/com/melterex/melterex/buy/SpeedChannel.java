/*
 * Loads one channel's discount settings asynchronously from its constructor. When the route is not
 * -1, a second request sets valid from the server's valid_ver. Until the responses arrive, the
 * getters return defaults: 0, null, or true for isValid.
 */
package com.melterex.melterex.buy;

import com.melterex.melterex.MyApp;
import com.melterex.utils.HttpData;

import java.sql.Time;

import org.json.JSONObject;

public class SpeedChannel {
    private static final String DiscountUrl = "https://pay.paygate.example/index.php?mode=discount&channel=%s&device=1";
    private int id = 0;         // channelid
    private int routeway;
    private int discount;
    private String promotion;
    private Time endtime;
    /**
     * Stays true unless the status query answers with valid_ver at most 0.
     */
    private boolean valid = true;

    private static final String query_url = "https://pay.paygate.example/vip/index.php?mode=querychannel&v=%d&ver=%d&device=1";

    public SpeedChannel(String channel)
    {
        HttpData.AsyncGetUrl(String.format(DiscountUrl, channel), null, new HttpData.HttpCompleted<JSONObject>() {
            @Override
            public void onHttpCompleted(int errno, final JSONObject o, String errText) {

                // A null response leaves every field at its default and skips the status check.
                if (null == o) return;

                // optInt yields 0 for missing keys, so a missing routeway still triggers the
                // status check; only an explicit -1 skips it.
                id = o.optInt("channelID");
                routeway = o.optInt("routeway");
                discount = o.optInt("discount");
                promotion = o.optString("promotion");
                String endtime = o.optString("endtiem");
                if (null != endtime && !(endtime.isEmpty()))
                {

                }

                // 查询服务器状态
                if (-1 != routeway)
                {
                    checkServerStatus();
                }
            }
        }, null);
    }

    private void checkServerStatus() {

        final int version = MyApp.theApp.getVersionCode();
        // routeway fills the v parameter and the app's version code fills ver.
        String url = String.format(query_url, routeway, version);

        HttpData.AsyncGetUrl(url, null, new HttpData.HttpCompleted<JSONObject>() {
            @Override
            public void onHttpCompleted(int errno, JSONObject o, String errText) {

                if (null == o) return;

                int valid_ver = o.optInt("valid_ver", 0);
                // For example, valid_ver 3 gives true, and a missing key reads as 0 and gives
                // false.
                valid = valid_ver > 0 ? true : false;
            }
        }, null);
    }

    public int getId() {
        return id;
    }

    public int getRouteway() {
        return routeway;
    }

    public int getDiscount() {
        return discount;
    }

    public String getPromotion() {
        return promotion;
    }

    public Time getEndtime() {
        return endtime;
    }

    public boolean isValid() {
        return valid;
    }
}
