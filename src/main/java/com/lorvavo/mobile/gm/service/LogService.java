/*
 * Appends timestamped text lines, including rendered stack traces, to a log file on external
 * storage. log(Throwable) turns the exception into text with eToString and passes it to
 * log(String). log(String) prefixes the time, asks createFile for the file and appends one line.
 * It returns the file path, or null when external storage is not mounted.
 */
package com.lorvavo.mobile.gm.service;

import android.os.Environment;

import com.lorvavo.mobile.gm.context.Constants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogService {
    /**
     * One formatter shared by every caller of the static methods.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static String eToString(Throwable e) {
        if (e == null) {
            return null;
        }
        // The stack trace is printed into an in-memory buffer so it can be returned as a String.
        // Closing a ByteArrayOutputStream leaves its contents intact, so toString still works
        // after the finally block.
        ByteArrayOutputStream sw = new ByteArrayOutputStream();
        try {
            PrintStream ps = new PrintStream(sw);
            e.printStackTrace(ps);
        } finally {
            try {
                sw.close();
            } catch (IOException e1) {
                LogService.log(e1);
                e1.printStackTrace();
            }
        }

        return sw.toString();
    }

    public static String log(Throwable e) {
        return LogService.log(eToString(e));
    }

    public static String log(String msg) {
        String time = sdf.format(Calendar.getInstance().getTime());
        // Each line is the formatted time, three dashes, then the message. A null message is
        // written as the text null.
        msg = time + "---" + msg;
        // createFile returns null when external storage is not mounted; nothing is written then.
        File f = createFile();
        if (f == null) {
            return null;
        }
        FileOutputStream writer = null;
        try {
            // Opened in append mode, so earlier lines are kept. A write failure is only printed,
            // and the path is still returned.
            writer = new FileOutputStream(f, true);
            writer.write((msg + "\n").getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f.getPath();
    }

    /**
     * The path is the external storage directory followed directly by Constants.SD_LOG, with no
     * separator inserted between them. Missing parent directories and the file itself are created
     * on demand. Failures there are printed and the File is returned anyway.
     */
    public static File createFile() {
        File f = null;
        File file = null;
        String path = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory() + Constants.SD_LOG;

            file = new File(path);
        } else {
            return null;
        }

        f = new File(file.getPath());
        if (!f.getParentFile().exists()) {
            f.getParentFile().mkdirs();
        }
        if (!f.exists()) {
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return f;
    }
}
