/*
 * Performs HTTP GET, form-encoded POST and multipart file upload over HttpURLConnection, either
 * blocking the caller or on a background thread. GetUrl, PostUrl, AsyncGetUrl and AsyncPostUrl all
 * build a DownloadThread, whose Do picks a response conversion (stream, string, JSON, bitmap or
 * raw bytes) from a target Type and then calls getFromUrl or postFromUrl. Those apply an
 * HttpRequestHeader, read the body only on status 200, and record the status code or exception
 * message in an HttpDataError. Blocking calls wait on a lock object that the thread notifies when
 * done, while async calls get a callback with the code, converted result and URL. asyncUploadFile
 * runs an UploadThread that streams a file as multipart/form-data and passes the reply as JSON to
 * its callback.
 */
package com.melterex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *http通用框架
 *
 */
public class HttpData
{
	private static final String CONTENT_TYPE = "multipart/form-data"; // 内容类型
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	/**
	 * A random UUID made once when the class loads, so every upload in the process shares it; it
	 * separates the parts of the multipart body and is also announced in the Content-Type header.
	 */
	private static final String BOUNDARY = UUID.randomUUID().toString(); // 边界标识

	/**
	 * Milliseconds: 30*1000 = 30000, i.e. 30 seconds, used for both the connect and the read
	 * timeout.
	 */
	private static final int TIMEOUT = 30*1000; // 超时时间

	private static final String COOKIES_HEADER = "Set-Cookie";
	private static void SetCookie(HttpURLConnection connection,String url)
	{
	}
//设置HTTPS证书校验
    public static void useSystemTrustStore() {
        // Install a socket factory that validates certificate chains against the system trust store
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory fall back to the platform's default trust anchors.
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustManagers, new java.security.SecureRandom());
            // Sets the default factory for HttpsURLConnection instances created afterwards in this
            // process; on any exception only the stack trace is printed and the earlier default
            // stays.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	//设置
	public static class HttpRequestHeader
	{
		public String AcceptEncoding;
		public String UserAgent;
		public String ContentType;
		public String Connection;
		public String CacheControl;
		public int TimeOut = TIMEOUT;
		public String Cookie;
		public String AcceptLanguage;
		/**
		 * Sent under the header name Referer.
		 */
		public String Reference;
		public String Accept = "*/*";
		/**
		 * Must run before the connection is opened, because request properties can no longer be
		 * set once connected. AcceptEncoding, Accept and UserAgent are checked only for null, so
		 * an empty string is still sent; the other headers are skipped when null or empty.
		 */
		private void SetConnectHeader(final HttpURLConnection connection)
		{
			connection.setConnectTimeout(TimeOut);// 连接超时
			connection.setReadTimeout(TimeOut);// 读取超时
			if (AcceptEncoding!=null)
			{
				connection.setRequestProperty("Accept-Encoding", AcceptEncoding);
			}
			if (Accept!=null)
			{
				connection.setRequestProperty("Accept", Accept);
			}
            if (UserAgent!=null)
            {
                connection.setRequestProperty("User-Agent", UserAgent);
            }
			if (!TextUtils.isEmpty(ContentType)) {
				connection.setRequestProperty("Content-Type", ContentType);
			}
			if (!TextUtils.isEmpty(Connection)) {
				connection.setRequestProperty("Connection", Connection);
			}
			if (!TextUtils.isEmpty(CacheControl)) {
				connection.setRequestProperty("Cache-Control", CacheControl);
			}

			if (!TextUtils.isEmpty(Cookie)) {
				connection.setRequestProperty("Cookie", Cookie);
			}

			if (!TextUtils.isEmpty(AcceptLanguage)) {
				connection.setRequestProperty("Accept-Language", AcceptLanguage);
			}

			if (!TextUtils.isEmpty(Reference)) {
				connection.setRequestProperty("Referer", Reference);
			}
		}
	}

