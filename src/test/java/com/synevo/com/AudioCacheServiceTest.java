/*
 * Tests the audio cache service and its loader, saver, updater and map. Each test goes through
 * AndroidHost and checks the map, the files on disk and the recorded local broadcasts. setUp
 * registers the listeners and then sends START, so no broadcast from the service is missed and a
 * live instance exists for direct calls. The start helper builds an action intent from the shared
 * prefix, adds string extras given as name and value pairs, and runs the host until idle before
 * the test asserts. tearDown destroys every service, so each test begins with fresh instances.
 */
package com.synevo.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Action and broadcast names are this prefix, then "action." or "broadcast.", then a name.
     */
    static final String PREFIX = "com.synevo.com.AudioCache.";
    /**
     * Full extra key for the cache file name, for intents that are built by hand instead of
     * through start.
     */
    static final String FILENAME = "com.synevo.com.extra.FILENAME";

    private AndroidHost host;
    /**
     * The instance that START created; tests call its methods directly on the same object the host
     * delivers intents to.
     */
    private AudioCacheService service;

    @Before
    public void setUp() {
        host = new AndroidHost();
        host.listen(PREFIX + "broadcast.SAVED", PREFIX + "broadcast.LOADED",
                PREFIX + "broadcast.ERROR", PREFIX + "broadcast.STATUS_CHANGE",
                PREFIX + "broadcast.DELETED");
        // START must run before host.service looks up the instance, which is null until the first
        // delivery.
        start("START");
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        host.stopAll();
    }

    private Intent intent(String action) {
        // The explicit component lets AndroidHost route the intent by class name.
        return new Intent(PREFIX + "action." + action, null, host.app, AudioCacheService.class);
    }

    private void start(String action, String... extras) {
        Intent intent = intent(action);
        // Extras come in name and value pairs, with the extra prefix added to each name, so the
        // count must be even.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra("com.synevo.com.extra." + extras[i], extras[i + 1]);
        }
        host.app.startService(intent);
        host.run();
    }

    private int count(String action) {
        int n = 0;
        for (Intent intent : host.broadcasts) {
            // Counts every matching broadcast, where received stops at the first.
            n += (PREFIX + "broadcast." + action).equals(intent.getAction()) ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startMakesTheChannel() {
        // START must have made the audio_cache channel, named from the app's string resource.
        NotificationChannel channel = ((NotificationManager) host.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache");
        assertEquals(host.app.getString(R.string.audio_manager_notification_channel),
                channel.getName());
    }

    @Test
    public void saveWritesTheMapOnlyIfChanged() throws IOException {
        // One entry changes through status and one through pinning, so the saved file must carry
        // both kinds of change.
        service.setStatus("http://h/1.mp3", CacheItem.Status.ERROR);
        service.setPinned("http://h/2.mp3", true);
        start("SAVE_CACHE", "FILENAME", "a.cache");
        assertEquals("a.cache", host.received(PREFIX + "broadcast.SAVED").getStringExtra(FILENAME));
        // Reads the written file back without going through the service, which shows it reached
        // disk.
        AudioCacheMap saved = AudioCacheMap.load(host.app, "a.cache");
        assertEquals(CacheItem.Status.ERROR, saved.getItem("http://h/1.mp3").getStatus());
        assertTrue(saved.isCached("http://h/2.mp3"));

        // Built by hand because start only adds string extras, and ONLY_IF_CHANGED is a boolean.
        Intent again = intent("SAVE_CACHE").putExtra(FILENAME, "a.cache")
                .putExtra("com.synevo.com.extra.ONLY_IF_CHANGED", true);
        host.app.startService(again);
        host.run();
        // Nothing changed since the first save, so the second request sends no second SAVED.
        assertEquals(1, count("SAVED"));
    }

    @Test
    public void loadMakesTheFileCurrent() {
        service.setStatus("http://h/1.mp3", CacheItem.Status.DOWNLOADED);
        service.setPinned("http://h/1.mp3", true);
        start("SAVE_CACHE", "FILENAME", "b.cache");
        // After the save the live map drifts to READY, so only a real reload can bring back
        // DOWNLOADED.
        service.setStatus("http://h/1.mp3", CacheItem.Status.READY);
        AudioCacheService.putCacheMap("b.cache", null);

        start("LOAD_CACHE", "FILENAME", "b.cache");
        assertEquals("b.cache", host.received(PREFIX + "broadcast.LOADED").getStringExtra(FILENAME));
        assertEquals("b.cache", service.currentFile);
        CacheItem item = service.getCacheItem("http://h/1.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.getStatus());
        assertTrue(item.isPinned());

        // A file that was never written must end in ERROR.
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        assertNotNull(host.received(PREFIX + "broadcast.ERROR"));
    }

    @Test
    public void loadWaitsForTheRunningSave() {
        start("LOAD_CACHE", "FILENAME", "q.cache");
        service.setPinned("http://h/q.mp3", true);
        // Calling onStartCommand directly skips the host, so both commands reach the service
        // before either has run.
        service.onStartCommand(intent("SAVE_CACHE"), 0, 100);
        service.onStartCommand(intent("LOAD_CACHE").putExtra(FILENAME, "q.cache"), 0, 101);
        // Of the two commands, only one start came out: the save went to AudioCacheSaver, and the
        // load was held back.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), started.getComponent().getClassName());
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Replaying the saver start through the host lets the save finish, after which the held
        // load can run.
        host.app.startService(started);
        host.run();
        int saved = host.broadcasts.indexOf(host.received(PREFIX + "broadcast.SAVED"));
        int loaded = host.broadcasts.indexOf(host.received(PREFIX + "broadcast.LOADED"));
        // LOADED after SAVED shows the load waited, and the pin made before the save survives the
        // reload.
        assertTrue(saved >= 0 && loaded > saved);
        assertTrue(service.isCached("http://h/q.mp3"));
    }

    @Test
    public void setItemSetsTheStatus() {
        // The status travels as the enum constant's name.
        start("SET_ITEM", "FROM_URI", "http://h/s.mp3", "STATUS", "ERROR");
        assertEquals(CacheItem.Status.ERROR, service.getCacheItem("http://h/s.mp3").getStatus());
        Intent change = host.received(PREFIX + "broadcast.STATUS_CHANGE");
        // STATUS_CHANGE carries the URI in the FILE extra, next to the status name.
        assertEquals("http://h/s.mp3", change.getStringExtra("com.synevo.com.extra.FILE"));
        assertEquals("ERROR", change.getStringExtra("com.synevo.com.extra.STATUS"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOlderFileIn() throws IOException {
        // A map with room for 10 items and no delete listener, written straight to disk as an
        // older file.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setPinned("http://h/old.mp3", true);
        old.save(host.app, "old.cache");
        service.setStatus("http://h/new.mp3", CacheItem.Status.DOWNLOADED);

        // AudioCacheLoader is started on its own; with MERGE_AND_DELETE it folds old.cache into
        // the live map and removes the file.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(FILENAME, "old.cache")
                .putExtra("com.synevo.com.extra.MERGE_AND_DELETE", true));
        final File file = host.app.getFileStreamPath("old.cache");
        // The loader works where the host cannot see, so the test waits for the file to vanish.
        host.runUntil(() -> !file.exists());
        assertFalse(file.exists());
        assertEquals("old.cache", host.received(PREFIX + "broadcast.LOADED").getStringExtra(FILENAME));
        assertTrue(service.isCached("http://h/old.mp3"));
        // The merge keeps the entries the live map already had.
        assertEquals(CacheItem.Status.DOWNLOADED, service.getCacheItem("http://h/new.mp3").getStatus());
    }

    @Test
    public void updaterRecordsADownloadInAnotherFile() throws IOException {
        // setUp does not listen for DOWNLOADED, so this test adds its own receiver.
        host.listen(PREFIX + "broadcast.DOWNLOADED");
        new AudioCacheMap(10, null).save(host.app, "other.cache");
        // The updater must record the download in the named file, not in the service's current
        // map.
        host.app.startService(new Intent("com.synevo.com.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, host.app, AudioCacheUpdater.class)
                .putExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME", "other.cache")
                .putExtra("com.synevo.com.extra.KEY", "http://h/u.mp3")
                .putExtra("com.synevo.com.extra.PATH", "/x/u.mp3"));
        host.run();
        // Reloading from disk shows the entry was saved.
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.cache");
        assertTrue(other.isCached("http://h/u.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, other.getItem("http://h/u.mp3").getStatus());
        Intent downloaded = host.received(PREFIX + "broadcast.DOWNLOADED");
        assertEquals("http://h/u.mp3", downloaded.getStringExtra("com.synevo.com.extra.FROM_URI"));
        assertEquals("/x/u.mp3", downloaded.getStringExtra("com.synevo.com.extra.TO_PATH"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersAndBroadcasts() {
        // host.bind reuses the instance that START made, so the binder hands back the same object.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) host.bind(
                intent("START"))).getService();
        assertTrue(bound == service);
        bound.setSizeAndStatus("http://h/dir/b.mp3", 12, CacheItem.Status.QUEUED);
        host.run();
        // QUEUED counts as queued but not as cached.
        assertTrue(bound.isQueued("http://h/dir/b.mp3"));
        assertFalse(bound.isCached("http://h/dir/b.mp3"));
        assertEquals(12, bound.getCacheItem("http://h/dir/b.mp3").getSize());
        // The file path is the cache directory plus the URI's last segment; the host and
        // directories are dropped.
        assertEquals(new File(bound.getCacheDirectory(), "b.mp3").getPath(),
                bound.getFilePath("http://h/dir/b.mp3"));
        // Setting size and status in one call produces a single STATUS_CHANGE.
        assertEquals(1, count("STATUS_CHANGE"));
    }

    @Test
    public void aFullMapDeletesTheOldestUnpinnedFile() throws IOException {
        // A capacity of 2 that keeps the service's own delete listener, so eviction removes real
        // files and broadcasts.
        service.cacheMap = new AudioCacheMap(2, service.cacheMap.deleteListener);
        String[] uris = {"http://h/c1.mp3", "http://h/c2.mp3", "http://h/c3.mp3"};
        // Empty files are made on disk so that a deletion can be seen.
        new File(service.getCacheDirectory()).mkdirs();
        for (String uri : uris) {
            new FileOutputStream(service.getFilePath(uri)).close();
        }
        // Order matters: c1 is the oldest and unpinned and c2 is pinned, so adding c3 overflows
        // the map and evicts c1.
        service.setPinned(uris[0], false);
        service.setPinned(uris[1], true);
        service.setPinned(uris[2], false);
        // The deletion happens off the test thread, so the test waits for the DELETED broadcast.
        host.runUntil(() -> count("DELETED") > 0);
        Intent deleted = host.received(PREFIX + "broadcast.DELETED");
        assertEquals(uris[0], deleted.getStringExtra("com.synevo.com.extra.FROM_URI"));
        assertFalse(new File(service.getFilePath(uris[0])).exists());
        assertTrue(new File(service.getFilePath(uris[2])).exists());
        // Removes leftovers so the cache directory is empty for other tests.
        for (String uri : uris) {
            new File(service.getFilePath(uri)).delete();
        }
    }

    @Test
    public void mapRules() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // DOWNLOADING counts as queued; READY counts as neither queued nor cached.
        map.setStatus("u", CacheItem.Status.DOWNLOADING);
        assertTrue(map.isQueued("u"));
        map.setStatus("u", CacheItem.Status.READY);
        assertFalse(map.isQueued("u"));
        assertFalse(map.isCached("u"));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPinned("u", true);
        other.setPinned("v", true);
        // The merge takes both pinned entries: u, which this map already held with another status,
        // and the new v.
        map.mergeFrom(other);
        assertTrue(map.isCached("u") && map.isCached("v"));
    }

    @Test
    public void aCorruptCacheFileEndsInError() throws IOException {
        FileOutputStream out = host.app.openFileOutput("corrupt.cache", Context.MODE_PRIVATE);
        // Text that cannot be read as a saved map.
        out.write("{not a list".getBytes("UTF-8"));
        out.close();
        start("LOAD_CACHE", "FILENAME", "corrupt.cache");
        assertNotNull(host.received(PREFIX + "broadcast.ERROR"));
        // A parse failure must end in ERROR and never in LOADED.
        assertNull(host.received(PREFIX + "broadcast.LOADED"));
    }
}
