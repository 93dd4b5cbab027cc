package com.lorvavo.mobile.gm.util;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.service.LogService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 文件上传(multipart/form-data)
 *
 * Sends one file plus form fields to the backend in a single multipart POST and reports back on
 * the calling thread: it blocks until the answer is read, so callers run it off the main thread
 * (UserActivity wraps it in asyncExecute).
 */
public class FileUploader {

	private static final int BUFFER_SIZE = 8192;
	private static final int TIMEOUT = 30 * 1000;

	public interface FileUploadListener {
		/**
		 * @param count bytes of the file sent so far
		 * @param percent the same as a percentage, 0 to 100
		 */
		void onProgress(long count, double percent);

		/**
		 * @param status the HTTP status code, or -1 when no answer came (the body is then the
		 *            error message)
		 */
		void onFinish(int status, String body, Map<String, List<String>> headers);
	}

	private FileUploader() {
	}

	/**
	 * POSTs to the service address (RouteApp.url_prefix) + path: every entry of fields as a text
	 * part, then the file as part partName with its own name as the file name.
	 */
	public static void upload(String path, String partName, File file, Map<String, String> fields,
			FileUploadListener listener) {
		// The boundary is random so that it is very unlikely to occur inside the file bytes.
		String boundary = "----route" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection conn = null;
		try {
			// A full URL is used as given; anything else is taken as relative to the service
			// address.
			String url = path.startsWith("http") ? path : RouteApp.url_prefix + path;
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "close");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

			byte[] head = partsHead(boundary, partName, file, fields);
			// The leading CRLF ends the file's data before the closing boundary.
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			long fileLength = file.length();
			// Fixed length lets the body stream without being buffered whole. The total of head,
			// file and tail must fit in an int.
			conn.setFixedLengthStreamingMode((int) (head.length + fileLength + tail.length));

			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			out.write(head);
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[BUFFER_SIZE];
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					sent += n;
					if (listener != null) {
						// An empty file reports 100 percent instead of dividing by zero.
						listener.onProgress(sent, fileLength == 0 ? 100 : sent * 100.0 / fileLength);
					}
				}
			} finally {
				in.close();
			}
			out.write(tail);
			out.flush();
			out.close();

			int status = conn.getResponseCode();
			// For an error status getInputStream throws, so the error stream is read instead.
			InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = read(body);
			if (listener != null) {
				listener.onFinish(status, text, conn.getHeaderFields());
			}
		} catch (IOException e) {
			LogService.log(e);
			if (listener != null) {
				// -1 tells listeners that no status arrived; the body is the exception text.
				listener.onFinish(-1, String.valueOf(e), null);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Text parts for the fields and the header of the file part. The file bytes follow, then the
	 * closing tail.
	 */
	private static byte[] partsHead(String boundary, String partName, File file, Map<String, String> fields)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		if (fields != null) {
			for (Map.Entry<String, String> field : fields.entrySet()) {
				sb.append("--").append(boundary).append("\r\n");
				sb.append("Content-Disposition: form-data; name=\"").append(field.getKey()).append("\"\r\n");
				sb.append("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
				sb.append(field.getValue() == null ? "" : field.getValue()).append("\r\n");
			}
		}
		sb.append("--").append(boundary).append("\r\n");
		sb.append("Content-Disposition: form-data; name=\"").append(partName)
				.append("\"; filename=\"").append(file.getName()).append("\"\r\n");
		sb.append("Content-Type: application/octet-stream\r\n\r\n");
		// Lengths are counted on these UTF-8 bytes, so non-ASCII names and values keep
		// Content-Length exact.
		return sb.toString().getBytes("UTF-8");
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			// The answer is decoded as UTF-8 whatever charset the server declares.
			return bos.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