	/**
	 * Joins entries as key=value separated by "&" in the map's iteration order. With a charset
	 * only the values are URL-encoded: for example {q: "a b"} with UTF-8 gives "q=a+b". An empty
	 * map gives "".
	 */
	private static String formatParam(final Map<String, String> params,String code) {

		StringBuilder sb = new StringBuilder();

		for (Map.Entry<String, String> p : params.entrySet()) {
			try {
				if (sb.length() > 0) {
					sb.append("&");
				}
				if (code==null) {
					sb.append(p.getKey()).append("=").append(p.getValue());
				} else {
					sb.append(p.getKey()).append("=").append(URLEncoder.encode(p.getValue(), code));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Filled in by the request methods: responseCode stays 0 until a response code is read, and
	 * exceptMsg holds the message of the caught exception.
	 */
	public static class HttpDataError
	{
		int responseCode;
		String exceptMsg;
	}
	private static byte[] getFromUrl(String uri,final Map<String, String> params,final HttpRequestHeader property,final HttpDataError error,boolean setcookie)
	{
		try {

			if (params!=null)
			{
				uri += ("?"+ formatParam(params,"UTF-8"));
			}

			URL url=new URL(uri);
			HttpURLConnection connection =  null;
			// openConnection already returns an HttpsURLConnection for https URLs, so this cast
			// only checks the class.
			if(uri.startsWith("https"))
			{
				connection = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				connection = (HttpURLConnection) url.openConnection();
			}

			if (property==null)
			{
				new HttpRequestHeader().SetConnectHeader(connection);
			}
			else
			{
				property.SetConnectHeader(connection);
			}
			connection.setRequestMethod("GET");
			connection.connect();

			error.responseCode=connection.getResponseCode();
			// Only exactly 200 counts as success; for example a 201 or 204 also returns null.
			if (connection.getResponseCode() != 200) {
				connection.disconnect();
				return null;
			}

			InputStream inputStream = connection.getInputStream();
			byte[] res = inputStream2ByteArray(inputStream);
			inputStream.close();
			// Runs after the body has been read, and only when the caller asked for it.
			if (setcookie)
			{
				SetCookie(connection,uri);
			}

			connection.disconnect();

			return  res;
		}
		catch (IOException ex)
		{
			error.exceptMsg = ex.getMessage();
			return null;
		}
	}
	/**
	 * Decodes as UTF-8; null input, as from a failed request, gives null.
	 */
	private static String bytes2String(byte[] bytes)
	{
		if (bytes != null)
		{
			try
			{
				return new String(bytes,"utf-8");
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	private static InputStream bytes2Stream(byte[] bytes) {
		return bytes == null ? null : new ByteArrayInputStream(bytes);
	}
	/**
	 * Null bytes give a null JSONObject rather than an exception; malformed text throws
	 * JSONException, which Do records.
	 */
	private static JSONObject bytes2Json(byte[] bytes)throws JSONException
	{
		String res = bytes2String(bytes);
		if (res != null) {
			return new JSONObject(res);
		}
		return null;
	}
	private static Bitmap bytes2Bitmap(byte[] bytes) {

		if (bytes!=null)
		{
			// decodeByteArray returns null when the bytes are not a decodable image.
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		}
		else
		{
			return null;
		}
	}
	/**
	 * Follows the same flow and failure rules as getFromUrl, but sends params as the request body;
	 * a malformed URL is reported in exceptMsg before any connection is opened.
	 */
	private static byte[] postFromUrl(String uri,final Map<String, String> params,final HttpRequestHeader property,final  HttpDataError error,boolean setcookie)
	{
		String dataStr = null;
		if (params!=null)
		{
			// Values are URL-encoded as UTF-8, as for GET, so the body is plain ASCII.
			dataStr = formatParam(params,"UTF-8");
		}
		URL url = null;
		try {
			url = new URL(uri);
		} catch (MalformedURLException e) {
			error.exceptMsg = e.getMessage();
			return null;
		}

		try {
			HttpURLConnection connection =  null;
			if(uri.startsWith("https"))
			{
				connection = (HttpsURLConnection) url.openConnection();
			}
			else
			{
				 connection = (HttpURLConnection) url.openConnection();
			}
			if (property==null)
			{
				new HttpRequestHeader().SetConnectHeader(connection);
			}
			else
			{
				property.SetConnectHeader(connection);
			}
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			if(dataStr!=null) {
				OutputStream out = connection.getOutputStream();
				out.write(dataStr.getBytes());
				out.close();
			}//有需要就发送POST否则不发送

			// Getting the output stream above has already opened the connection when params exist,
			// so this call only opens it for a request without a body.
			connection.connect();

			error.responseCode=connection.getResponseCode();
			if (connection.getResponseCode() != 200) {
				connection.disconnect();
				return null;
			}

			InputStream inputStream = connection.getInputStream();
			byte[] res = inputStream2ByteArray(inputStream);
			inputStream.close();
			if (setcookie)
			{
				SetCookie(connection,uri);
			}
			connection.disconnect();

			return res;
		} catch (IOException e) {
			error.exceptMsg = e.getMessage();
			return null;
		}
	}
	/**
	 * Called on the worker thread, not on the caller's thread; Do reads T from the implementing
	 * class to choose how the body is converted.
	 */
	public static interface HttpCompleted<T> {
		 void onHttpCompleted(int responseCode, T data, String url);
	}

	/**
	 * Same as the overload below with setcookie false.
	 */
	public static DownloadThread AsyncPostUrl(String uri,final Map<String, String> params, HttpCompleted<?> completed,HttpRequestHeader property)
	{
		return AsyncPostUrl( uri, params,  completed, property,false);
	}
	/**
	 * Returns the already-started thread; the outcome is delivered only through completed.
	 */
	public static DownloadThread AsyncPostUrl(String uri,final Map<String, String> params, HttpCompleted<?> completed,HttpRequestHeader property,boolean setcookie)
	{
		DownloadThread downloadThread = new DownloadThread(uri,params,completed,false,property,null);
		downloadThread.start(setcookie);
		return downloadThread;
	}
	/**
	 * Same as the overload below with setcookie false.
	 */
	public static <T> T PostUrl(String uri,final Map<String, String> params,final Type clazz,HttpRequestHeader property)
	{
		return PostUrl(uri,params,clazz,property,false);
	}
	/**
	 * Blocks the caller until the worker finishes and returns its result cast unchecked to T, so a
	 * Type that does not match T fails at the caller's assignment. On any failure it returns null,
	 * and the details stay in the thread's error field.
	 */
	public static <T> T PostUrl(String uri,final Map<String, String> params,final Type clazz,HttpRequestHeader property,boolean setcookie)
	{
        Object syn = new Object();
		DownloadThread thread = new DownloadThread(uri,params,clazz,false,property,syn);
        synchronized (syn)
        {
            // started while holding the lock so the notify cannot come before the wait
            thread.start(setcookie);
            try {
                // If interrupted, this returns whatever result holds at that moment, which may be
                // null, and the thread keeps its interrupt.
                syn.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
		// The worker writes result before it takes synObj and notifies, and this read follows
		// re-taking the same lock, so the write is visible here.
		return (T) thread.result;
	}
	public static DownloadThread AsyncGetUrl(String uri,final Map<String, String> params, HttpCompleted<?> completed,HttpRequestHeader property)
	{
		return AsyncGetUrl(uri,params, completed,property,false);
	}

	public static DownloadThread AsyncGetUrl(String uri,final Map<String, String> params, HttpCompleted<?> completed,HttpRequestHeader property,boolean setcookie)
	{
		DownloadThread downloadThread = new DownloadThread(uri,params,completed,true,property,null);
		downloadThread.start(setcookie);
		return downloadThread;
	}
	public static <T> T GetUrl(String uri,final Map<String, String> params,final Type clazz,HttpRequestHeader property)
	{
		return GetUrl(uri,params,clazz,property,false);
	}
	/**
	 * Works like PostUrl but sends a GET with params in the query string; an interrupt ends the
	 * wait early in the same way.
	 */
	public static <T> T GetUrl(String uri,final Map<String, String> params,final Type clazz,HttpRequestHeader property,boolean setcookie)
	{
        Object syn = new Object();
		DownloadThread thread = new DownloadThread(uri,params,clazz,true,property,syn);
        synchronized (syn)
        {
            // started while holding the lock so the notify cannot come before the wait
            thread.start(setcookie);
            try {
                syn.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
		return (T) thread.result;
	}
	/**
	 * One-shot worker: a non-null synObj means blocking mode, in which run notifies the waiting
	 * caller; otherwise run hands the result to completed.
	 */
	public static class DownloadThread extends Thread
	{
		private Map<String, String> params;
		private String url;
		private boolean isGet;
		/**
		 * Package-visible so the blocking methods can read it after the notify.
		 */
		Object result;
		HttpDataError error = new HttpDataError();
		private Type clazz = null;
		private HttpCompleted completed= null;
        private Object synObj = null;
		private HttpRequestHeader property = null;
		/**
		 * Set by start(boolean) before Thread.start, so the worker thread sees the value; a plain
		 * start() leaves it false.
		 */
		private boolean setcookie = false;
		public DownloadThread(String uri,final Map<String, String> params, HttpCompleted<?> completed,boolean isGet,HttpRequestHeader property, Object syn) {
			this.result = null;
			this.params = params;
			this.url = uri;
			this.completed = completed;
			this.isGet = isGet;
			this.property = property;
            this.synObj = syn;
		}
		public DownloadThread(String uri,final Map<String, String> params, Type clazz,boolean isGet,HttpRequestHeader property, Object syn) {
			this.result = null;
			this.params = params;
			this.url = uri;
			this.clazz = clazz;
			this.isGet = isGet;
			this.property = property;
            this.synObj = syn;
		}
        public void start(boolean setcookie) {
            this.setcookie = setcookie;
            super.start();
        }
        @Override
		public void run() {
			Do();
			if(synObj!=null)
			{
				synchronized (synObj)
				{
					synObj.notify();
				}
			}
			else if (completed!=null)
			{
				completed.onHttpCompleted(error.responseCode,result,url);
			}
		}
		/**
		 * In callback mode clazz comes from the callback's own class: for an anonymous new
		 * HttpCompleted<JSONObject>() it becomes JSONObject. A class that does not itself declare
		 * HttpCompleted with a type argument yields clazz null, and with no callback clazz is
		 * String. In blocking mode clazz stays as passed in.
		 */
		private void Do()
		{
			//獲得泛型類型
			ParameterizedType pt = null;
            if(synObj==null){
                if (completed!=null)
                {
                    Type[] t = completed.getClass().getGenericInterfaces();
                    for (Type type : t)
                    {
                        if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType().equals(HttpCompleted.class))
                        {
                            pt = (ParameterizedType) type;
                            break;
                        }

                    }
                    if(pt == null)
                    {
                        clazz = null;
                    }
                    else {
                        clazz = pt.getActualTypeArguments()[0];
                    }
                }
                else
                {
                    clazz = String.class;
                }


            }

			// Each branch compares clazz by equality, so a subclass or any other type reaches the
			// last branch.
			if (isGet) {

				if (InputStream.class.equals(clazz)) {

					result = bytes2Stream(getFromUrl(url, params, property,error,setcookie));

				}
				else if (String.class.equals(clazz)) {

					result = bytes2String(getFromUrl(url, params, property, error, setcookie));

				}
				else if (JSONObject.class.equals(clazz)) {
					// On a parse failure result stays null while responseCode still reads 200, so
					// callers must check exceptMsg as well.
					try {
						result = bytes2Json(getFromUrl(url, params, property,error,setcookie));
					} catch (JSONException e) {
						error.exceptMsg=e.getMessage();
					}
				}
				else if (Bitmap.class.equals(clazz)) {
					result = bytes2Bitmap(getFromUrl(url, params, property,error,setcookie));
				}
				else if (byte[].class.equals(clazz)) {
					result = getFromUrl(url, params, property,error,setcookie);
				}
				else  {
					// The request is still sent, but the body is dropped and result stays null;
					// only the response code reaches the callback.
					getFromUrl(url, params, property,error,setcookie);
				}

			}
			else {
				if (InputStream.class.equals(clazz)) {

					result = bytes2Stream(postFromUrl(url, params, property,error,setcookie));

				}
				else if (String.class.equals(clazz)) {

					result = bytes2String( postFromUrl(url, params, property,error,setcookie));

				}
				else if (JSONObject.class.equals(clazz)) {
					try {
						result = bytes2Json(postFromUrl(url, params, property,error,setcookie));
					} catch (JSONException e) {
						error.exceptMsg=e.getMessage();
					}
				}
				else if (Bitmap.class.equals(clazz)) {
					result = bytes2Bitmap(postFromUrl(url, params, property,error,setcookie));
				}
				else if (byte[].class.equals(clazz)) {
					result = postFromUrl(url, params, property,error,setcookie);
				}
				else  {
					postFromUrl(url, params, property,error,setcookie);
				}
			}
		}
	}
	/**
	 * One-shot worker that posts a multipart form with a single file part and gives its callback
	 * the reply parsed as JSON.
	 */
	private static class UploadThread extends  Thread
	{
		private  HttpCompleted<JSONObject> completed = null;
		private String RequestURL;
		private Map<String, String> params;
		private String file;
		private HttpDataError error = new HttpDataError();
		public UploadThread(String uri, final Map<String, String> params, String file,HttpCompleted<JSONObject> completed)
		{
			this.params = params;
			RequestURL = uri;
			this.completed = completed;
			this.file = file;
		}
		@Override
		public void run() {

			// Null means a non-200 status or a caught failure; a reply that is not valid JSON also
			// reaches the callback as null, with only its stack trace printed.
			String ss = doUpload();

			if (completed!=null) {
				JSONObject json = null;
				if (ss!=null) {
					try {
						json = new JSONObject(ss);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				completed.onHttpCompleted(error.responseCode,json, RequestURL);
			}
		}
		/**
		 * Builds the body as one part per param, "--B\r\nContent-Disposition: form-data;
		 * name=\"k\"\r\n\r\nvalue\r\n", then the file part named pic, the file bytes, and
		 * "\r\n--B--\r\n", where B is BOUNDARY. It returns the reply text for status 200 and null
		 * otherwise.
		 */
		private String doUpload()
		{
			String result = null;
			try
			{
				URL url = new URL(RequestURL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(TIMEOUT);
				conn.setConnectTimeout(TIMEOUT);
				conn.setDoInput(true); // 允许输入流
				conn.setDoOutput(true); // 允许输出流
				conn.setUseCaches(false); // 不允许使用缓存
				conn.setRequestMethod("POST"); // 请求方式
				// Uses fixed headers and the 30-second timeouts instead of an HttpRequestHeader.
				conn.setRequestProperty("Charset", "utf-8"); // 设置编码
				conn.setRequestProperty("connection", "keep-alive");
				conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);

				DataOutputStream dos = null;
				// Getting the output stream opens the connection, so every header must be set
				// before this line.
				dos = new DataOutputStream(conn.getOutputStream());
				StringBuffer sb = null;
				if (params!=null && params.size() > 0) {
					// 首先组拼文本类型的参数
					for (String key : params.keySet()) {
						sb = new StringBuffer();
						sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
						sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"").append(LINE_END).append(LINE_END);
						sb.append(params.get(key)).append(LINE_END);
						dos.write(sb.toString().getBytes());
					}

				}
				sb = new StringBuffer();
				sb.append(PREFIX);
				sb.append(BOUNDARY);
				sb.append(LINE_END);
				// name是服务器端对应的key
				sb.append("Content-Disposition:form-data; name=\"pic\"; filename=\"").append(file).append("\"").append(LINE_END);
				sb.append("Content-Type:image/pjpeg" + LINE_END);
				sb.append(LINE_END); // 参数头设置完以后需要两个换行，然后才是参数内容
				dos.write(sb.toString().getBytes());

				// A missing file throws FileNotFoundException, an IOException, whose message lands
				// in exceptMsg.
				InputStream is = new FileInputStream(file);
				byte[] bytes = new byte[1024];
				int len = 0;
				while ((len = is.read(bytes)) != -1) {
					dos.write(bytes, 0, len);
				}
				is.close();

				dos.write(LINE_END.getBytes());
				// The boundary with "--" on both sides closes the multipart body.
				byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				dos.write(end_data);
				dos.flush();
				/**
				 * 获取响应码 200=成功 当响应成功，获取响应的流
				 */
				error.responseCode = conn.getResponseCode();
				// The reply is read only for status 200; any other code leaves result null.
				if (conn.getResponseCode() == 200) {
					InputStream input = conn.getInputStream();
					ByteArrayOutputStream replyBytes = new ByteArrayOutputStream();
					int ss;
					// The reply bytes are decoded as UTF-8 once all have arrived.
					while ((ss = input.read()) != -1) {
						replyBytes.write(ss);
					}
					result = replyBytes.toString("utf-8");
					input.close();

				}
				dos.close();
				conn.disconnect();


			} catch (MalformedURLException e) {
				error.exceptMsg = e.getMessage();
			} catch (IOException e) {
				error.exceptMsg = e.getMessage();
			} catch (OutOfMemoryError e) {
				// The reply is held fully in memory, so running out of memory is reported like an
				// I/O failure instead of ending the thread.
				error.exceptMsg = e.getMessage();
			}
			return result;
		}
	}

	 /**
	  * Returns at once without giving back the thread; the outcome arrives only through completed,
	  * on the upload thread.
	  */
	 public  static void asyncUploadFile(String uri, final Map<String, String> params, String file,HttpCompleted<JSONObject> completed)
	 {
		 UploadThread upload = new UploadThread(uri,params,file,completed);
		 upload.start();
	 }

/**
 * Reads 1024 bytes at a time until the stream returns -1, and returns null for a null stream. The
 * input stream is left open for the caller to close; closing the ByteArrayOutputStream has no
 * effect, so toByteArray still works afterwards.
 */
public static byte[] inputStream2ByteArray(InputStream in) throws IOException
{
	if (in == null) {
		return null;
	}

	byte[] buffer = new byte[1024];
	int len = 0;
	ByteArrayOutputStream bos = new ByteArrayOutputStream();
	while ((len = in.read(buffer)) != -1) {
		bos.write(buffer, 0, len);
	}
	bos.close();
	return bos.toByteArray();
}
}
