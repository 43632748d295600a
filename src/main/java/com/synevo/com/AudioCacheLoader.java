/*
 * Handles one intent at a time on the IntentService worker thread. It reads the cache file named
 * in the intent and hands the map to AudioCacheService unless the service is being destroyed. It
 * then reports the outcome in a local broadcast whose action ends in the result word.
 * MERGE_AND_DELETE is not acted on here; it is only copied to the broadcast for its receiver.
 */
package com.synevo.com;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and publishes it with
 * AudioCacheService.putCacheMap. Broadcasts LOADED, FILE_NOT_FOUND, ERROR or CANCELLED, each with
 * FILENAME and MERGE_AND_DELETE as they came.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set on the main thread while onHandleIntent may still be reading; volatile so the worker
        // thread sees it.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = AudioCacheMap.load(this, filename);
            // Checked only after the read, so a destroyed loader drops the map it read instead of
            // publishing it.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent i = new Intent("com.synevo.com.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FILENAME", filename);
        i.putExtra("com.synevo.com.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.synevo.com.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
