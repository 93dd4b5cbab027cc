package com.lorvavo.mobile.gm.net;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.util.ABLogUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * 异步Web请求 (Volley)
 *
 * One client for the whole app (getInstance). Paths such as "/api/protal/user/login" are joined
 * to the service address RouteApp.url_prefix (R.string.service_url); a path that already starts
 * with "http://" or "https://" is used as it is. Parameters go out as a form POST
 * (application/x-www-form-urlencoded, UTF-8), in the order given. Responses are read as text
 * (UTF-8 unless the server names another charset) and every callback runs on the main thread, so
 * callers may touch views in it. Requests may be made from any thread. Nothing is cached and
 * nothing is retried, so a POST reaches the server at most once per call.
 */
public class AsyncWebClient {
	public static final String TAG = "AsyncWebClient";

	/**
	 * The service address for callers that build URLs themselves (image paths); kept equal to
	 * RouteApp.url_prefix.
	 */
	public static String url_prefix = RouteApp.url_prefix;

	private static final String CHARSET = "UTF-8";
	private static final int TIMEOUT_MS = 15000;
	/** 心跳请求: short timeout */
	private static final int LIVE_TIMEOUT_MS = 5000;
	private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 10000;
	private static final int DOWNLOAD_READ_TIMEOUT_MS = 30000;
	/** 下载进度最多每2秒推送一次 */
	private static final long PROGRESS_INTERVAL_MS = 2000;

	private static AsyncWebClient instance;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Counts requests handed to the queue and not yet finished; release stops the queue only at 0.
	 */
	private final AtomicInteger pending = new AtomicInteger();
	private RequestQueue queue;
	private boolean started;
	private ExecutorService downloadExecutor;

