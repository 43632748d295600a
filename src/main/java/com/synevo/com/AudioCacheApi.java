/*
 * Declares the cache calls that a bound client can make, by uri key. Most have a method of the
 * same shape in AudioCacheMap (getCacheItem like getItem, getCacheDirectory like getDirectory);
 * download, enqueueDownload and deleteFile have none there.
 */
package com.synevo.com;

import android.app.PendingIntent;

/**
 * The cache calls that AudioCacheService offers to bound clients.
 */
public interface AudioCacheApi {
    boolean download(String uri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay,
            PendingIntent autoplayIntent);

    boolean deleteFile(String fromUri);

    String getCacheDirectory();

    CacheItem getCacheItem(String key);

    boolean isQueued(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setSize(String key, int size);

    void setStatus(String key, CacheItem.Status status);

    void setSizeAndStatus(String key, int size, CacheItem.Status status);

    String getFilePath(String key);

    String getTempPath(String key);
}
