/*
 * Sends HTTP requests with HttpURLConnection: form-style GET or POST calls that return the
 * response text, image downloads decoded to a Bitmap, multipart file uploads, and file downloads
 * to a path. Each instance holds one address, set by a constructor or by setUrl. All but the
 * two-argument constructor put RouteApp's base URL in front of it. action and uploadFile send to
 * that address, while downloadImage and downloadFile take their own full URL. Uploads and
 * downloads report progress, results and failures through listener callbacks, and each method
 * opens its own connection.
 */
package com.lorvavo.mobile.gm.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.error.RouteException;
import com.lorvavo.mobile.gm.service.LogService;
import com.lorvavo.mobile.gm.util.ABLogUtil;
import com.lorvavo.mobile.gm.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Collection;

import org.json.JSONObject;

/**
 * Web请求
 *
 */
public class WebClient {
	/**
	 * Base address that the one-argument constructor and setUrl put in front of the path they are
	 * given.
	 */
	public static final String url_prefix = RouteApp.url_prefix;
	public static final String SUBMIT_METHOD_GET = "GET";
	public static final String SUBMIT_METHOD_POST = "POST";
	/**
	 * Each WebClient instance holds its own target address, set by its constructor or setUrl.
	 */
	private String url;
	/**
	 * Boundary announced in uploadFile's Content-Type header. The delimiter lines uploadFile
	 * writes by hand must stay in step with it, so change them together.
	 */
	private static final String BOUNDARY = "---------------------------7da2137580612";
	/***
	 * 标记头里的单位
	 */
	private static final String HEADER_LOGINUNIT = "com.lorvavo_gm-loginunit";

	/***
	 * 标记头里的用户
	 */
	private static final String HEADER_LOINGUSER = "com_lorvavo_gm-loginuser";

	public WebClient() {

	}

	/**
	 * The relative path is joined to url_prefix with no separator added, so tempUrl must carry any
	 * slash it needs.
	 */
	public WebClient(String tempUrl) {
		this.url = url_prefix + tempUrl;
	}

