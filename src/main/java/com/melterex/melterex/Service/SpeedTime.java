/*
 * Manages paid download-traffic orders for the download engine. The current order key is persisted
 * as the "keys" entry of a JSON file in the app's files directory and is passed to WDEngine at
 * startup and whenever it changes. Ordering works in two steps: Order sends an asynchronous create
 * request, and CreateOrderImpl opens the pay URL and starts QueryOrderThread, which polls once a
 * second until the order validates or the caller stops it. ChangeOrderKey validates a
 * user-supplied key on its own worker thread. InitSpeedTime must run first, because the polling
 * thread queries through the static theTime.
 */
package com.melterex.melterex.Service;

import android.content.Context;

import com.melterex.baidu.BaiduObjects;
import com.melterex.utils.FileMem;
import com.melterex.utils.HttpData;
import com.melterex.wdownloader.WDEngine;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

class SpeedTime
{
    private static final String PAY_URL = "https://srv.order-host.example/";
    private static final String ORDER_URL = "https://srv.order-host.example/index.php";
    private static final String CHANNEL_NAME = "normal";
    /**
     * Local result codes for query checks. ERROR_ORDER_INVALID is compared against a server
     * "error" value, which prepareQueryOrder passes through unchanged.
     */
    private static final int ERROR_ORDER_TIME_OUT = -10001;
    private static final int ERROR_ORDER_SIZE_OUT = -10002;
    private static final int ERROR_ORDER_UNKNOWN = -10000;
    private static final int ERROR_ORDER_INVALID = 1002;
    private static final int MAX_FREE_TIMES = 60;
	private static final int ERROR_ORDER_UPDATE_SIZE = -10003;
    /**
     * Singleton created by InitSpeedTime and used by QueryOrderThread for its server queries.
     */
    static SpeedTime theTime = null;

    private String mOrderKey;
    private String UserCookie;
    private int UserId;
    private final Timer timer = new Timer();
    private TimerTask mFreeTimeThread;
    private TimerTask mUpdateSize;
    private SpeedTimeListener mListener;
    /**
     * Last reported error state, used by setError to notify only on transitions.
     */
    private boolean error = false;
    /**
     * Persisted JSON document; its "keys" entry holds the current order key.
     */
    private JSONObject data;
    private String filename;
    private String mCustom_UserAgent = BaiduObjects.Baidu_PC_Web_User_Agent;

    public interface ChangeOrderKeyListener
    {
        void onDown(String msg);
    }

    /**
     * Speeding is allowed only while the engine reports a strictly positive remaining order size.
     */
    public boolean CanSpeed() {
        return GetLeftSize()>0;
    }

    public interface SpeedOrderListener
    {
        void OpenPayUrl(String url);

        void SpeedOrderDown(String msg);

        boolean StopQuery();
    }

    public interface SpeedTimeListener
    {
        void FreeTimesUp();

        void OrderSizeOut();

        void onError(int no,String msg);

        void Ready();
    }

    private SpeedTime(Context context)
    {
        // A missing or unparsable file yields an empty object, so optString returns "" and the
        // engine starts with an empty key.
        filename = context.getFilesDir() + "/speedtime.data";
        String filedata = FileMem.readTextFile( filename );
        if(filedata==null)
        {
            data = new JSONObject();
        }
        else{
            try {
                data = new JSONObject(filedata);
            } catch (JSONException e) {
                data = new JSONObject();
            }
        }
        mOrderKey = data.optString("keys");

        WDEngine.InitSpeedTime(context,mOrderKey);
    }

    /**
     * Replaces any previous singleton. The listener is attached after construction, so the
     * constructor itself never calls it.
     */
    static void InitSpeedTime(Context context,SpeedTimeListener listener)
    {
        theTime = new SpeedTime(context);
        theTime.mListener = listener;
    }

    /**
     * Sends a create-order request with the pay channel and the size code. It returns true only if
     * the asynchronous request was started; the reply is handled later by CreateOrderImpl.
     */
    boolean Order(String channel, int size, SpeedOrderListener listener)
    {
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("mode","createorder");
        params.put("drive","1");
        params.put("order_type",String.valueOf(size));
        params.put("pay_type",channel);
        return HttpData.AsyncGetUrl("https://srv.order-host.example/index_beta.php", params,
                new CreateOrderImpl(listener),null) != null;
    }

    float GetLeftSize(){
        float size = WDEngine.GetLeftOrderSize();
        return size;
    }

    int GetLeftTime(){
        return WDEngine.GetLeftOrderTime();
    }

    /**
     * Blocking HTTP query, so it is only called from worker threads. An empty key returns
     * ERROR_ORDER_UNKNOWN without touching the network.
     */
    private int QueryOrderSize(String key)
    {
        if(key ==null||key.isEmpty()) return ERROR_ORDER_UNKNOWN;

        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("mode","query");
        params.put("order_no",key);
        params.put("drive","1");
        // A different key already in use is sent as "older" alongside the key being checked.
        if(mOrderKey!=null&&!mOrderKey.isEmpty()&&!mOrderKey.equals(key))
            params.put("older",mOrderKey);
        JSONObject obj = HttpData.GetUrl(ORDER_URL,params,JSONObject.class,null);

        return prepareQueryOrder(obj);
    }

