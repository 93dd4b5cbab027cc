package com.lorvavo.mobile.gm.net;

import com.qiniu.android.http.ResponseInfo;

import org.json.JSONObject;

/**
 * 七牛文件上传监听 (RouteApp.upLoadFile / upLoadLog)
 */
public interface FileUploaderListener {
	/**
	 * Asked while uploading; true stops the upload.
	 */
	public boolean isCancelled();

	/**
	 * @param key the storage key
	 * @param percent 0 to 1
	 */
	public void progress(String key, double percent);

	/**
	 * The upload ended; info.isOK() tells whether it succeeded.
	 */
	public void onComplete(String key, ResponseInfo info, JSONObject response);

	/**
	 * No upload token could be had, so no upload was tried.
	 */
	public void onKeyError(Exception e);
}
