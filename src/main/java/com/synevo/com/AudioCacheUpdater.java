/*
 * Handles each SET_DOWNLOADED intent on the IntentService worker thread, after onStartCommand has
 * put the service in the foreground with the saver's notification. It prefers the map that
 * AudioCacheService holds for the filename, so the change shows in memory as well, and it reads
 * the file only when no map is held. The result word becomes the suffix of the broadcast action.
 * The path and autoplay extras are passed through untouched for the receiver.
 */
package com.synevo.com;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is no longer current. SET_DOWNLOADED marks KEY
 * pinned and DOWNLOADED in the map of AUDIO_CACHE_FILENAME (the one in memory, else the one read
 * from the file) and writes the file. Broadcasts SAVED, ERROR or CANCELLED with KEY, PATH,
 * AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.synevo.com.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action is dropped without a broadcast.
            return;
        }
        final String filename = intent.getStringExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.synevo.com.extra.KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A map read from the file has no listeners, so marking it tells no one; a missing
                // or corrupt file ends as ERROR.
                map = AudioCacheMap.load(this, filename);
            }
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The marks are already made when cancel is checked, so a cancelled update has changed
            // a held map but not the file.
            if (cancelled) {
                result = "CANCELLED";
            }
            else {
                map.save(this, filename);
                result = "SAVED";
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Intent i = new Intent("com.synevo.com.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.KEY", key);
        i.putExtra("com.synevo.com.extra.PATH",
                intent.getStringExtra("com.synevo.com.extra.PATH"));
        i.putExtra("com.synevo.com.extra.AUTOPLAY",
                intent.getBooleanExtra("com.synevo.com.extra.AUTOPLAY", false));
        i.putExtra("com.synevo.com.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.synevo.com.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
