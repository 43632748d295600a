/*
 * Plain data holder with two helpers that the playlist manager drives from its worker thread while
 * its main thread may cancel, hence their volatile state fields. PlaylistFile goes from PENDING to
 * RUNNING on load or save, then to DONE or FAILED. PlaylistBuilder goes from PENDING to RUNNING on
 * the first addTracks, then to DONE on build. A CANCELLED set from outside survives every step
 * that first checks for RUNNING or CANCELLED, so the worker can test isCancelled after such a
 * step.
 */
package com.synevo.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks in order. PlaylistFile reads and writes it in one of the app's private
 * files, PlaylistBuilder makes a new one from a template's details and track arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String author;
    public String coverImage;
    public String description;
    public String category;
    public final List<Track> tracks = new ArrayList<Track>();

    public static class Track {
        /**
         * All four fields are final, so playlists can share Track objects, as the copying
         * constructor does.
         */
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    Playlist() {
    }

    /**
     * The playlist that file.load read.
     */
    public Playlist(PlaylistFile file, Context context) {
        // file must already hold a playlist, from a successful load or from its constructor, since
        // that private playlist is what is copied.
        Playlist loaded = file.playlist;
        id = loaded.id;
        name = loaded.name;
        author = loaded.author;
        coverImage = loaded.coverImage;
        description = loaded.description;
        category = loaded.category;
        // A new track list with the same Track objects, so adding a track to one playlist leaves
        // the other as it was.
        tracks.addAll(loaded.tracks);
    }

    /**
     * A playlist file: JSON with the time of the save and the playlist. The playlist manager runs
     * load and save on its worker thread, and its main thread may set state to CANCELLED.
     */
    public static class PlaylistFile {
        public enum FileState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * volatile, since the main thread writes CANCELLED while load or save runs on the worker.
         */
        public volatile FileState state = FileState.PENDING;
        // Time of the save, as stored in the file
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the private file filename. A missing file throws FileNotFoundException, a corrupt
         * one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, CANCELLED included, when the load begins.
            state = FileState.RUNNING;
            try {
                JSONObject json = new JSONObject(AudioCacheMap.readPrivateFile(context, filename));
                // A file without timestamp or playlist counts as corrupt: getLong and
                // getJSONObject throw JSONException.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json.getJSONObject("playlist"));
            }
            catch (JSONException | IOException e) {
                // Only RUNNING becomes FAILED, so a cancel during the read stays CANCELLED even
                // when the read then fails.
                if (state == FileState.RUNNING) {
                    state = FileState.FAILED;
                }
                // An IOException, FileNotFoundException among them, is rethrown as it is; JSON
                // errors are wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // A cancel during the read leaves the state CANCELLED, though timestamp and playlist
            // are already set.
            if (state == FileState.RUNNING) {
                state = FileState.DONE;
            }
        }

        /**
         * Writes the playlist to the private file filename, stamped with the time of the save.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            // Stamped before the JSON is built, so it is the time the save began.
            timestamp = System.currentTimeMillis();
            String text;
            try {
                text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlist", toJson(playlist))
                        .toString();
            }
            catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException(e);
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            }
            finally {
                out.close();
            }
            state = FileState.DONE;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            // Tracks keep their list order in the array, and fromJson adds them back in that
            // order.
            for (Track track : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("file", track.file)
                        .put("title", track.title)
                        .put("description", track.description)
                        .put("type", track.type));
            }
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("author", playlist.author)
                    .put("coverImage", playlist.coverImage)
                    .put("description", playlist.description)
                    .put("category", playlist.category)
                    .put("tracks", tracks);
        }

        /**
         * A value that was null when saved is left out of the file, and reads back as null.
         */
        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.author = json.optString("author", null);
            playlist.coverImage = json.optString("coverImage", null);
            playlist.description = json.optString("description", null);
            playlist.category = json.optString("category", null);
            // Unlike the detail fields, the tracks array is required; toJson always writes it,
            // even when it is empty.
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.tracks.add(new Track(track.optString("file", null),
                        track.optString("title", null), track.optString("description", null),
                        track.optString("type", null)));
            }
            return playlist;
        }
    }

    /**
     * Makes a playlist from the template's details set in its fields and the tracks added. The
     * playlist manager builds on its worker thread, and its main thread may cancel.
     */
    public static class PlaylistBuilder {
        public enum BuilderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * volatile for the same reason as PlaylistFile.state.
         */
        public volatile BuilderState state = BuilderState.PENDING;
        public String author;
        public String coverImage;
        public String description;
        public String category;
        /**
         * Built in place; build returns this same instance.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        /**
         * Adds one track for each index: files[i], titles[i], descriptions[i] and types[i].
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only the first call moves PENDING to RUNNING; a CANCELLED builder stays CANCELLED
            // but still takes the tracks.
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            // files sets the count, so each other array must be at least as long. Example: files
            // of length 3 with titles of length 2 adds two tracks, then throws
            // ArrayIndexOutOfBoundsException at i = 2.
            for (int i = 0; i < files.length; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            }
            return this;
        }

        public Playlist build() {
            // The detail fields are copied at build time, so values set on the builder after
            // addTracks still count.
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.description = description;
            playlist.category = category;
            // A cancelled builder still returns its playlist; the caller checks isCancelled.
            if (state != BuilderState.CANCELLED) {
                state = BuilderState.DONE;
            }
            // Every call returns the same playlist, so a later addTracks also changes playlists
            // already built.
            return playlist;
        }

        public void cancel() {
            state = BuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
