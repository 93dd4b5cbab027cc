package com.lorvavo.mobile.gm.net;

import org.json.JSONObject;

/**
 * 文件上传进度监听 (WebClient.uploadFile)
 */
public interface UploadListener {
	/**
	 * @param totalBytes the file size
	 * @param uploadBytes the bytes sent so far
	 */
	public void processChange(long totalBytes, long uploadBytes);

	/**
	 * @param result the server's JSON answer
	 */
	public void processFinish(JSONObject result);

	/**
	 * Reports the error that ended the upload.
	 */
	public void failure(Throwable e);
}
