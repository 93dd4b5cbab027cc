package com.lorvavo.mobile.gm.net;

/**
 * AsyncWebClient.stringRequest 的回调, 在主线程执行
 */
public interface StringReqCallback {
	/**
	 * @param result the response body as text
	 */
	public void onSuccess(String result);

	/**
	 * No connection, a timeout, or an HTTP status outside 2xx (a com.android.volley.VolleyError).
	 */
	public void onError(Throwable e);
}
