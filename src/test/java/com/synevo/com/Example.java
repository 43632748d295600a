/*
 * Starts the cache and playlist services through the host, prints each local broadcast it
 * collects, then lays out a RecyclerView with the column grid manager and binds the custom
 * checkbox preference. It prints the reported span count and whether the bound title is
 * single-line. The service part must finish, with host.run() before the broadcast loop and
 * host.stopAll() after it, before the activity is built.
 */
package com.synevo.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example start, run by `mvn -q test -Dtest=Example`: Robolectric is the Android host. The app
 * starts its services through startService, AndroidHost does Android's part, and each local
 * broadcast that comes back is printed. Then the two screen controls are laid out and bound.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp-w1280dp-h720dp-land-mdpi")
public class Example {
    @Test
    public void run() {
        AndroidHost host = new AndroidHost();
        String cache = "com.synevo.com.AudioCache.";
        // The cache prefix is spelled out here, while the playlist prefix comes from the manager's
        // own constant; both end in a dot, so each action below is prefix plus name.
        String playlists = Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_PREFIX_BROADCAST;
        // Seven actions are listened for, and only broadcasts that come back in host.broadcasts
        // are printed below.
        host.listen(cache + "broadcast.SAVED", cache + "broadcast.LOADED",
                cache + "broadcast.ERROR", cache + "broadcast.STATUS_CHANGE",
                playlists + "PLAYLIST_LOADED", playlists + "PLAYLIST_NOT_LOADED",
                playlists + "ERROR");

        // Each intent names AudioCacheService explicitly, so it goes to that service with its
        // action; they are started in this order: START, then SET_ITEM, then SAVE_CACHE.
        host.app.startService(new Intent(cache + "action.START", null, host.app,
                AudioCacheService.class));
        host.app.startService(new Intent(cache + "action.SET_ITEM", null, host.app,
                AudioCacheService.class)
                .putExtra("com.synevo.com.extra.FROM_URI", "https://example.org/a.mp3")
                .putExtra("com.synevo.com.extra.STATUS", "DOWNLOADED"));
        host.app.startService(new Intent(cache + "action.SAVE_CACHE", null, host.app,
                AudioCacheService.class)
                .putExtra("com.synevo.com.extra.FILENAME", "example.cache"));
        // The file does not exist, so the playlist manager answers with PLAYLIST_NOT_LOADED
        // carrying status NOT_FOUND.
        host.app.startService(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.createLoadIntent(
                host.app, "no-such-playlist.json"));
        host.run();
        for (Intent intent : host.broadcasts) {
            Bundle extras = intent.getExtras();
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : extras.keySet()) {
                // Only the text after the last dot of each extra key is printed, e.g.
                // "com.synevo.com.extra.STATUS" becomes "STATUS"; a key with no dot gives
                // lastIndexOf -1, so substring(0) keeps it whole.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(extras.get(key));
            }
            System.out.println(line);
        }
        host.stopAll();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        // The width is twice the screen width that DisplayUtils reports, while the height fills
        // the parent.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(
                2 * DisplayUtils.getScreenWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT));
        // Runs queued main-thread work, such as the layout pass, before the span count is read.
        ShadowLooper.idleMainLooper();
        System.out.println("ColumnGridLayoutManager span count: " + layoutManager.getSpanCount());

        // The support preference theme overlay lets the preference's layout and its theme
        // attributes resolve when inflated.
        ContextThemeWrapper themed = new ContextThemeWrapper(activity,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(themed);
        preference.setTitle("A title that wraps");
        View view = LayoutInflater.from(themed).inflate(preference.getLayoutResource(), null);
        // createInstanceForTests binds the inflated view directly, with no RecyclerView or
        // PreferenceScreen around it.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = (TextView) view.findViewById(android.R.id.title);
        System.out.println("CustomCheckboxPreference title single-line: " + title.isSingleLine());
    }
}
