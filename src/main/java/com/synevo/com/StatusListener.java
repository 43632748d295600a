/*
 * Callback that receives a cache item's URI and its new status each time the status changes.
 */
package com.synevo.com;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
