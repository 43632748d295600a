/*
 * Holds one uri's cache state in package-private fields that AudioCacheMap writes directly; code
 * outside the package reads them through the getters.
 */
package com.synevo.com;

/**
 * State of one cached uri: its status, whether it is pinned (kept on disk), its size and the
 * temporary path of a running download.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    Status status = Status.READY;
    boolean pinned;
    int size;
    /**
     * Starts as an empty path rather than null; AudioCacheMap.save writes it along with the other
     * fields.
     */
    String tempPath = "";

    /**
     * The item of a uri that the map does not hold.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public Status getStatus() {
        return status;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getSize() {
        return size;
    }

    public String getTempPath() {
        return tempPath;
    }
}
