package com.lorvavo.mobile.gm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import com.lorvavo.mobile.gm.context.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 应用配置(SharedPreferences)读写
 *
 * All values live in the one file Constants.PREFS_NAME. It is opened in multi-process mode
 * because the location and daemon services read keys such as "user_login" that the screens
 * write. Writes use commit(), so a value is on disk when the put returns.
 *
 * A null context falls back to RouteApp.context: RouteApp.getInstance() is null outside the main
 * process, and callers such as AppContext.getLoginUser pass it straight in.
 */
public class AppPrefs {

	private static final String TAG = "AppPrefs";

	private AppPrefs() {
	}

	@SuppressWarnings("deprecation")
	private static SharedPreferences prefs(Context context) {
		if (context == null) {
			context = RouteApp.getContext();
		}
		// prefs() runs on every access instead of caching the SharedPreferences object, so
		// MODE_MULTI_PROCESS can reload the file when another process has changed it.
		return context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_MULTI_PROCESS);
	}

	/**
	 * A null value removes the key, so a later read gets the caller's default.
	 */
	public static void putSharedString(Context context, String key, String value) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value == null) {
			editor.remove(key);
		} else {
			editor.putString(key, value);
		}
		editor.commit();
	}

	/**
	 * Returns defValue when the key is missing or holds a value of another type.
	 */
	public static String getSharedString(Context context, String key, String defValue) {
		try {
			return prefs(context).getString(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static void putSharedInt(Context context, String key, int value) {
		prefs(context).edit().putInt(key, value).commit();
	}

	/**
	 * Returns defValue when the key is missing or holds a value of another type.
	 */
	public static int getSharedInt(Context context, String key, int defValue) {
		try {
			return prefs(context).getInt(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	public static void putSharedLong(Context context, String key, long value) {
		prefs(context).edit().putLong(key, value).commit();
	}

	/**
	 * Returns defValue when the key is missing or holds a value of another type.
	 */
	public static long getSharedLong(Context context, String key, long defValue) {
		try {
			return prefs(context).getLong(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	/**
	 * Same as getSharedLong(context, key, 0).
	 */
	public static long getSharedLong(Context context, String key) {
		return getSharedLong(context, key, 0L);
	}

	/**
	 * Returns defValue when the key is missing or holds a value of another type.
	 */
	public static boolean getSharedBoolean(Context context, String key, boolean defValue) {
		try {
			return prefs(context).getBoolean(key, defValue);
		} catch (ClassCastException e) {
			return defValue;
		}
	}

	/**
	 * Stores a Serializable object (for example the LoginUser under "loginUser") as the Base64 text
	 * of its Java serialization. The stored copy is a snapshot: later changes to the object are not
	 * seen until it is put again. A null object removes the key. An object that cannot be
	 * serialized is not stored (the key is removed, so no stale copy is read back) and the failure
	 * is logged.
	 */
	public static void putSharedObject(Context context, String key, Object object) {
		if (object == null) {
			prefs(context).edit().remove(key).commit();
			return;
		}
		// A top-level non-Serializable object is rejected up front. A nested field that cannot be
		// serialized still fails in writeObject and is handled by the catch below.
		if (!(object instanceof Serializable)) {
			Log.e(TAG, key + ": " + object.getClass().getName() + " is not Serializable");
			prefs(context).edit().remove(key).commit();
			return;
		}
		ObjectOutputStream oos = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(bos);
			oos.writeObject(object);
			oos.flush();
			// NO_WRAP keeps the text on one line. getSharedObject decodes with the same flag.
			String text = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
			prefs(context).edit().putString(key, text).commit();
		} catch (Exception e) {
			Log.e(TAG, "cannot store " + key, e);
			// The removal also drops any earlier copy, so a failed put never leaves an older
			// object to be read back.
			prefs(context).edit().remove(key).commit();
		} finally {
			// The text is already committed by this point, so a failing close() changes nothing
			// and is ignored.
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Reads back an object stored by putSharedObject; each call returns a new copy. Returns
	 * defValue when the key is missing or its text cannot be read back as an object (for example
	 * a plain string under the same key, or a class that has changed since it was stored).
	 */
	public static Object getSharedObject(Context context, String key, Object defValue) {
		String text;
		try {
			text = prefs(context).getString(key, null);
		} catch (ClassCastException e) {
			return defValue;
		}
		// An empty string counts as missing, like null.
		if (text == null || text.length() == 0) {
			return defValue;
		}
		ObjectInputStream ois = null;
		try {
			byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
			ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
			return ois.readObject();
		} catch (Exception e) {
			return defValue;
		} finally {
			if (ois != null) {
				try {
					ois.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
