/*
 * Uploads files with RouteApp.upLoadFile against the shared server, whose token endpoint can be
 * set to refuse. Result records the outcome, and both of its callbacks set done, so Waits.until
 * ends after a finished upload or a key error.
 */
package com.lorvavo.mobile.gm;

import com.lorvavo.mobile.gm.net.FileUploaderListener;
import com.qiniu.android.http.ResponseInfo;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UploadTest extends SharedBackendTest {
	/**
	 * key stays null when the response is not OK; error is set only by onKeyError.
	 */
	static class Result implements FileUploaderListener {
		String key;
		Exception error;
		boolean done;

		/**
		 * Returning false means the upload is never cancelled.
		 */
		public boolean isCancelled() {
			return false;
		}

		public void progress(String key, double percent) {
		}

		public void onComplete(String key, ResponseInfo info, JSONObject response) {
			this.key = info.isOK() ? key : null;
			done = true;
		}

		public void onKeyError(Exception e) {
			error = e;
			done = true;
		}
	}

	@Test
	public void fileGoesUpWithATokenAndIsServedBackUnderQiniuUrl() throws Exception {
		// Each test sets the token behaviour itself, because the server is shared between tests.
		server.refuseTokens(false);
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		byte[] bytes = "jpeg bytes".getBytes("UTF-8");
		FileUtils.writeByteArrayToFile(photo, bytes);

		final Result result = new Result();
		RouteApp.upLoadFile(photo.getPath(), "photo", result);
		Waits.until(() -> result.done);

		assertNull(result.error);
		// The returned key is prefixed "trackManager/photo/" and ends in ".jpg".
		assertTrue(result.key.startsWith("trackManager/photo/") && result.key.endsWith(".jpg"));
		String url = RuntimeEnvironment.getApplication().getString(R.string.qiniu_url) + result.key;
		// Fetching qiniu_url plus the key must return the exact bytes that were uploaded.
		assertArrayEquals(bytes, IOUtils.toByteArray(new URL(url)));
	}

	@Test
	public void refusedTokenEndsInOnKeyError() throws Exception {
		server.refuseTokens(true);
		final Result result = new Result();
		// The path does not exist on disk, and with tokens refused the listener must receive the
		// error "获取token失败！".
		RouteApp.upLoadFile("/nowhere/p.jpg", "photo", result);
		Waits.until(() -> result.done);
		assertEquals("获取token失败！", result.error.getMessage());
	}
}
