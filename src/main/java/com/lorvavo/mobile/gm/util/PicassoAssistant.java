/*
 * Installs one process-wide Picasso singleton with a memory cache of configured size the first
 * time it is needed. It then builds image requests for files and resource ids through that
 * singleton.
 */
package com.lorvavo.mobile.gm.util;

import android.content.Context;

import com.lorvavo.mobile.gm.context.SysConfig;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;

public class PicassoAssistant {
    /**
     * Set once, when the singleton is installed; being non-null is the only sign that setup is
     * done, and it is never rebuilt.
     */
    private static Picasso.Builder builder;

    /**
     * synchronized keeps two threads from both building and installing an instance. After setup,
     * Picasso.with returns the installed singleton.
     */
    public static synchronized Picasso getPicasso( Context context){
        if( builder ==  null ){
            builder = new Picasso.Builder( context );
            builder.memoryCache(new LruCache(SysConfig.DISK_CACHE_SIZE));
            Picasso.setSingletonInstance( builder.build() );
        }
        return Picasso.with( context );

    }
    public static RequestCreator loadImg( Context mContext, File source){
        // NO_CACHE skips reading the memory cache and NO_STORE skips writing to it, so these
        // requests never touch the LruCache.
        return getPicasso( mContext ).load( source ).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE) ;
    }
    public static RequestCreator cacheLoadImg( Context mContext, File source){
        // Uses the same memory policy as loadImg, so these requests neither read nor fill the
        // memory cache either.
        return getPicasso( mContext ).load( source ).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE) ;
    }
    public static RequestCreator cacheLoadImg( Context mContext, int sourceId){
        return getPicasso( mContext ).load( sourceId ).memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE) ;
    }
}
