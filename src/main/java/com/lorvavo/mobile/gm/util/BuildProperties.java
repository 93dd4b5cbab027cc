package com.lorvavo.mobile.gm.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 系统 build.prop 读取
 *
 * Loads /system/build.prop once per instance, for ROM checks such as LocateUIService.isMIUI
 * (keys "ro.miui.ui.version.code" ...). newInstance throws IOException when the file cannot be
 * read, and the caller treats that as "not this ROM".
 */
public class BuildProperties {

	private final Properties properties;

	private BuildProperties() throws IOException {
		properties = new Properties();
		// getRootDirectory() is /system. A missing or unreadable file throws FileNotFoundException
		// from here.
		InputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"));
		try {
			properties.load(in);
		} finally {
			// Closed in finally, so a failing load does not leave the stream open.
			in.close();
		}
	}

	public static BuildProperties newInstance() throws IOException {
		return new BuildProperties();
	}

	/**
	 * The value of name, or defaultValue when build.prop does not set it.
	 */
	public String getProperty(String name, String defaultValue) {
		return properties.getProperty(name, defaultValue);
	}
}
