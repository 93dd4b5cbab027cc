package com.lorvavo.mobile.gm.net;

import org.json.JSONObject;

/**
 * 文件下载进度监听 (WebClient.downloadFile, AsyncWebClient.downloadFile)
 */
public interface DownloadListener {
	/**
	 * @param totalBytes the Content-Length, -1 when the server sends none
	 * @param downloadedBytes the bytes written so far
	 */
	public void processChange(long totalBytes, long downloadedBytes);

	/**
	 * The file is complete. AsyncWebClient passes {"path": saved file, "size": bytes written}.
	 */
	public void processFinish(JSONObject result);

	/**
	 * Reports the error that ended the download.
	 */
	public void failure(Throwable e);
}
