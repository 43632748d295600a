/*
 * Runs as a foreground IntentService. onStartCommand posts the notification and then passes each
 * intent to the worker thread. There onHandleIntent takes the live map from AudioCacheService and
 * writes it with AudioCacheMap.save. A missing map, a failed write and a cancel each end in a
 * broadcast whose action ends in the result word.
 */
package com.synevo.com;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService published under FILENAME to the app's private file
 * FILENAME, and broadcasts SAVED, ERROR or CANCELLED with the filename.
 */
public class AudioCacheSaver extends IntentService {
    // Shared by the saver and the updater, apart from the download notification
    static final int NOTIFICATION_ID = 2;

    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground on every start.
     * The channel audio_cache is made by AudioCacheService.
     */
    static void showForegroundNotification(Service service) {
        Notification n = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
        // Both services use the same id, so a repeated call replaces the one notification rather
        // than adding another.
        service.startForeground(NOTIFICATION_ID, n);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super, so the notification is up on every start, including starts queued
        // while an earlier intent is being handled.
        showForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.synevo.com.extra.FILENAME");
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR stays the result when no map is published under filename, or when save throws.
        String result = "ERROR";
        // Checked only before the write; once save has started, a destroy no longer changes the
        // result.
        if (cancelled) {
            result = "CANCELLED";
        }
        else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent i = new Intent("com.synevo.com.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