	public WebClient(String prUrl, String tempUrl) {
		this.url = prUrl + tempUrl;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The argument is a relative path: url_prefix is put in front of it, so getUrl returns the
	 * full address rather than the value passed in.
	 */
	public void setUrl(String url) {
		this.url = url_prefix + url;
	}

	/**
	 * 表单提交
	 * 
	 * @param paramList
	 * @param submitMethod
	 */
	public String action(Collection<Param> paramList, String submitMethod) {
		// Returns the whole response body with line breaks dropped, because readLine strips them
		// and the lines are concatenated. After an IOException it returns whatever was read so
		// far, often an empty string.
		String vaule = "";
		HttpURLConnection con = null;
		try {
			String target = url;
			// For GET, the parameters join the query string with '&' if the URL already holds '?',
			// otherwise with '?'. For example, .../list?x=1 with a=1 gives .../list?x=1&a=1.
			if (submitMethod.equals(SUBMIT_METHOD_GET) && paramList != null && paramList.size() > 0) {
				target = url + (url.indexOf('?') >= 0 ? "&" : "?") + this.buildParams(paramList);
			}
			URL requestUrl = new URL(target);
			con = (HttpURLConnection) requestUrl.openConnection();
			con = (HttpURLConnection) requestUrl.openConnection();

			// Any method string other than "GET" is sent as POST.
			if (submitMethod.equals(SUBMIT_METHOD_GET)) {
				con.setRequestMethod(SUBMIT_METHOD_GET);
			} else {
				con.setRequestMethod(SUBMIT_METHOD_POST);
			}

			con.setDoInput(true);

			// A body is written only for POST with parameters; GET parameters go in the query
			// string, and a POST with none goes out with no body.
			if (!submitMethod.equals(SUBMIT_METHOD_GET) && paramList != null && paramList.size() > 0) {
				con.setDoOutput(true);// 准备写出数据

				OutputStream out = con.getOutputStream();// 得到输出流

				// The POST body is the same key=value&... text used for a GET query, and no
				// Content-Type header is set here.
				String s = this.buildParams(paramList);

				out.write(s.getBytes());// 写出参数

				out.flush();

				out.close();
			} else {
				con.connect();

			}

			// 下面读取数据
			InputStream in = con.getInputStream();
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(in));
			String line = "";
			while ((line = rd.readLine()) != null)
				vaule = vaule + line;
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// disconnect runs even after a failure, so the connection is released either way.
			try {
				if (con != null)
					con.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return vaule;
	}

	/**
	 * 下载图像
	 * 
	 * @param urlStr
	 */
	public Bitmap downloadImage(String urlStr) {
		// Returns null on any failure, logging it to both loggers. BitmapFactory also yields null
		// when the bytes are not a decodable image.
		HttpURLConnection con = null;
		try {
			URL requestUrl = new URL(urlStr);
			con = (HttpURLConnection) requestUrl.openConnection();
			con.setDoInput(true);
			con.connect();

			return BitmapFactory.decodeStream(con.getInputStream());
		} catch (Exception e) {
			LogService.log(e);
			Logger.error(e);
			return null;
		} finally {
			// The finally block runs only after decodeStream has finished reading, so the stream
			// is fully consumed before disconnect.
			if (con != null)
				con.disconnect();
		}
	}

	/**
	 * 上传文件
	 * 
	 * @param srcParamList
	 * @param patername
	 * @param srcfile
	 * @param listener
	 */
	public String uploadFile(Collection<Param> srcParamList,
		String patername, File srcfile, UploadListener listener) {
		// Streams srcfile as a single multipart part named patername. value holds the raw response
		// text and is returned even after a failure, possibly empty.
		String value = "";
		URL url;
		HttpURLConnection con = null;
		try {

			url = new URL(this.url);
			con = (HttpURLConnection) url.openConnection();
			con.setDoOutput(true);
			con.setUseCaches(false);
			// The connection gets a 10-second connect timeout. Chunked mode with 4 KB chunks lets
			// the body stream out without buffering the whole file.
			con.setConnectTimeout(10000);

			con.setRequestMethod("POST");

			con.setRequestProperty("Content-Type",
				"multipart/form-data; boundary=" + BOUNDARY);
			con.setChunkedStreamingMode(1024 * 4);

			con.connect();
			DataOutputStream dos = new DataOutputStream(
				con.getOutputStream());

			// Delimiter lines are written as literals rather than built from BOUNDARY. The closing
			// line adds a trailing "--" to end the body.
			dos.writeBytes("-----------------------------7da2137580612"
				+ "\r\n");
			// The file name is URL-encoded, so a space becomes '+'. This keeps non-ASCII names
			// intact through writeBytes, which keeps only the low byte of each char.
			dos.writeBytes("Content-Disposition: form-data; name=\""
				+ patername + "\"; filename=\"" + encode(srcfile.getName())
				+ "\"" + "\r\n");
			dos.writeBytes("Content-Type:application/octet-stream" + "\r\n");
			dos.writeBytes("\r\n");
			byte[] bytes = new byte[1024 * 4];
			int cnt = 0;
			FileInputStream fis = new FileInputStream(srcfile);
			LogService.log("file:" + srcfile);
			long max = srcfile.length();
			long step = 0;
			// processChange receives (file length, bytes sent so far) after every chunk of up to
			// 4096 bytes, so step reaches max when the loop ends.
			while ((cnt = fis.read(bytes)) > 0) {

				step += cnt;
				dos.write(bytes, 0, cnt);
				if (listener != null) {
					listener.processChange(max, step);
				}
			}
			fis.close();

			dos.writeBytes("\r\n");
			dos.writeBytes("-----------------------------7da2137580612"
				+ "--" + "\r\n");
			dos.writeBytes("\r\n");
			dos.flush();
			dos.close();

			BufferedReader in = new BufferedReader(new InputStreamReader(
				con.getInputStream()));
			String str;

			while ((str = in.readLine()) != null) {
				value += str;
			}
			in.close();
			// The body is parsed as JSON only when a listener is present. processFinish receives
			// it whether or not it has a success key, while a non-JSON body falls into the catch
			// and reaches failure instead.
			if (listener != null) {
				JSONObject jsonobject ;

				jsonobject = new JSONObject(value);
				ABLogUtil.i("json" + value);
				if (jsonobject.has("success")) {
					listener.processFinish(jsonobject);
				} else {
					listener.processFinish(jsonobject);
				}

			}
		} catch (Exception e) {
			ABLogUtil.i(e.toString());
			ABLogUtil.i(e.getMessage());
			if (e.getCause() != null) {
				ABLogUtil.i(e.getCause().getMessage());
			}
			if (listener != null) {
				listener.failure(e);
			}
			Logger.error(e);
		} finally {
			if (con != null) {
				con.disconnect();
			}
		}
		return value;

	}


	private byte[] getBytes(File file) throws Exception {
		FileInputStream bufferedInput = new FileInputStream(file);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int readIn;
		while ((readIn = bufferedInput.read(buf)) != -1) {
			bos.write(buf, 0, readIn);
		}
		bufferedInput.close();
		return bos.toByteArray();
	}

	private String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	public void downloadFile(final String fileUrl, String path,
		DownloadListener listener) {
		// An existing file at path is deleted first. Otherwise any missing parent folders are
		// created.
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		} else {
			// 目标文件本身不能建成目录，只建上级目录
			File parent = file.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
		}
		try {
			URL tmpUrl = new URL(fileUrl);
			ABLogUtil.i("fileUrl" + tmpUrl);
			HttpURLConnection con = (HttpURLConnection) tmpUrl.openConnection();
			con.setDoInput(true);
			con.connect();
			InputStream is = con.getInputStream();
			// getContentLength returns -1 when the server sends no length, and that -1 is then
			// passed to the listener as the total.
			long totalBytes = con.getContentLength();
			long readBytes = 0;
			OutputStream os = new FileOutputStream(path);
			byte[] bytes = new byte[1024 * 4];
			int cnt = -1;
			long curTime = Calendar.getInstance().getTimeInMillis();
			while ((cnt = is.read(bytes)) != -1) {
				os.write(bytes, 0, cnt);
				readBytes += cnt;
				if (listener != null) {
					/***
					 * 一次推送显示不会卡，间隔时间太长，并且不推送到100时，会让人觉得没有完成。
					 */
					if (Calendar.getInstance().getTimeInMillis() - curTime > 2000) {
						listener.processChange(totalBytes, readBytes);
						curTime = Calendar.getInstance().getTimeInMillis();
					}
				}
			}
			if (listener != null) {
				// A final call with totalBytes for both values always shows completion, even when
				// no 2-second tick fired.
				listener.processChange(totalBytes, totalBytes);
			}
			os.close();
			is.close();

		} catch (Exception e) {
			if (listener != null) {
				listener.failure(e);
			}
			// The listener receives the original exception before it is replaced by a
			// RouteException, which carries only a fixed message.
			throw new RouteException("下载失败");
		}

	}

	/**
	 * 获取参数字符串
	 * 
	 * @param paramList
	 */
	private String buildParams(Collection<Param> paramList) {
		// Joins the pairs as key=value with '&' in the collection's iteration order, so
		// (a,1),(b,2) gives a=1&b=2. An empty collection gives an empty string, and keys and
		// values are appended as given.
		StringBuffer sbuff = new StringBuffer();

		for (Param param : paramList) {
			if (sbuff.length() > 0) {
				sbuff.append("&");
			}
			sbuff.append(param.getKey());
			sbuff.append("=");
			sbuff.append(param.getValue());
		}
		return sbuff.toString();
	}
}
