/*
 * Finds storage root paths by calling StorageManager's getVolumeList and StorageVolume's getPath
 * and isRemovable through reflection. getExtraPath joins a root to a sub-path, and it chooses the
 * root by asking getStoragePath twice: first for the first removable volume, then for the first
 * volume of any kind.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PathUtil {

    public static  String  getExtraPath(final Context context, String subPath) {
        String path;
        String soragePath = getStoragePath(context,true);
        // Falls back only when the removable lookup gives null or an empty string. For example,
        // with no removable volume listed, the first volume in the list is used.
        path = TextUtils.isEmpty(soragePath)?getStoragePath(context,null):soragePath;
        return path + File.separator + subPath ;
    }

    /**
     * A TRUE or FALSE argument returns the first volume whose removability equals it, and null
     * returns the first volume in the list. The result is null when nothing matches, when the list
     * is empty, or when a reflective lookup or call throws one of the four caught exceptions.
     */
    public static String getStoragePath(Context mContext, Boolean is_removale) {
        //使用getSystemService(String)检索一个StorageManager用于访问系统存储功能。
        StorageManager mStorageManager =
                (StorageManager) mContext.getSystemService(Context.STORAGE_SERVICE);
        Class<?> storageVolumeClazz = null;
        try {
            storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = mStorageManager.getClass().getMethod("getVolumeList");//获取存储卷
            Method getPath = storageVolumeClazz.getMethod("getPath");//获取存储路径
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");//判断硬件是否可以移除
            Object result = getVolumeList.invoke(mStorageManager);
            for (int i = 0; i < Array.getLength(result); i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                // Unboxing is_removale is safe here because this comparison runs only when it is
                // non-null.
                if (null != is_removale && is_removale == removable) {
                    return path;
                } else if(null == is_removale) {
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
}
