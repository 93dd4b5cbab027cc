/*
 * Reads, writes, copies and deletes image and media files in app directories on external storage.
 * Reads decode a raw resource or a file, with a fixed sample size or one derived from requested
 * dimensions; writes copy a file into a directory named after its extension, store a bitmap as
 * full-quality JPEG, or re-encode it at falling quality until it fits a size limit. New names come
 * from a timestamp, and the two temp-image helpers share one fixed name in the temp directory. The
 * two bitmap saveImage overloads communicate through the static fileName field.
 */
package com.lorvavo.mobile.gm.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;

import com.lorvavo.mobile.gm.RouteApp;
import com.lorvavo.mobile.gm.context.Constants;
import com.lorvavo.mobile.gm.error.RouteException;
import com.lorvavo.mobile.gm.util.EnvirUtils;
import com.lorvavo.mobile.gm.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class ImgStoreService {

    /**
     * Shared mutable static: saveImage(Bitmap, String) overwrites it and saveImage(Bitmap)
     * reads it, so concurrent calls affect each other.
     */
    private static String fileName = DateFormat
            .format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
            + ".jpg";

    public static boolean exists(String path) {
        return new File(path).exists();
    }

    public static String getImgPath() {
        return EnvirUtils.getAppDirectory(Constants.SD_IMGDIRECTORY);
    }

    public static String getRouteImgPath(String path) {
        return EnvirUtils.getAppDirectory(Constants.SD_IMGDIRECTORY) + "/"
                + path;
    }

    /**
     * The sample size divides both dimensions, e.g. zoom 2 decodes at half width and half height;
     * the decoder rounds other values down to a power of two.
     */
    public static Bitmap readImage(int res, int zoom) {
        InputStream is = RouteApp.resources.openRawResource(res);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;
        options.inSampleSize = zoom;

        return BitmapFactory.decodeStream(is, null, options);
    }

    public static Bitmap readRouteImage(String path, int zoom) {
        return readImage(getRouteImgPath(path), zoom);
    }

    /**
     * Decodes twice: the first pass with inJustDecodeBounds only fills outWidth and outHeight
     * without allocating pixels, and the second decodes with the sample size derived from them. A
     * null path or missing file gives null.
     */
    public static Bitmap readImage(String path, int reqWidth, int reqHeight) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (file.exists()) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(path, options);
        }
        return null;
    }

    public static Bitmap readImage(String path, int zoom) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // A zoom of 0 or less keeps the default sample size of 1, the full-size image.
            if (zoom > 0) {
                options.inSampleSize = zoom;
            }
            return BitmapFactory.decodeFile(path, options);
        }
        return null;

    }

    public static int calculateInSampleSize(BitmapFactory.Options options,
            int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) { // Calculate ratios of
                                                      // height and width to
                                                      // requested height and
                                                      // width
            final int heightRatio = Math.round((float) height
                    / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // The smaller ratio is kept so neither side falls below the request: a 4000x3000 image
            // asked for at 1000x1000 gives ratios 4 and 3, so 3, which the decoder then rounds
            // down to 2.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * The source is deleted only after a successful copy; an IO error is printed and leaves the
     * source in place.
     */
    public static void copyImg(File src, String fileName, boolean isDeleteSrc) {
        try {
            FileUtils.copyFile(src,
                    new File(getImgPath() + fileName));
            if (isDeleteSrc) {
                src.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String saveImage(File file) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            throw new RouteException("Not Found SdCard");
        }
        if (!file.exists()) {
            throw new RouteException("File Not Exists");
        }

        // The name is the current time plus the source extension, e.g. a .mp4 file is stored as a
        // timestamped .mp4 in the app directory resolved for mp4.
        String fn = DateFormat
                .format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
                + "."
                + FilenameUtils.getExtension(file.getPath());

        String imgDirectory = EnvirUtils.getAppDirectory(FilenameUtils
                .getExtension(file.getPath()));

        new File(imgDirectory).mkdirs();

        String filePath = imgDirectory + "/" + fn;
        try {
            FileUtils.copyFile(file,
                    new File(filePath));
            // The source is removed once copied, so this moves the file; on any failure the method
            // returns null and the source stays.
            file.delete();
        } catch (Exception e) {
            Logger.error(e);
            filePath = null;
        }
        return filePath;
    }

    public static String saveImage(Bitmap bitmap, String fileName) {
        // The name stays in the static field after this call, so a later saveImage(Bitmap) writes
        // to the same file.
        ImgStoreService.fileName = fileName;
        return saveImage(bitmap);
    }

    /**
     * Without a prior named call, fileName is the timestamp computed once when the class loaded,
     * so repeated calls overwrite one file. A null bitmap returns null; a write failure is logged
     * and also returns null.
     */
    public static String saveImage(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            throw new RouteException("Not Found SdCard");
        }
        String imgDirectory = EnvirUtils
                .getAppDirectory(Constants.SD_IMGDIRECTORY);
        new File(imgDirectory).mkdirs();
        // The directory and file name are joined with "/" between them.
        String filePath = imgDirectory + "/" + fileName;
        FileOutputStream fos = null;
        try { 
            fos = new FileOutputStream(filePath); 
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            return filePath;
        } catch (Exception e) {
            Logger.error(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static String compressAndSaveImage(Bitmap bitmap, int maxSize) {
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            throw new RouteException("Not Found SdCard");
        }
        // A random number from 0 to 999 follows the timestamp, so saves within the same second
        // usually get distinct names.
        String fileName = DateFormat
                .format("yyyyMMdd_hhmmss", Calendar.getInstance(Locale.CHINA))
                + String.valueOf((int) (Math.random() * 1000)) + ".jpg";
        String imgDirectory = EnvirUtils
                .getAppDirectory(Constants.SD_IMGDIRECTORY);
        new File(imgDirectory).mkdirs();
        String filePath = imgDirectory + "/" + fileName;
        FileOutputStream fos = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        int options = 100;
        try {

            bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            // lower the JPEG quality until the size (in KB) fits maxSize
            while (baos.size() / 1024 > maxSize && options > 5) {
                baos.reset();
                if (options <= 10) {
                    options -= 5;
                } else {
                    options -= 10;
                }
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }
            // Only the last encoding, the one that fit or reached quality 5, is written to the
            // file.
            fos = new FileOutputStream(filePath);
            baos.writeTo(fos);
            baos.flush();
            fos.flush();
            return filePath;
        } catch (Exception e) {
            // A null bitmap also ends here, through the exception from compress, and the method
            // returns null.
            LogService.log(e);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                baos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Removes any existing file at the fixed temp name and returns a Uri to that path, so whatever
     * is written there next starts from an empty slot; getTempImgPath gives the same path as a
     * string.
     */
    public static Uri createTempImg() {
        File dir = new File(
                EnvirUtils.getAppDirectory(Constants.SD_TEMPDIRECTORY));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, Constants.SD_TEMPIMGNAME);
        if (file.exists()) {
            file.delete();
        }
        return Uri.fromFile(file);
    }

    public static String getTempImgPath() {
        return EnvirUtils.getAppDirectory(Constants.SD_TEMPDIRECTORY) + "/"
                + Constants.SD_TEMPIMGNAME;
    }

    public static void delImg(String paths) {
        // One string may list several paths separated by commas; missing files are skipped, and a
        // null argument throws from split.
        String[] array = paths.split(",");
        for (String path : array) {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
        }
    }
}
