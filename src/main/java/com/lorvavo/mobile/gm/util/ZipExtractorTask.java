package com.lorvavo.mobile.gm.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.lorvavo.mobile.gm.service.LogService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 离线地图包解压
 *
 * Unpacks a downloaded tile pack (a zip, e.g. under R.string.zip_dir) into a folder in the
 * background, showing the share of bytes written in a progress dialog when started from a
 * screen. Entries keep their folder structure below the output folder; an entry whose path
 * would leave that folder is skipped. With replaceAll false, files that already exist are
 * kept. The result is the number of bytes written, or -1 when the pack could not be read.
 */
public class ZipExtractorTask extends AsyncTask<Void, Integer, Long> {

	private static final int BUFFER_SIZE = 8192;

	private final File input;
	private final File output;
	private final Context context;
	private final boolean replaceAll;
	private ProgressDialog dialog;

	public ZipExtractorTask(String in, String out, Context context, boolean replaceAll) {
		this.input = new File(in);
		this.output = new File(out);
		this.context = context;
		this.replaceAll = replaceAll;
	}

	@Override
	protected void onPreExecute() {
		// A dialog needs a window of a live Activity; an application context or a finishing screen
		// gets no dialog, and the task runs silently.
		if (context instanceof Activity && !((Activity) context).isFinishing()) {
			dialog = new ProgressDialog(context);
			dialog.setTitle("提示");
			dialog.setMessage("正在解压离线地图...");
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(100);
			dialog.setCancelable(false);
			dialog.show();
		}
	}

	@Override
	protected Long doInBackground(Void... params) {
		return unzip();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (dialog != null && values.length > 0) {
			dialog.setProgress(values[0]);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if (context != null) {
			// Only -1 means failure; 0 is reported as success, even for an empty pack.
			Toast.makeText(context, result >= 0 ? "离线地图解压完成" : "离线地图解压失败", Toast.LENGTH_SHORT).show();
		}
	}

	private long unzip() {
		long written = 0;
		ZipFile zip = null;
		try {
			if (!output.exists()) {
				output.mkdirs();
			}
			// The separator is appended so that a sibling such as "maps2" cannot pass the prefix
			// test for "maps". Canonical paths resolve ".." in entry names.
			String root = output.getCanonicalPath() + File.separator;
			zip = new ZipFile(input);
			long total = uncompressedSize(zip);
			int lastPercent = -1;
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File target = new File(output, entry.getName());
				// E.g. an entry "../x" resolves outside the output folder and is skipped.
				if (!target.getCanonicalPath().startsWith(root)) {
					LogService.log("ZipExtractorTask: skipped " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				if (target.exists() && !replaceAll) {
					// Kept files still count toward written so the percentage stays a share of the
					// whole pack. An unknown size (-1) counts as 0.
					written += Math.max(entry.getSize(), 0);
					continue;
				}
				InputStream in = new BufferedInputStream(zip.getInputStream(entry));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					byte[] buffer = new byte[BUFFER_SIZE];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						written += n;
						if (total > 0) {
							// E.g. 50 MB written of 200 MB gives 25. Progress is published only
							// when the whole percent changes, so the dialog sees at most about a
							// hundred updates.
							int percent = (int) (written * 100 / total);
							if (percent != lastPercent) {
								lastPercent = percent;
								publishProgress(percent);
							}
						}
					}
				} finally {
					in.close();
					out.close();
				}
			}
			// Sent at the end so the bar finishes full, even when total was 0 or the last files
			// were kept.
			publishProgress(100);
			return written;
		} catch (IOException e) {
			LogService.log(e);
			return -1L;
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	/**
	 * A separate first pass over the entries, made before anything is written.
	 */
	private static long uncompressedSize(ZipFile zip) {
		long size = 0;
		Enumeration<? extends ZipEntry> entries = zip.entries();
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			// Entries of unknown size (-1) are left out. A total of 0 means no percentages during
			// the loop, only the final 100.
			if (entry.getSize() > 0) {
				size += entry.getSize();
			}
		}
		return size;
	}
}
