/*
 * Runs the playlist manager service end to end: each test sets the static loaded playlist, builds
 * job intents with load, save and expand, and hands them to run. run starts one service instance,
 * drains its worker and main loopers, and returns the local broadcasts the receiver collected.
 * Assertions then check broadcast actions and extras, the status getStatus reads back from shared
 * preferences, the loaded playlist, and files in app storage. The loaded playlist is shared static
 * state, so setUp and tearDown both clear it, and the receiver lives only for one test.
 */
package com.synevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs each job through the real IntentService: its onStartCommand on the main thread, its
 * onHandleIntent on its worker thread, its results as local broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<Audioplayer_1605078165_dc47cdc9e4_PlaylistManager> MANAGER =
            Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.class;
    /**
     * These are the five actions the receiver filters for, each being the manager's broadcast
     * prefix plus a name, e.g. prefix + "ERROR".
     */
    private static final String LOADED = broadcast("PLAYLIST_LOADED");
    private static final String NOT_LOADED = broadcast("PLAYLIST_NOT_LOADED");
    private static final String EXPANDED = broadcast("PLAYLIST_EXPANDED");
    private static final String SAVED = broadcast("PLAYLIST_SAVED");
    private static final String ERROR = broadcast("ERROR");
    /**
     * 60 * 60 * 1000 = 3,600,000 ms is computed in int, which fits, and is then widened to long.
     */
    private static final long HOUR = 60 * 60 * 1000;

    private Application app;
    /**
     * Filled by the receiver as the main looper delivers broadcasts, and cleared at the start of
     * every run.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    private static String broadcast(String name) {
        return Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_PREFIX_BROADCAST + name;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Clears the static playlist so one left by an earlier test cannot satisfy or break this
        // one.
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR))
            filter.addAction(action);
        // Intents with no categories still match this filter; the category also lets intents
        // carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is one instance per app, so a receiver left registered would
        // collect the next test's broadcasts as well.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
    }

    @Test
    public void saveWritesTheLoadedPlaylistAndLoadReadsItBack() {
        final Playlist playlist = twoTrackPlaylist();
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(playlist);

        // Saving writes the loaded playlist to p.json, sends one SAVED broadcast naming the file,
        // and stores status SAVED.
        final Intent saved = only(SAVED, run(save("p.json")));
        assertEquals("p.json", saved.getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());

        // Clearing first shows that the load below sets a new playlist, rather than leaving the
        // saved instance in place.
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
        final Intent loaded = only(LOADED, run(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.createLoadIntent(app, "p.json")));
        assertEquals("p.json", loaded.getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME));
        assertEquals("p1", loaded.getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_PLAYLIST_ID));
        final Playlist read = Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getLoadedPlaylist();
        assertSamePlaylist(playlist, read);
        // A load hands the very same instance to AudioService.
        assertSame(read, AudioService.getPlaylist());
        assertEquals(PlaylistStatus.FRESH, status());

        // Nothing to save
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
        // With no playlist loaded, save sends ERROR with ERROR_SAVING and creates no file.
        assertStatus(ERROR, PlaylistStatus.ERROR_SAVING, run(save("q.json")));
        assertFalse(app.getFileStreamPath("q.json").exists());
    }

    @Test
    public void loadReportsMissingEmptyAndCorruptFiles() throws Exception {
        // A missing file gives NOT_LOADED with NOT_FOUND, but an empty filename gives a different
        // action, ERROR with ERROR_LOADING.
        assertStatus(NOT_LOADED, PlaylistStatus.NOT_FOUND, run(load("missing.json", 0)));
        assertStatus(ERROR, PlaylistStatus.ERROR_LOADING, run(load("", 0)));

        // A truncated JSON file is reported as NOT_LOADED, yet with status ERROR_LOADING rather
        // than NOT_FOUND.
        writeFile("corrupt.json", "{\"timestamp\": 1, \"playlist\": {\"id\": ");
        assertStatus(NOT_LOADED, PlaylistStatus.ERROR_LOADING, run(load("corrupt.json", 0)));

        // None of the three failed loads leaves a playlist set.
        assertNull(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void loadRefusesAFileOlderThanTheAgeOrDatedInTheFuture() throws Exception {
        // Written directly through PlaylistFile, bypassing the service, so the stored timestamp is
        // close to now.
        new Playlist.PlaylistFile(twoTrackPlaylist()).save(app, "p.json");
        assertStatus(LOADED, PlaylistStatus.FRESH, run(load("p.json", HOUR)));
        // With the file dated about 7,200,000 ms back, a maximum age of 1 ms reports STALE, while
        // 3 hours (10,800,000 ms) reports FRESH.
        redate("p.json", System.currentTimeMillis() - 2 * HOUR);
        assertStatus(NOT_LOADED, PlaylistStatus.STALE, run(load("p.json", 1)));
        assertStatus(LOADED, PlaylistStatus.FRESH, run(load("p.json", 3 * HOUR)));

        // Dated an hour ahead, the file's age is negative, and the load still reports STALE even
        // with a 3-hour maximum.
        redate("p.json", System.currentTimeMillis() + HOUR);
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
        assertStatus(NOT_LOADED, PlaylistStatus.STALE, run(load("p.json", 3 * HOUR)));
        assertNull(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getLoadedPlaylist());
        // createLoadIntent sets no maximum age
        assertStatus(LOADED, PlaylistStatus.FRESH, run(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.createLoadIntent(app, "p.json")));
    }

    @Test
    public void expandPairsTheArraysByIndexAndSavesWhenAsked() {
        final Playlist template = twoTrackPlaylist();
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(template);

        // Asking to save after expanding gives two broadcasts in order: EXPANDED with the
        // template's id, then SAVED with the filename.
        final List<Intent> sent = run(expand("e.json"));
        assertEquals(Arrays.asList(EXPANDED, SAVED), actions(sent));
        assertEquals("p1", sent.get(0).getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("e.json", sent.get(1).getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, status());

        final Playlist expanded = Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getLoadedPlaylist();
        assertSame(expanded, AudioService.getPlaylist());
        // The playlist-level fields come over from the template unchanged, while the tracks are
        // rebuilt from the arrays.
        assertEquals(fields(template), fields(expanded));
        // The test pairs two framework arrays of one length, each used twice
        final String[] protocols = app.getResources().getStringArray(android.R.array.imProtocols);
        final String[] phones = app.getResources().getStringArray(android.R.array.phoneTypes);
        // Track i takes element i of each array; e.g. track 0 is protocols[0], phones[0],
        // protocols[0], phones[0] as file, title, description, type.
        assertEquals(protocols.length, expanded.tracks.size());
        for (int i = 0; i < protocols.length; i++) {
            final Playlist.Track track = expanded.tracks.get(i);
            assertEquals(Arrays.asList(protocols[i], phones[i], protocols[i], phones[i]),
                    Arrays.asList(track.file, track.title, track.description, track.type));
        }

        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
        // Reloading e.json gives an equal playlist, which shows the expanded tracks themselves
        // were saved.
        only(LOADED, run(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.createLoadIntent(app, "e.json")));
        assertSamePlaylist(expanded, Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getLoadedPlaylist());

        // No template
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(null);
        // With no template, expand sends ERROR with ERROR_EXPANDING and writes no file, even
        // though saving was asked for.
        assertStatus(ERROR, PlaylistStatus.ERROR_EXPANDING, run(expand("e2.json")));
        assertFalse(app.getFileStreamPath("e2.json").exists());
    }

    @Test
    public void cancelStopsTheLoadAndExpandThatFollow() throws Exception {
        final Playlist template = twoTrackPlaylist();
        new Playlist.PlaylistFile(template).save(app, "p.json");
        Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.setLoadedPlaylist(template);

        // All three jobs are started on one instance before run idles the worker, so the cancel is
        // queued ahead of the load and the expand. The cancel sends no broadcast of its own.
        final List<Intent> sent = run(new Intent(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_CANCEL, null, app, MANAGER),
                Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.createLoadIntent(app, "p.json"), expand("e.json"));
        assertEquals(Arrays.asList(ERROR, ERROR), actions(sent));
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), sent.get(0).getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_STATUS));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), sent.get(1).getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_STATUS));
        // The stored status is the one from the last cancelled job, the expand.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        // The template stays loaded, because the cancelled load did not replace it, and no e.json
        // was written.
        assertSame(template, Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getLoadedPlaylist());
        assertFalse(app.getFileStreamPath("e.json").exists());
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() {
        // Nothing is stored yet in a fresh test's preferences, so the status reads as UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status());
        // Writing the preference file and its "STATUS" key directly shows getStatus reading the
        // stored name back. commit() makes each write visible before the next read.
        final SharedPreferences preferences = app.getSharedPreferences(
                "com.synevo.com.Audioplayer_1605078165_dc47cdc9e4.PlaylistManager", Context.MODE_PRIVATE);
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            preferences.edit().putString("STATUS", stored.name()).commit();
            assertEquals(stored, status());
            // The status name is the assertion message; isLoading is true for LOADING and
            // EXPANDING, isExpanding only for EXPANDING, and isSavingOrExpanding for SAVING and
            // EXPANDING.
            assertEquals(stored.name(), stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING,
                    Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.isLoading(app));
            assertEquals(stored.name(), stored == PlaylistStatus.EXPANDING,
                    Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.isExpanding(app));
            assertEquals(stored.name(), stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING,
                    Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.isSavingOrExpanding(app));
        }

    }

    /**
     * Starts one manager with the intents, as Android does, waits until its worker thread has
     * handled them all, delivers the local broadcasts, and returns them.
     */
    private List<Intent> run(Intent... intents) {
        // Cleared first, so only broadcasts from this run are returned.
        broadcasts.clear();
        final ServiceController<Audioplayer_1605078165_dc47cdc9e4_PlaylistManager> controller =
                Robolectric.buildService(MANAGER).create();
        // Start ids count 1, 2, 3 for successive intents, with flags 0.
        int startId = 0;
        for (Intent intent : intents)
            controller.withIntent(intent).startCommand(0, ++startId);
        // IntentService keeps its worker looper in the private field mServiceLooper, which is read
        // by reflection here so the worker can be idled.
        final Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        // The worker is drained first, so every queued job runs and posts its broadcasts; only
        // then does idling the main looper deliver them. In the reverse order the list would come
        // back empty.
        shadowOf(worker).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service quits its worker looper once all jobs have run.
        controller.destroy();
        // The copy keeps the returned list intact when the next run clears broadcasts.
        return new ArrayList<>(broadcasts);
    }

    private PlaylistStatus status() {
        return Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.getStatus(app);
    }

    /**
     * The maximum age is in milliseconds; it is compared with the time since the file's stored
     * timestamp.
     */
    private Intent load(String filename, long maxAge) {
        return new Intent(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_LOAD, null, app, MANAGER)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
    }

    private Intent save(String filename) {
        return new Intent(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_SAVE, null, app, MANAGER)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME, filename);
    }

    private Intent expand(String filename) {
        // The four per-track arrays come from two framework arrays: files and descriptions from
        // imProtocols, titles and types from phoneTypes.
        return new Intent(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.ACTION_EXPAND, null, app, MANAGER)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.imProtocols)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.phoneTypes)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_FILENAME, filename)
                .putExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
    }

    /**
     * The second track's description is null, so save and load must round-trip a null field.
     */
    private static Playlist twoTrackPlaylist() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p1", "Morning");
        builder.author = "Ann";
        builder.coverImage = "cover.png";
        builder.description = "Two tracks";
        builder.category = "talk";
        // These are four parallel arrays where index i describes track i: "a.mp3", "A", "First",
        // "music" make the first track.
        return builder.addTracks(new String[] {"a.mp3", "b.ogg"}, new String[] {"A", "B"},
                new String[] {"First", null}, new String[] {"music", "speech"}).build();
    }

    /**
     * A loaded playlist is a new instance, so it is compared field by field, with tracks in order.
     */
    private static void assertSamePlaylist(Playlist expected, Playlist actual) {
        assertEquals(fields(expected), fields(actual));
        assertEquals(expected.tracks.size(), actual.tracks.size());
        for (int i = 0; i < expected.tracks.size(); i++) {
            final Playlist.Track e = expected.tracks.get(i);
            final Playlist.Track a = actual.tracks.get(i);
            assertEquals(Arrays.asList(e.file, e.title, e.description, e.type),
                    Arrays.asList(a.file, a.title, a.description, a.type));
        }
    }

    private static List<String> fields(Playlist playlist) {
        return Arrays.asList(playlist.id, playlist.name, playlist.author, playlist.coverImage,
                playlist.description, playlist.category);
    }

    private static List<String> actions(List<Intent> intents) {
        final List<String> actions = new ArrayList<>();
        for (Intent intent : intents)
            actions.add(intent.getAction());
        return actions;
    }

    /**
     * Fails unless exactly one broadcast was sent and it has this action, and returns that
     * broadcast.
     */
    private static Intent only(String action, List<Intent> sent) {
        assertEquals(Arrays.asList(action), actions(sent));
        return sent.get(0);
    }

    /** Exactly one broadcast of that action, with that status in it and stored. */
    private void assertStatus(String action, PlaylistStatus expected, List<Intent> sent) {
        final Intent intent = only(action, sent);
        if (!LOADED.equals(action)) // PLAYLIST_LOADED carries no status
            assertEquals(expected.name(), intent.getStringExtra(Audioplayer_1605078165_dc47cdc9e4_PlaylistManager.EXTRA_STATUS));
        // The status stored in preferences must match the one broadcast.
        assertEquals(expected, status());
    }

    private void writeFile(String filename, String text) throws Exception {
        try (OutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** Rewrites the save time stored in a playlist file. */
    private void redate(String filename, long timestamp) throws Exception {
        final String text;
        try (InputStream in = app.openFileInput(filename)) {
            text = new String(in.readAllBytes(), "UTF-8");
        }
        // Only the top-level timestamp is replaced; the playlist object is written back as it was
        // read.
        writeFile(filename, new JSONObject(text).put("timestamp", timestamp).toString());
    }
}