    /**
     * Checks run in order: no response, then a nonzero server error (a missing field counts as
     * -1), then expired time, then exhausted size. For example, error 0, lefttime 30, totalsize
     * 100 and usedsize 100 gives ERROR_ORDER_SIZE_OUT, while lefttime 0 gives ERROR_ORDER_TIME_OUT
     * before size is checked.
     */
    private int prepareQueryOrder(JSONObject obj){
        if(obj==null) return ERROR_ORDER_UNKNOWN;
        int nerror = obj.optInt("error", -1);
        if(nerror!=0) return nerror;
        int ntime = obj.optInt( "lefttime", 0) ;
        if(ntime<=0) return ERROR_ORDER_TIME_OUT;
        int nsize = obj.optInt( "totalsize" ) ;
        int nused = obj.optInt("usedsize" );
        if(nsize<=nused) return ERROR_ORDER_SIZE_OUT;
        return 0;
    }

    private void setError(int no)
    {
        // Only changes between error and no-error reach the listener. Repeated failures notify
        // once, and a later 0 reports the success message.
        boolean now_error = no!=0;
        if(now_error!=error) {
            error = now_error;
            mListener.onError(no,getErrorMsg(no));
        }
    }

    /**
     * Updates the key in memory, persists it, then tells the engine. The engine is notified even
     * if writing the JSON failed.
     */
    private void SetOrderKey(String key){
        mOrderKey = key;
        try {
            data.put("keys",key);
            save();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        WDEngine.ChangeOrderKey(mOrderKey);
    }

    private void save() {
        if(data==null) return;
        String filedata = data.toString();
        FileMem.saveTextFile(filename,filedata);
    }

    /**
     * Polls the server for a freshly created order until it validates or listener.StopQuery
     * returns true. Either way it finishes by calling SpeedOrderDown with an empty message.
     */
    private class QueryOrderThread extends Thread
    {
        private final SpeedOrderListener listener;
        private final String key;

        QueryOrderThread(String key, SpeedOrderListener listener)
        {
            this.key = key;
            this.listener = listener;
        }

        @Override
        public void run() {
            while (!listener.StopQuery()){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                // Queries through theTime rather than the enclosing instance, so InitSpeedTime
                // must already have set the singleton.
                int error = theTime.QueryOrderSize(key);
                if(error==0)
                {
                    // The key is stored only once the order passes every check in
                    // prepareQueryOrder, which means it has been paid and has time and size left.
                    SetOrderKey(key);
                    break;
                }
            }
            listener.SpeedOrderDown("");
        }
    }

    void ChangeOrderKey(String key,ChangeOrderKeyListener listener)
    {
        // Whitespace is trimmed before validation so that pasted keys still match.
        key = key.trim();
        new ChangeOrderKeyThread(key,listener).start();
    }

    private class ChangeOrderKeyThread extends Thread
    {
        private final ChangeOrderKeyListener listener;
        private final String key;

        ChangeOrderKeyThread(String key,ChangeOrderKeyListener listener)
        {
            this.key = key.trim();
            this.listener = listener;
        }

        @Override
        public void run() {
            // Runs the blocking query off the caller's thread. On success the key is stored before
            // the message is built, so the reported remaining size reflects the new key.
            int error = QueryOrderSize(key);
            if(error==0)
            {
                SetOrderKey(key);
            }
            String msg = getErrorMsg(error);
            // The callback runs on this worker thread with a success or error message.
            listener.onDown(msg);
        }
    }

    /**
     * Code 0 formats the engine's remaining size with two decimals. Known error codes map to fixed
     * messages, and any other code is included numerically.
     */
    private String getErrorMsg(int no){
        String msg;
        switch (no){
            case 0:
                msg = String.format("操作成功您的剩余流量是：%.2fM",GetLeftSize());
                break;
            case ERROR_ORDER_TIME_OUT:
                msg = "订单超时失效";
                break;
            case ERROR_ORDER_INVALID:
                msg = "激活码错误（或流量已用完）";
                break;
            case ERROR_ORDER_SIZE_OUT:
                msg = "流量已用完";
                break;
            case ERROR_ORDER_UNKNOWN:
                msg = "激活码错误（或无可用流量）";
                break;
            case ERROR_ORDER_UPDATE_SIZE:
                msg = "更新服务器数据错误";
                break;
            default:
                msg = String.format("发生错误，错误代码%d",no);
                break;
        }
        return msg;
    }

    private class CreateOrderImpl implements HttpData.HttpCompleted<JSONObject>
    {
        private final SpeedOrderListener listener;
        private String key;

        CreateOrderImpl( SpeedOrderListener l)
        {
            listener = l;
        }

        /**
         * Responses are rejected in this order: no JSON (network failure), no pay_url (the
         * server's "msg" or a default message), no order id (default message). Only after all
         * three pass does it open the payment page and start polling that id.
         */
        @Override
        public void onHttpCompleted(int i, JSONObject jsonObject, String s) {
            if(jsonObject==null){
                listener.SpeedOrderDown("链接网络失败");
                return;
            }
            String url = jsonObject.optString("pay_url");
            if(url==null||url.isEmpty()) {
                String msg = jsonObject.optString("msg", "未知错误");
                listener.SpeedOrderDown(msg);
                return;
            }
            key = jsonObject.optString("sellle_order_id");
            if(key==null||key.isEmpty()){
                listener.SpeedOrderDown("未知错误");
                return;
            }
            listener.OpenPayUrl(url);
            new QueryOrderThread(key,listener).start();
        }
    }
}
