/*
 * Holds one mutable static: a disk cache size of 5 * 1024 * 1024 = 5242880.
 */
package com.lorvavo.mobile.gm.context;

public class SysConfig {
    /**
     * 磁盘缓存大小 5M
     */
    public static int DISK_CACHE_SIZE = 5 * 1024 * 1024;

}
