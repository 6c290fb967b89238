/*
 * Wraps a native download library, loaded when the class is initialized, and adapts its
 * handle-based task API to WDownloadJob objects. newTask creates a native task from a job's URL,
 * save path and file name and records the job in the tasks map under the returned handle; startJob
 * starts that handle. The handle-keyed methods onStart, onInfoReady, onProgress, onStatusChange
 * and onEnd(long) look the job up in that map, turn native status and error codes into JOB_STATUS
 * values and messages, update the job, and forward to the WDownListener. Every listener-forwarding
 * method calls getListener() directly, so setListener must run before any of them is reached.
 */
package com.melterex.wdownloader;

import android.content.Context;

import com.melterex.wdownloader.WDownloadJob.JOB_STATUS;

import java.util.HashMap;
import java.util.Map;

/**
 * Engine object whose instance is handed to the native side in the constructor, so one instance is
 * tied to each InitWDLib call.
 */
public class WDEngine
{
    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method below can be called.
        System.loadLibrary("downloader");
    }

    /**
     * Keyed by the native handle returned from TaskCreate. Only newTask adds entries, and each
     * handle-based callback uses it to find the job, returning false when the handle is not
     * present.
     */
    Map<Long, WDownloadJob> tasks = new HashMap<>();
    /**
     * Receives every state, progress, error, start and end report; it is not checked for null
     * before use.
     */
    private WDownListener listener;

    // 单个任务下载线程数
    private static final int WDO_ThreadCount = 201;
    // 最大任务数限制
    private static final int WDO_TaskRunCount = 202;

    // 任务操作
    private static final int WDO_TASK_OP = 200;

    // 重试次数
    private static final int WDO_RETRY_TIMES = 2;

    /**
     * Option id for the op argument of the native option setters, like the other WDO_ constants.
     */
    private static final int WDO_CONNECT_TIME_OUT = 101;

    private static final int WDO_HTTP_OP = 100;

    // 存储目录
    private static final int WDO_DIRECTORY = 0;

    // 文件名
    private static final int WDO_NAME = 1;

    // 限速设置
    private static final int WDO_SPEED_LIMIT = 3;

    // 基于FTP ASCII模式
    private static final int WDO_UseFtpAsciiMode = 102;

    // 网口
    private static final int WDO_Interface = 103;

    // 代理
    private static final int WDO_Proxy = 104;

    // HTTP验证
    private static final int WDO_Auth = 105;

    // FTP密码
    private static final int WDO_Password = 106;

    // Cookie
    private static final int WDO_Cookie = 107;

    /**
     * Option id, next to the other request options in the 100s range.
     */
    private static final int WDO_UseHttp11 = 108;

    // UserAgent
    private static final int WDO_UserAgent = 109;

    // 请求来源
    private static final int WDO_Referer = 110;

    /**
     * Option id, next to the other request options in the 100s range.
     */
    private static final int WDO_HTTP_HEADER = 111;

    // 任务MD5
    private static final int WDO_TaskMD5 = 204;

    // 任务MD5检测
    private static final int WDO_TaskCheckMD5 = 205;

    // 任务URL
    private static final int WDO_TaskURL = 203;

    /**
     * Option id, next to the other task options in the 200s range.
     */
    private static final int WDO_TaskSize = 206;

    public static native void InitSpeedTime(Context app ,String apk);

    public static native void InitWDLib(Context app, WDEngine wdEngine);

    public static native void ChangeOrderKey(String order);

    public static native float GetLeftOrderSize();

    public static native int GetLeftOrderTime();

    public static native int SetTaskBlackUrl(String hosts, String parts, long size, long range);

    private static native void FreeWDLib();

    /**
     * The value is a long, so int settings such as the running task count are widened on the way
     * in.
     */
    private static native int SetGlobalOption(int op, long value);

    /**
     * A return of 0 is treated by newTask as failure: no handle is stored and the job is not
     * registered.
     */
    private static native long TaskCreate(String url, String directw, String fileName);

    /**
     * Numeric overload, used for counts such as the per-task thread count.
     */
    private static native int SetTaskOption(long taskhandle, int op, long value);

    /**
     * String overload, used for text options such as the User-Agent.
     */
    private static native int SetTaskOption(long taskhandle, int op, String value);

    private static native int TaskStart(long taskhandle);

    private static native int TaskStop(long taskhandle);

    private static native int WDStart();

    private static native int WDStop();

    /**
     * The boolean tells the native side whether to delete the downloaded file as well as the task.
     */
    private static native int TaskRemove(long taskhandle, boolean removefile);

    private static native boolean TaskSaveStatusFile(long taskhandle, String statusfile);

    /**
     * Returns a raw status code that NativeStatus maps to JOB_STATUS; 7 is the code onEnd treats
     * as finished.
     */
    private static native int TaskStatus(long taskhandle);

    private static native long GetTaskSize(long taskhandle);

    private static native long GetTaskDownSize(long taskhandle);

    /**
     * The code is turned into text by GetErrorMsg.
     */
    private static native int GetTaskErrorCode(long taskhandle);

    private static native int GetTaskDownSpeed(long taskhandle);

    private static native void SetProgressInterval(int pi);

    /**
     * InitWDLib is static, so the engine that should be bound is passed explicitly as this. The
     * progress interval of 1000 is fixed for every engine created here.
     */
    public WDEngine(Context app) {
        InitWDLib(app, this);
        SetProgressInterval(1000);
    }

    /**
     * Creates and registers the native task first, then starts whatever handle newTask produced;
     * the returned int is TaskStart's native result, not a Java-side check.
     */
    protected int startJob(WDownloadJob job) {
        long taskHandle = newTask(job);

        return TaskStart(taskHandle);
    }

    /**
     * On success the job learns its handle, the map gets the job, and the task is given a thread
     * count, in that order, so callbacks that look up the handle can find the job.
     */
    protected long newTask(WDownloadJob job) {
        long taskHandle = TaskCreate(job.getUrl(), job.getSavePath(), job.getFileName());
        if (taskHandle != 0) {
            job.setNativeHandle(taskHandle);
            tasks.put(taskHandle, job);
            // Each new task is set to 3 download threads, per the WDO_ThreadCount option.
            SetTaskOption(taskHandle, WDO_ThreadCount, 3);
        }
        return taskHandle;
    }

    /**
     * Passes the job's stored handle and returns the native result code unchanged. The job stays
     * in tasks, so later handle callbacks can still find it.
     */
    public int remove(WDownloadJob job, boolean removeFile) {
        return TaskRemove(job.getNativeHandle(), removeFile);
    }

    /**
     * Success means TaskStop returned exactly 0; any other code gives false.
     */
    public boolean cancelJob(WDownloadJob job) {
        return TaskStop(job.getNativeHandle()) == 0;
    }

    /**
     * Sets the global limit on how many tasks run at once; the native return code is discarded.
     */
    public void setMaxTaskCount(int max) {
        SetGlobalOption(WDO_TaskRunCount, max);
    }

    /**
     * Sets the global retry count; the native return code is discarded.
     */
    public void setRetryTimes(int times) {
        SetGlobalOption(WDO_RETRY_TIMES, times);
    }

    /**
     * Starts the native engine as a whole; individual tasks still need startJob.
     */
    public void Start() {
        WDStart();
    }

    /**
     * Stops the native engine as a whole; the native return code is discarded.
     */
    public void Stop() {
        WDStop();
    }

    /**
     * Unknown handles give false; known jobs go through DoPrepareJob, whose result becomes the
     * return value.
     */
    protected boolean onStart(long taskhandle) {
        WDownloadJob task = tasks.get(taskhandle);
        if (task == null) return false;
        return DoPrepareJob(task);
    }

    /**
     * Reports the job as downloading as soon as task information is ready, without reading the
     * native status.
     */
    protected boolean onInfoReady(long taskhandle) {
        WDownloadJob task = tasks.get(taskhandle);
        if (task == null) return false;
        onStateReport(task, JOB_STATUS.tsDownloading);
        return true;
    }

    /**
     * Always answers true and touches no job or listener.
     */
    protected boolean onMD5(long taskhandle) {
        return true;
    }

    /**
     * totalsize is not used; downloadsize and the int speed (widened to long) go to the job-based
     * onProgress, which stores them and notifies the listener.
     */
    protected boolean onProgress(long taskhandle, long totalsize, long downloadsize, int speed) {
        WDownloadJob task = tasks.get(taskhandle);
        if (task == null) return false;
        onProgress(task,  downloadsize,speed);
        return true;
    }

    /**
     * Reads the current native status, then maps it through NativeStatus, which may also set the
     * job's error message.
     */
    protected boolean onStatusChange(long taskhandle) {
        // The status is read before the map lookup, so it is queried even for handles that are not
        // in tasks.
        int status = TaskStatus(taskhandle);
        WDownloadJob task = tasks.get(taskhandle);
        if (task == null) return false;
        onStateReport(task, NativeStatus(status, task));
        return true;
    }

    /**
     * Handles the end of a task: finished tasks go to onEnd(job), all others save their status
     * file and report their mapped state.
     */
    protected boolean onEnd(long taskhandle) {
        // Handle 0 is never stored in tasks (newTask skips it), so it is acknowledged with true
        // without a lookup.
        if (taskhandle == 0) return true;
        WDownloadJob task = tasks.get(taskhandle);
        if (task == null) return false;
        // The status is read only after the job is known, unlike onStatusChange.
        int status = TaskStatus(taskhandle);

        // 7 is the same code NativeStatus maps to tsComplete; onEnd(job) sets that status itself,
        // so NativeStatus is skipped here.
        if (status == 7) {
            onEnd(task);
        } else {
            // For any non-complete end the task's status file is written before the state is
            // reported.
            TaskSaveStatusFile(taskhandle, "");
            onStateReport(task, NativeStatus(status, task));
        }
        return true;
    }

    /**
     * Maps a native status code to JOB_STATUS. Codes 3 and 5 both become tsPaused, and any code
     * outside 0 to 7 stays tsNone. For code 6 it also reads the task's error code and may store a
     * message on the job.
     */
    private JOB_STATUS NativeStatus(int status, WDownloadJob job) {
        JOB_STATUS js = JOB_STATUS.tsNone;
        int errorcode = 0;

        switch (status) {
            case 0 :
                js = JOB_STATUS.tsNone;
                break;
            case 1 :
                js = JOB_STATUS.tsWaiting;
                break;
            case 2 :
                js = JOB_STATUS.tsDownloading;
                break;
            case 3 :
                js = JOB_STATUS.tsPaused;
                break;
            case 4 :
                js = JOB_STATUS.tsStoping;
                break;
            case 5 :
                js = JOB_STATUS.tsPaused;
                break;
            case 6 :
                js = JOB_STATUS.tsError;
                // The error code is read through the job's stored handle, which is the same handle
                // the callbacks looked up.
                errorcode = GetTaskErrorCode(job.getNativeHandle());
                // Code 2 is the user-cancel code in GetErrorMsg, so a cancelled task is reported
                // as tsError but keeps its previous message. For example, error 1404 stores "
                // object not found(1404)".
                if (errorcode != 2 ) {
                    job.setErrorMsg(GetErrorMsg(errorcode));
                }
                break;
            case 7 :
                js = JOB_STATUS.tsComplete;
                break;
            default:
                break;
        }
        return js;
    }

    /**
     * Turns an error code into display text. Codes 0 to 6 are the library's own results, the 2000s
     * are system-level errors, the 1000s carry HTTP status texts, and the 3000s carry
     * transfer-layer errors. The code is always appended in parentheses. For example, 3 gives
     * "MD5校验失败(3)".
     */
    public static String GetErrorMsg(int errorcode) {
        String msg = "";
        switch (errorcode) {
            case 0:
               msg = "成功";
                break;
            case 1:
                msg = "未知错误";
                break;
            case 2:
                msg = "用户取消";
                break;
            case 3:
                msg = "MD5校验失败";
                break;
            case 4:
                msg = "未初始化";
                break;
            case 5:
                msg = "地址为空";
                break;
            case 6:
                msg = "任务不存在";
                break;
            case 2016:
                msg = "设备或资源忙";
                break;
            case 2104:
                msg = "坏的消息";
                break;
            case 2004:
                msg =  "函数被中断";
                break;
            case 2105:
                msg = "操作取消";
                break;
            case 2011:
                msg = "资源不可用，须重试";
                break;
            case 2012:
                msg = "空间不足";
                break;
            case 2038:
                msg = "文件名过长";
                break;
            case 2017:
                msg = "文件已存在";
                break;
            case 2002:
                msg = "无此文件或目录";
                break;
            case 2013:
                msg = "权限被禁止";
                break;
            case 2014:
                msg = "坏的地址 (未知错误)";
                break;
            case 2023:
                msg = "系统中打开文件过多";
                break;
            case 2019:
                msg = "无此设备";
                break;
            case 2132:
                msg = "值过大而无法存入数据类型";
                break;
            case 2122:
                msg = "无所需类型消息";
                break;
            case 2119:
                msg = "无缓冲空间可用";
                break;
            case 2120:
                msg = "流头已读取队列中无消息";
                break;
            case 2111:
                msg = "标识符被移除";
                break;
            case 2109:
                msg = "要求目标地址";
                break;
            case 2110:
                msg = "主机不可抵达";
                break;
            case 2030:
                msg = "只读文件系统";
                break;
            case 2139:
                msg = "文本文件忙";
                break;
            case 2005:
                msg = "I/O 错误";
                break;
            case 2020:
                msg = "非目录";
                break;
            case 2021:
                msg = "是目录";
                break;
            case 2036:
                msg = "资源死锁会发生";
                break;
            case 2027:
                msg = "文件过大";
                break;
            case 2028:
                msg = "设备无剩余空间";
                break;
            case 2133:
                msg = "先前拥有者已死";
                break;
            case 2112:
                msg = "操作已在进行";
                break;
            case 2042:
                msg = "非法字节序列";
                break;
            case 2022:
                msg = "非法参数";
                break;
            case 2024:
                msg = "文件描述符值过大";
                break;
            case 2041:
                msg = "目录非空";
                break;
            case 2009:
                msg = "坏的的文件描述符";
                break;
            case 2025:
                msg = "不适合的 I/O 控制操作";
                break;
            case 2129:
                msg = "不支持";
                break;
            case 1100:
                msg = " OK to continue with request";
                break;
            case 1101:
                msg = " server has switched protocols in upgrade header";
                break;
            case 1200:
                msg = " request completed";
                break;
            case 1201:
                msg = " object created, reason = new URI";
                break;
            case 1202:
                msg = " async completion (TBS)";
                break;
            case 1203:
                msg = " partial completion";
                break;
            case 1204:
                msg = " no info to return";
                break;
            case 1205:
                msg = " request completed, but clear form";
                break;
            case 1206:
                msg = " partial GET furfilled";
                break;
            case 1300:
                msg = " server couldn\"t decide what to return";
                break;
            case 1301:
                msg = " object permanently moved";
                break;
            case 1302:
                msg = " object temporarily moved";
                break;
            case 1303:
                msg = " redirection w/ new access method";
                break;
            case 1304:
                msg = " if-modified-since was not modified";
                break;
            case 1305:
                msg = " redirection to proxy, location header specifies proxy to use";
                break;
            case 1307:
                msg = " HTTP/1.1: keep same verb";
                break;
            case 1400:
                msg = " invalid syntax";
                break;
            case 1401:
                msg = " access denied";
                break;
            case 1402:
                msg = " payment required";
                break;
            case 1403:
                msg = " request forbidden";
                break;
            case 1404:
                msg = " object not found";
                break;
            case 1405:
                msg = " method is not allowed";
                break;
            case 1406:
                msg = " no response acceptable to client found";
                break;
            case 1407:
                msg = " proxy authentication required";
                break;
            case 1408:
                msg = " server timed out waiting for request";
                break;
            case 1409:
                msg = " user should resubmit with more info";
                break;
            case 1410:
                msg = " the resource is no longer available";
                break;
            case 1411:
                msg = " the server refused to accept request w/o a length";
                break;
            case 1412:
                msg = " precondition given in request failed";
                break;
            case 1413:
                msg = " request entity was too large";
                break;
            case 1414:
                msg = " request URI too long";
                break;
            case 1415:
                msg = " unsupported media type";
                break;
            case 1416:
                msg = " Range Not Satisfiable";
                break;
            case 1449:
                msg = " retry after doing the appropriate action.";
                break;
            case 1500:
                msg = " internal server error";
                break;
            case 1501:
                msg = " required not supported";
                break;
            case 1502:
                msg = " error response received from gateway";
                break;
            case 1503:
                msg = " temporarily overloaded";
                break;
            case 1504:
                msg = " timed out waiting for gateway";
                break;
            case 1505:
                msg = " HTTP version not supported";
                break;
            case 3001:
                msg = "UNSUPPORTED_PROTOCOL";
                break;
            case 3002:
                msg = "FAILED_INIT";
                break;
            case 3003:
                msg = "URL_MALFORMAT";
                break;
            case 3004:
                msg = "NOT_BUILT_IN";
                break;
            case 3005:
                msg = "COULDNT_RESOLVE_PROXY";
                break;
            case 3006:
                msg = "COULDNT_RESOLVE_HOST";
                break;
            case 3007:
                msg = "COULDNT_CONNECT";
                break;
            case 3008:
                msg =  "WEIRD_SERVER_REPLY";
                break;
            case 3009:
                msg =  "a service was denied by the server due to lack of access - when login fails this is not returned.";
                break;
            case 3010:
                msg =  "FTP_ACCEPT_FAILED";
                break;
            case 3011:
                msg =  "FTP_WEIRD_PASS_REPLY";
                break;
            case 3012:
                msg =  "FTP timeout occurred accepting server";
                break;
            case 3013:
                msg =  "FTP_WEIRD_PASV_REPLY";
                break;
            case 3014:
                msg =  "FTP_WEIRD_227_FORMAT";
                break;
            case 3015:
                msg =  "FTP_CANT_GET_HOST";
                break;
            case 3016:
                msg =  "A problem in the http2 framing layer.";
                break;
            case 3017:
                msg =  "FTP_COULDNT_SET_TYPE";
                break;
            case 3018:
                msg =  "PARTIAL_FILE";
                break;
            case 3019:
                msg =  "COULDNT_RETR_FILE";
                break;
            case 3021:
                msg =  "quote command failure";
                break;
            case 3022:
                msg =  "HTTP_RETURNED_ERROR";
                break;
            case 3023:
                msg =  "WRITE_ERROR";
                break;
            case 3025:
                msg =  "failed upload \"command\"";
                break;
            case 3026:
                msg =  "couldn\"t open/read from file";
                break;
            case 3027:
                msg =  "OUT_OF_MEMORY";
                break;
            case 3028:
                msg =  "the timeout time was reached";
                break;
            case 3030:
                msg =  "FTP PORT operation failed";
                break;
            case 3031:
                msg =  "the REST command failed";
                break;
            case 3033:
                msg =  "RANGE \"command\" didn\"t work";
                break;
            case 3034:
                msg =  "HTTP_POST_ERROR";
                break;
            case 3035:
                msg =  "wrong when connecting with SSL";
                break;
            case 3036:
                msg =  "couldn\"t resume download";
                break;
            case 3037:
                msg =  "FILE_COULDNT_READ_FILE";
                break;
            case 3038:
                msg =  "LDAP_CANNOT_BIND";
                break;
            case 3039:
                msg =  "LDAP_SEARCH_FAILED";
                break;
            case 3042:
                msg =  "ABORTED_BY_CALLBACK";
                break;
            case 3043:
                msg =  "BAD_FUNCTION_ARGUMENT";
                break;
            case 3045:
                msg =  "CURLOPT_INTERFACE failed";
                break;
            case 3047:
                msg =  "catch endless re-direct loops";
                break;
            case 3048:
                msg =  "User specified an unknown option";
                break;
            case 3049:
                msg =  "Malformed telnet option";
                break;
            case 3052:
                msg =  "when this is a specific error";
                break;
            case 3053:
                msg =  "SSL crypto engine not found";
                break;
            case 3054:
                msg =  "can not set SSL crypto engine as default";
                break;
            case 3055:
                msg =  "failed sending network data";
                break;
            case 3056:
                msg =  "failure in receiving network data";
                break;
            case 3058:
                msg =  "problem with the local certificate";
                break;
            case 3059:
                msg =  "couldn\"t use specified cipher";
                break;
            case 3060:
                msg =  "peer\"s certificate or fingerprint wasn\"t verified fine";
                break;
            case 3061:
                msg =  "Unrecognized/bad encoding";
                break;
            case 3062:
                msg =  "Invalid LDAP URL";
                break;
            case 3063:
                msg =  "Maximum file size exceeded";
                break;
            case 3064:
                msg =  "Requested FTP SSL level failed";
                break;
            case 3065:
                msg =  "Sending the data requires a rewind that failed";
                break;
            case 3066:
                msg =  "failed to initialise ENGINE";
                break;
            case 3067:
                msg =  "user, password or similar was not accepted and we failed to login";
                break;
            case 3068:
                msg =  "file not found on server";
                break;
            case 3069:
                msg =  "permission problem on server";
                break;
            case 3070:
                msg =  "out of disk space on server";
                break;
            case 3071:
                msg =  "Illegal TFTP operation";
                break;
            case 3072:
                msg =  "Unknown transfer ID";
                break;
            case 3073:
                msg =  "File already exists";
                break;
            case 3074:
                msg =  "No such user";
                break;
            case 3075:
                msg =  "conversion failed";
                break;
            case 3076:
                msg =  "caller must register conversion callbacks using curl_easy_setopt options";
                break;
            case 3077:
                msg =  "could not load CACERT file, missing or wrong format";
                break;
            case 3078:
                msg =  "remote file not found";
                break;
            case 3079:
                msg =  "error from the SSH layer, somewhat generic so the error message will be of interest when this has happened";
                break;
            case 3080:
                msg =  "Failed to shut down the SSL connection";
                break;
            case 3081:
                msg =  "socket is not ready for send/recv, wait till it\"s ready and try again";
                break;
            case 3082:
                msg =  "could not load CRL file, missing or wrong format";
                break;
            case 3083:
                msg =  "Issuer check failed.";
                break;
            case 3084:
                msg =  "a PRET command failed";
                break;
            case 3085:
                msg =  "mismatch of RTSP CSeq numbers";
                break;
            case 3086:
                msg =  "mismatch of RTSP Session Ids";
                break;
            case 3087:
                msg =  "unable to parse FTP file list";
                break;
            case 3088:
                msg =  "chunk callback reported error";
                break;
            case 3089:
                msg =  "No connection available, the session will be queued";
                break;
            case 3090:
                msg =  "specified pinned public key did not match";
                break;
            case 3091:
                msg =  "invalid certificate status";
                break;
            case 3092:
                msg =  "stream error in HTTP/2 framing layer";
                break;
            case 3093:
                msg =  "api function was called from inside a callback";
                break;
            default:
                break;
        }
        // Runs for every code, including unknown ones: an unlisted code such as 9999 leaves msg
        // empty, so the result is just "(9999)".
        msg += String.format("(%d)", errorcode);
        return msg;
    }

    public WDownListener getListener() {
        return listener;
    }

    public void setListener(WDownListener listener) {
        this.listener = listener;
    }

    /**
     * Lets the listener inspect or veto the job before it runs, then passes per-job header
     * settings to the native task.
     */
    protected boolean DoPrepareJob(WDownloadJob job) {
        getListener().onStartJob(job);
        // The listener runs first and may mark the job tsError; in that case the headers are not
        // applied and false is returned.
        if (job.getStatus() != JOB_STATUS.tsError) {
            Map<String, String> maps = job.getHttpHeader();
            if (maps != null) {
                for (Map.Entry<String, String> header: maps.entrySet()) {
                    // Only a User-Agent header is applied, matched case-insensitively; every other
                    // header in the map is ignored here. If several keys match in different cases,
                    // each is set in map iteration order.
                    if (header.getKey().equalsIgnoreCase("User-Agent")) {
                        SetTaskOption(job.getNativeHandle(), WDO_UserAgent,
                                header.getValue());
                    }
                }
            }
        }
        // Re-reads the status rather than caching it, so a veto from onStartJob is reflected in
        // the result.
        return (job.getStatus() != JOB_STATUS.tsError);
    }

    /**
     * The job's status is updated before the listener is told, so the listener sees the job
     * already in the reported state.
     */
    protected void onStateReport(WDownloadJob job, JOB_STATUS state) {
        job.setStatus(state);
        getListener().onStateReport(job, state);
    }

    /**
     * Marks the job as failed first, then passes the message on.
     */
    protected void onError(WDownloadJob job, String msg) {
        job.setStatus(JOB_STATUS.tsError);
        getListener().onError(job, msg);
    }

    /**
     * Stores the downloaded size and speed on the job before notifying, so the listener reads the
     * same values from the job and from its arguments.
     */
    protected void onProgress(WDownloadJob job,  long downloadsize, long speed) {
        job.setDownloadSize(downloadsize);
        job.setSpeed(speed);
        getListener().onProgress(job,  downloadsize, speed);
    }

    /**
     * Used only for tasks whose native status is the finished code; the job is set to tsComplete
     * before the listener's onEnd runs.
     */
    protected void onEnd(WDownloadJob job) {
        job.setStatus(JOB_STATUS.tsComplete);
        getListener().onEnd(job);
    }
}
