/*
 * Runs playlist work on a background queue: a load reads a saved playlist file and rejects it if
 * it is older than a maximum age, an expand builds a full playlist from the last loaded one plus
 * string-array resources, and a save writes the last loaded playlist to a file. Each step records
 * its progress as a status name in private shared preferences, so other components can poll it
 * through the static getStatus helpers. Each step also reports its outcome as a local broadcast.
 * The last loaded or expanded playlist is kept in a static field that expand and save read. Cancel
 * requests bypass the queue and mark the in-flight file loader or builder cancelled.
 */
package com.synevo.com;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1605078165_dc47cdc9e4_PlaylistManager extends IntentService {

    // actions
    public static final String ACTION_PREFIX = "com.synevo.com.Audioplayer_1605078165_dc47cdc9e4.PlaylistManager.";
    public static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // broadcast
    public static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

    // extras
    public static final String EXTRA_STATUS = "com.synevo.com.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.synevo.com.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.synevo.com.PlaylistManager.extra.PLAYLIST_ID";
    // load extras
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.synevo.com.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // expand extras
    public static final String EXTRA_FILES_RES_ID = "com.synevo.com.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.synevo.com.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.synevo.com.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.synevo.com.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.synevo.com.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; each load or save replaces fileLoader, and each expand replaces expander.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set, used to fill EXTRA_STATUS in broadcasts; the
     * persisted copy is what getStatus reads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so once true, later loads
     * and expands in this service instance end as cancelled.
     */
    private volatile boolean cancelled;

    // broadcast
    private LocalBroadcastManager broadcastManager;

    /**
     * Static so it outlives a single service instance; it is replaced only when a loaded or
     * expanded broadcast is sent, and ACTION_EXPAND and ACTION_SAVE read it as their input.
     */
    private static Playlist loadedPlaylist; // the last loaded/expanded playlist

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist=playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    public Audioplayer_1605078165_dc47cdc9e4_PlaylistManager() {
        super("Audioplayer_1605078165_dc47cdc9e4_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file loader is left alone while saving so a write in progress is not marked cancelled;
        // a pending or running load or build is cancelled so it stops with the service.
        if (status != PlaylistStatus.SAVING && fileLoader != null &&
                (fileLoader.state == Playlist.PlaylistFile.FileState.PENDING ||
                fileLoader.state == Playlist.PlaylistFile.FileState.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }

        if (expander != null
                && (expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING
                || expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // Cancel is handled here on the main thread rather than in onHandleIntent, because
            // queued intents only run after the current one finishes; marking the shared loader
            // and builder cancelled lets the running job stop early.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileLoader != null)
                    fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed to the superclass and so is also queued, but the
        // matching branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day; createLoadIntent passes 0 instead, which disables the age check.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so a load that finished just as a
                    // cancel arrived is still reported as cancelled and its playlist is not
                    // broadcast.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                                    (expander != null && expander.isCancelled())
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null)
                        broadcastPlaylistNotLoaded(filename);
                    else
                        broadcastPlaylistLoaded(playlist, filename);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a prior successful load; with no stored playlist the branch
                // reports ERROR_EXPANDING with neither filename nor id.
                final Playlist template = loadedPlaylist;

                if (template != null) {
                    final String playlistId = template.id;

                    // Each id defaults to 0, which is not a valid resource id, so getStringArray
                    // would throw Resources.NotFoundException; callers must supply all four
                    // arrays.
                    final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Saving is only considered when the filename is not the empty string; a null
                    // filename still reads the flag, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(filename))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        final Resources resources = getResources();

                        if (resources != null) {
                            // The builder takes id and name from the template, and the lines below
                            // copy its author, cover, description and category, so only the track
                            // list comes from resources.
                            expander = new Playlist.PlaylistBuilder(template.id, template.name);

                            if (expander != null) {
                                final String[] fileNames = resources.getStringArray(fileNamesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.author = template.author;
                                expander.coverImage = template.coverImage;
                                expander.description = template.description;
                                expander.category = template.category;

                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }
                    // A builder cancelled mid-build takes precedence over a built result, which is
                    // then dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is told before receivers are, and broadcastPlaylistExpanded
                        // also replaces the static playlist, so a following save writes the
                        // expanded version.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist was last loaded or expanded; a null playlist or blank
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = loadedPlaylist;

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the file loaded, was neither cancelled nor failed, and is
     * fresh; every other outcome returns null and leaves the reason in the status (STALE,
     * NOT_FOUND, ERROR_LOADING), which the caller's not-loaded broadcast carries. On cancel the
     * status stays LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null
                ) {
            long now;

            try {
                // The clock is read before loading so the file's age is measured from when the
                // request started.
                now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (fileLoader.isCancelled()
                        || fileLoader.state == Playlist.PlaylistFile.FileState.FAILED
                        ) {
                    // A cancel is left to the caller. A failure without an exception ends as a thrown one does.
                    if (fileLoader.state == Playlist.PlaylistFile.FileState.FAILED)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long timeDiff = now - fileLoader.timestamp;

                    // Age is now minus the file's timestamp: with maxAge 86,400,000, a file
                    // stamped 90,000,000 ms ago is stale, and a timestamp in the future gives a
                    // negative difference that also counts as stale. A maxAge of 0 or less skips
                    // the check.
                    if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(fileLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the fresh playlist here, before the caller
                        // broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file is reported as
                // NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes through a new PlaylistFile built from the playlist; SAVED and its broadcast follow
     * only if save returns without IOException, and every other path, including null input or a
     * blank filename, ends in ERROR_SAVING with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader makes the write reachable by a cancel request, while onDestroy
            // leaves it alone because status is SAVING.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader != null) {
                try {
                    fileLoader.save(this, filename);
                    saved = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (saved) {
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                }
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every transition goes through here so the field and the persisted copy stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.synevo.com.Audioplayer_1605078165_dc47cdc9e4.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call from another component right
                // after sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by any instance of the service; UNKNOWN when nothing has been
     * stored. A stored name that matches no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.synevo.com.Audioplayer_1605078165_dc47cdc9e4.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            final String name = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());

            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        // Expanding counts as loading here, so callers see either phase as busy.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds an explicit ACTION_LOAD intent addressed to this service, with maximum age 0 so a
     * stored file is accepted regardless of its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_LOAD, null,
                context, Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.class);
        intent.putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 == no maximum age
        intent.putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        // Publishes the playlist to the static field before sending, so receivers that call
        // getLoadedPlaylist see it; a null playlist sends nothing.
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setLoadedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
        // apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must allow for absent
     * extras; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
