// Stand-in for the ArcGIS Android SDK 10.x (not served here): a plain HTTP GET returning the body bytes.
package com.esri.core.internal.io.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public final class a {
	private a() {
	}

	/** GETs url with the given headers (may be null); an empty array for a non-2xx answer. */
	public static byte[] a(String url, Map<String, String> headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(20000);
		if (headers != null)
			for (Map.Entry<String, String> h : headers.entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
		try {
			int code = c.getResponseCode();
			if (code < 200 || code >= 300) return new byte[0];
			InputStream in = c.getInputStream();
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				return out.toByteArray();
			} finally {
				in.close();
			}
		} finally {
			c.disconnect();
		}
	}
}
