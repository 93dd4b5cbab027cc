/*
 * Reads and writes named files in an app cache directory, either as UTF-8 text or as
 * Java-serialized objects. Each operation first makes sure the directory exists. Write errors are
 * printed and swallowed, while read errors are rethrown as `RouteException`.
 */
package com.lorvavo.mobile.gm.service;

import android.content.Context;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.error.RouteException;
import com.lorvavo.mobile.gm.util.EnvirUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StorageService {

	private Context context;
	private static final String DEFAULT_CHARSET = "UTF-8";

	public StorageService() {
		// With no argument, the application context of the `RouteApp` singleton is used.
		this(RouteApp.getInstance().getApplicationContext());
	}
	public StorageService(Context ctx) {
		context = ctx;
	}
	/**
	 * Creates the directory on demand so that later file opens have an existing parent.
	 */
	private String getCacheDir() {
		String cacheDir = EnvirUtils.getAppDirectory("cache");
		File dir = new File(cacheDir);
		if (!dir.exists())
			dir.mkdirs();
		return cacheDir;
	}
	public void deleteCache(String name) {
		// `deleteOnExit` only schedules removal for when the JVM terminates, so the file stays
		// readable until then.
		new File(getCacheDir() + "/" + name).deleteOnExit();
		return;
	}

	public void storeCache(String name, String data, boolean isAppend) {
		String cacheDir = getCacheDir();
		File cacheFile = new File(cacheDir + "/" + name);
		FileOutputStream output = null;
		try {
			if (isAppend)
				cacheFile.createNewFile();
			// With `isAppend` false, any existing content is truncated; with true, the data is
			// added after it.
			output = new FileOutputStream(cacheFile, isAppend);
			output.write(data.getBytes(DEFAULT_CHARSET));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void serializableCache(String name, Object data) {
		String cacheDir = getCacheDir();
		File cacheFile = new File(cacheDir + "/" + name);
		ObjectOutputStream output = null;
		try {
			cacheFile.createNewFile();
			output = new ObjectOutputStream(new FileOutputStream(cacheFile));
			// The object and everything it references must be `Serializable`, or the write fails
			// and the exception is only printed.
			output.writeObject(data);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public Object readSerializableCache(String name) {
		String cacheDir = getCacheDir();
		File cacheFile = new File(cacheDir + "/" + name);
		Object data = null;
		ObjectInputStream input = null;
		try {
			// A missing name creates an empty file, so reading it ends in an exception that
			// surfaces as `RouteException`.
			cacheFile.createNewFile();
			input = new ObjectInputStream(new FileInputStream(cacheFile));
			data = input.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including an unknown class, is rethrown, so a null return happens only
			// when null was stored.
			throw new RouteException(e);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return data;
	}
}