	private AsyncWebClient() {
		// There is no disk cache, and each request also turns caching off, so no response is
		// stored.
		queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
		// Volley reports delivered, failed and cancelled requests alike, which balances every
		// increment in add.
		queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<Object>() {
			@Override
			public void onRequestFinished(Request<Object> request) {
				pending.decrementAndGet();
			}
		});
	}

	public static synchronized AsyncWebClient getInstance() {
		// A null RouteApp value keeps the last known address instead of clearing it.
		if (RouteApp.url_prefix != null) {
			url_prefix = RouteApp.url_prefix;
		}
		if (instance == null) {
			instance = new AsyncWebClient();
		}
		// Every getInstance call restarts a queue that release stopped.
		instance.reStart();
		return instance;
	}

	/**
	 * Starts the request queue again if release() stopped it. Screens call it when they resume.
	 */
	public synchronized void reStart() {
		if (!started) {
			queue.start();
			started = true;
		}
	}

	/**
	 * Screens call it when they are destroyed. The client is shared, so requests still under way
	 * (possibly another screen's) are left to finish: the queue's threads are stopped only when
	 * no request is pending, and the next request, reStart() or getInstance() starts them again.
	 */
	public synchronized void release() {
		// A non-zero count means some screen's request is still under way, so the queue keeps
		// running.
		if (started && pending.get() == 0) {
			queue.stop();
			started = false;
		}
	}

	/**
	 * Form POST of params (may be null: then the request has no body) to the service path.
	 */
	public void post(String path, Map<String, String> params, final VolleyCallBack callBack) {
		postWithBaseURL(resolve(prefix(), path), params, callBack, TAG);
	}

	/**
	 * Form POST to a full address; tag marks the request (the caller's name).
	 */
	public void postWithBaseURL(String url, Map<String, String> params, final VolleyCallBack callBack,
			String tag) {
		// The order of the form fields is the map's iteration order.
		List<Param> list = new ArrayList<Param>();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				list.add(new Param(entry.getKey(), entry.getValue()));
			}
		}
		FormRequest request = new FormRequest(url, list, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (callBack != null) {
					callBack.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ABLogUtil.e("post error: " + error);
				if (callBack != null) {
					callBack.onError(error);
				}
			}
		});
		request.setTag(tag != null ? tag : TAG);
		// With 0 retries a timed-out POST is not sent again; the backoff factor then has no
		// effect.
		request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
		add(request);
	}

	/**
	 * Form POST of the parameter list to the service path.
	 */
	public void stringRequest(String path, List<Param> params, StringReqCallback callBack) {
		stringRequest(prefix(), path, params, callBack);
	}

	/**
	 * Form POST of the parameter list to base + path.
	 */
	public void stringRequest(String base, String path, List<Param> params, StringReqCallback callBack) {
		send(resolve(base, path), params, callBack, TIMEOUT_MS);
	}

	/**
	 * Like stringRequest, but to the service address over HTTPS (the retry when the plain request
	 * failed).
	 */
	public void stringRequestHttps(String path, List<Param> params, StringReqCallback callBack) {
		String base = prefix();
		// Only an http base is switched. An https base or another scheme is used unchanged, and a
		// null base leaves the path alone.
		if (base != null && base.startsWith("http://")) {
			base = "https://" + base.substring("http://".length());
		}
		send(resolve(base, path), params, callBack, TIMEOUT_MS);
	}

	/**
	 * 心跳: like stringRequest with a short timeout, so a dead connection is reported quickly.
	 */
	public void liveRequest(String path, List<Param> params, StringReqCallback callBack) {
		send(resolve(prefix(), path), params, callBack, LIVE_TIMEOUT_MS);
	}

	/**
	 * Downloads url into the file savePath on a background thread, replacing an existing file and
	 * creating missing parent folders. The listener hears, on the main thread, progress at most
	 * every 2 seconds, then a last processChange, then processFinish({"path", "size"}); or
	 * failure(e) when the download fails (the partial file is deleted).
	 */
	public void downloadFile(final String url, final String savePath, final DownloadListener listener) {
		// Downloads bypass the request queue, so pending does not count them and release does not
		// stop them.
		executor().execute(new Runnable() {
			@Override
			public void run() {
				download(url, savePath, listener);
			}
		});
	}

	private void send(String url, List<Param> params, final StringReqCallback callBack, int timeoutMs) {
		FormRequest request = new FormRequest(url, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (callBack != null) {
					callBack.onSuccess(response);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ABLogUtil.e("request error: " + error);
				if (callBack != null) {
					callBack.onError(error);
				}
			}
		});
		request.setTag(TAG);
		request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, 0, 1f));
		add(request);
	}

	private void add(Request<?> request) {
		ABLogUtil.i("request " + request.getUrl());
		// This lock is shared with release, so the queue cannot be stopped between the restart and
		// the count increase.
		synchronized (this) {
			reStart();
			pending.incrementAndGet();
			queue.add(request);
		}
	}

	private static String prefix() {
		return RouteApp.url_prefix != null ? RouteApp.url_prefix : url_prefix;
	}

	private static String resolve(String base, String path) {
		if (path == null) {
			return base;
		}
		if (path.startsWith("http://") || path.startsWith("https://") || base == null) {
			return path;
		}
		return base + path;
	}

	private synchronized ExecutorService executor() {
		if (downloadExecutor == null) {
			// The pool runs one daemon thread per concurrent download, and idle threads end on
			// their own.
			downloadExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
				private final AtomicInteger count = new AtomicInteger();

				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "AsyncWebClient-download-" + count.incrementAndGet());
					t.setDaemon(true);
					return t;
				}
			});
		}
		return downloadExecutor;
	}

	private void download(String fileUrl, String savePath, final DownloadListener listener) {
		File file = new File(savePath);
		HttpURLConnection con = null;
		InputStream is = null;
		OutputStream os = null;
		try {
			// An existing file is removed first; parent folders are created only when the file did
			// not exist.
			if (file.exists()) {
				file.delete();
			} else {
				File parent = file.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}
			}
			con = (HttpURLConnection) new URL(fileUrl).openConnection();
			con.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
			con.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
			con.setDoInput(true);
			con.connect();
			int status = con.getResponseCode();
			// Any non-2xx status fails the download, so an error page is never saved as the file.
			if (status < 200 || status >= 300) {
				throw new IOException("HTTP " + status + " " + fileUrl);
			}
			is = con.getInputStream();
			// This is -1 when the length is unknown or larger than an int, so progress reports may
			// carry -1 as the total.
			final long total = con.getContentLength();
			long written = 0;
			os = new FileOutputStream(file);
			byte[] buffer = new byte[1024 * 4];
			int cnt;
			long lastReport = System.currentTimeMillis();
			while ((cnt = is.read(buffer)) != -1) {
				os.write(buffer, 0, cnt);
				written += cnt;
				if (System.currentTimeMillis() - lastReport > PROGRESS_INTERVAL_MS) {
					postProgress(listener, total, written);
					lastReport = System.currentTimeMillis();
				}
			}
			os.flush();
			// The file is closed before completion is reported, so it is whole on disk when
			// processFinish runs. Setting os to null stops a second close in finally.
			os.close();
			os = null;
			// the last report always shows completion, also when the length was not sent
			postProgress(listener, total >= 0 ? total : written, written);
			final JSONObject result = new JSONObject();
			result.put("path", file.getPath());
			result.put("size", written);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.processFinish(result);
					}
				}
			});
		} catch (final Exception e) {
			ABLogUtil.e("download failed " + fileUrl + ": " + e);
			// The stream is closed before the delete, so the file is not left open.
			closeQuietly(os);
			os = null;
			file.delete();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (listener != null) {
						listener.failure(e);
					}
				}
			});
		} finally {
			closeQuietly(os);
			closeQuietly(is);
			if (con != null) {
				con.disconnect();
			}
		}
	}

	private void postProgress(final DownloadListener listener, final long total, final long current) {
		if (listener == null) {
			return;
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.processChange(total, current);
			}
		});
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A form POST whose answer is read as text.
	 */
	private static class FormRequest extends Request<String> {
		private final Object lock = new Object();
		private Response.Listener<String> listener;
		private final List<Param> params;

		FormRequest(String url, List<Param> params, Response.Listener<String> listener,
				Response.ErrorListener errorListener) {
			super(Method.POST, url, errorListener);
			this.params = params;
			this.listener = listener;
			setShouldCache(false);
		}

		@Override
		public String getBodyContentType() {
			return "application/x-www-form-urlencoded; charset=" + CHARSET;
		}

		/**
		 * key=value pairs joined with "&", both URL-encoded; a null value is sent empty and a
		 * pair with a null key is left out. No parameters: no body.
		 */
		@Override
		public byte[] getBody() {
			// A null body makes Volley send the POST without content.
			if (params == null || params.isEmpty()) {
				return null;
			}
			try {
				StringBuilder sb = new StringBuilder();
				for (Param param : params) {
					// Pairs with a null key are skipped, and the "&" is written only between pairs
					// that are kept.
					if (param == null || param.getKey() == null) {
						continue;
					}
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(param.getKey(), CHARSET));
					sb.append('=');
					sb.append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), CHARSET));
				}
				return sb.toString().getBytes(CHARSET);
			} catch (UnsupportedEncodingException e) {
				// Every Java platform must support UTF-8, so this is not expected to run.
				throw new RuntimeException(e);
			}
		}

		@Override
		protected Response<String> parseNetworkResponse(NetworkResponse response) {
			String text;
			// A response without data reads as an empty string.
			byte[] data = response.data != null ? response.data : new byte[0];
			try {
				// The charset named in Content-Type is used, else UTF-8. An unknown name falls
				// back to UTF-8, then to the platform default.
				text = new String(data, HttpHeaderParser.parseCharset(response.headers, CHARSET));
			} catch (UnsupportedEncodingException e) {
				try {
					text = new String(data, CHARSET);
				} catch (UnsupportedEncodingException e1) {
					text = new String(data);
				}
			}
			return Response.success(text, HttpHeaderParser.parseCacheHeaders(response));
		}

		@Override
		protected void deliverResponse(String response) {
			// cancel() may run on another thread; once it has cleared the listener, nothing is
			// delivered.
			Response.Listener<String> l;
			synchronized (lock) {
				l = listener;
			}
			if (l != null) {
				l.onResponse(response);
			}
		}

		@Override
		public void cancel() {
			super.cancel();
			synchronized (lock) {
				listener = null;
			}
		}
	}
}
