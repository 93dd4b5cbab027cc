package com.lorvavo.mobile.gm.net;

import com.android.volley.VolleyError;

/**
 * AsyncWebClient.post 的回调, 在主线程执行
 */
public interface VolleyCallBack {
	/**
	 * @param response the response body as text
	 */
	public void onSuccess(String response);

	/**
	 * No connection, a timeout, or an HTTP status outside 2xx.
	 */
	public void onError(VolleyError error);
}
