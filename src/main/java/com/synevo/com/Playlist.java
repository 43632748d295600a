package com.synevo.com;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A playlist: what it is (id, name, author, cover image, description, category) and its tracks in
 * order. It does not change once made. PlaylistFile reads and writes it, PlaylistBuilder makes a
 * new one.
 */
public final class Playlist {

    public final String id;
    public final String name;
    public final String author;
    public final String coverImage;
    public final String description;
    public final String category;
    private final List<Track> tracks;

    /**
     * The playlist that {@code file.load} read. The context is not needed to make it.
     *
     * @throws IllegalStateException when the file holds no playlist (it was not loaded)
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist());
    }

    private Playlist(Playlist other) {
        this(other.id, other.name, other.author, other.coverImage, other.description,
                other.category, other.tracks);
    }

    private Playlist(String id, String name, String author, String coverImage,
            String description, String category, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.coverImage = coverImage;
        this.description = description;
        this.category = category;
        this.tracks = Collections.unmodifiableList(new ArrayList<Track>(tracks));
    }

    /** The tracks in order; the list cannot be changed. */
    public List<Track> getTracks() {
        return tracks;
    }

    public static final class Track {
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

    /**
     * Moves a state to {@code next} unless it is {@code cancelled}: the worker thread never undoes
     * a cancellation that another thread wrote meanwhile.
     */
    private static <T, S> boolean advance(AtomicReferenceFieldUpdater<T, S> state, T owner,
            S cancelled, S next) {
        for (S current = state.get(owner); current != cancelled; current = state.get(owner)) {
            if (state.compareAndSet(owner, current, next))
                return true;
        }
        return false;
    }

    /**
     * A playlist file among the app's private files. The playlist manager runs load and save on
     * its worker thread while its main thread may set state to CANCELLED at any time.
     */
    public static final class PlaylistFile {

        public enum FileState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistFile, FileState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, FileState.class, "state");
        private static final String UTF_8 = "UTF-8";

        public volatile FileState state = FileState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch, as stored in the file. */
        public volatile long timestamp;
        private volatile Playlist playlist;

        /** A file to load. */
        public PlaylistFile() {
        }

        /** A file to save the playlist to. */
        public PlaylistFile(Playlist playlist) {
            if (playlist == null)
                throw new NullPointerException("playlist");
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        private Playlist playlist() {
            final Playlist loaded = playlist;
            if (loaded == null)
                throw new IllegalStateException("no playlist was loaded");
            return loaded;
        }

        /**
         * Reads the private file {@code filename}. Once cancelled it stops and reads nothing more.
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is not a playlist file
         */
        public void load(Context context, String filename) throws IOException {
            if (!advance(STATE, this, FileState.CANCELLED, FileState.RUNNING))
                return;
            try {
                final String text = read(context, filename);
                if (isCancelled())
                    return;
                final JSONObject json = new JSONObject(text);
                final long savedAt = json.getLong("timestamp");
                final Playlist read = fromJson(json.getJSONObject("playlist"));
                timestamp = savedAt;
                playlist = read;
                advance(STATE, this, FileState.CANCELLED, FileState.DONE);
            } catch (JSONException e) {
                advance(STATE, this, FileState.CANCELLED, FileState.FAILED);
                throw new IOException(filename + " is not a playlist file", e);
            } catch (IOException e) {
                advance(STATE, this, FileState.CANCELLED, FileState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist to the private file {@code filename}, stamped with the time of the
         * save. A save is never cut short: it replaces the file whole, or throws and leaves the old
         * one as it was.
         */
        public void save(Context context, String filename) throws IOException {
            final Playlist toSave = playlist();
            advance(STATE, this, FileState.CANCELLED, FileState.RUNNING);
            try {
                final long now = System.currentTimeMillis();
                final String text;
                try {
                    text = new JSONObject()
                            .put("timestamp", now)
                            .put("playlist", toJson(toSave))
                            .toString();
                } catch (JSONException e) {
                    throw new IOException("cannot write " + filename, e);
                }
                write(context, filename, text);
                timestamp = now;
                advance(STATE, this, FileState.CANCELLED, FileState.DONE);
            } catch (IOException e) {
                advance(STATE, this, FileState.CANCELLED, FileState.FAILED);
                throw e;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            final JSONArray tracks = new JSONArray();
            for (Track track : playlist.tracks) {
                tracks.put(new JSONObject()
                        .put("file", orNull(track.file))
                        .put("title", orNull(track.title))
                        .put("description", orNull(track.description))
                        .put("type", orNull(track.type)));
            }
            return new JSONObject()
                    .put("id", orNull(playlist.id))
                    .put("name", orNull(playlist.name))
                    .put("author", orNull(playlist.author))
                    .put("coverImage", orNull(playlist.coverImage))
                    .put("description", orNull(playlist.description))
                    .put("category", orNull(playlist.category))
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            final JSONArray array = json.getJSONArray("tracks");
            final List<Track> tracks = new ArrayList<Track>(array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject track = array.getJSONObject(i);
                tracks.add(new Track(string(track, "file"), string(track, "title"),
                        string(track, "description"), string(track, "type")));
            }
            return new Playlist(string(json, "id"), string(json, "name"), string(json, "author"),
                    string(json, "coverImage"), string(json, "description"),
                    string(json, "category"), tracks);
        }

        private static Object orNull(String value) {
            return value == null ? JSONObject.NULL : value;
        }

        /** The string under key, or null where the file stores null; any other value is an error. */
        private static String string(JSONObject json, String key) throws JSONException {
            final Object value = json.get(key);
            if (value == JSONObject.NULL)
                return null;
            if (!(value instanceof String))
                throw new JSONException(key + " is not a string");
            return (String) value;
        }

        private static String read(Context context, String filename) throws IOException {
            final InputStream in;
            try {
                in = context.openFileInput(filename);
            } catch (IllegalArgumentException e) { // a name with a path separator
                throw new IOException("not a file name: " + filename, e);
            }
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; )
                    bytes.write(buffer, 0, n);
                return bytes.toString(UTF_8);
            } finally {
                in.close();
            }
        }

        /** Writes a temporary file and renames it, so the file is replaced whole or not at all. */
        private static void write(Context context, String filename, String text)
                throws IOException {
            final String temporary = filename + ".tmp";
            final OutputStream out;
            try {
                out = context.openFileOutput(temporary, Context.MODE_PRIVATE);
            } catch (IllegalArgumentException e) { // a name with a path separator
                throw new IOException("not a file name: " + filename, e);
            }
            try {
                out.write(text.getBytes(UTF_8));
            } finally {
                out.close();
            }
            if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
                context.deleteFile(temporary);
                throw new IOException("cannot replace " + filename);
            }
        }
    }

    /**
     * Makes a playlist from its description and the tracks added. The playlist manager builds on
     * its worker thread while its main thread may cancel.
     */
    public static final class PlaylistBuilder {

        public enum BuilderState { PENDING, RUNNING, DONE, CANCELLED }

        private static final AtomicReferenceFieldUpdater<PlaylistBuilder, BuilderState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistBuilder.class, BuilderState.class, "state");

        public volatile BuilderState state = BuilderState.PENDING;
        public final String id;
        public final String name;
        public String author;
        public String coverImage;
        public String description;
        public String category;
        private final List<Track> tracks = new ArrayList<Track>();

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track for each index: {@code files[i]}, {@code titles[i]},
         * {@code descriptions[i]} and {@code types[i]} make track i.
         *
         * @throws IllegalArgumentException when the arrays differ in length
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (titles.length != files.length || descriptions.length != files.length
                    || types.length != files.length)
                throw new IllegalArgumentException("track arrays differ in length: " + files.length
                        + ", " + titles.length + ", " + descriptions.length + ", " + types.length);
            for (int i = 0; i < files.length; i++)
                tracks.add(new Track(files[i], titles[i], descriptions[i], types[i]));
            return this;
        }

        /** The playlist with the tracks added so far, or null once cancelled. */
        public Playlist build() {
            if (!advance(STATE, this, BuilderState.CANCELLED, BuilderState.RUNNING))
                return null;
            final Playlist playlist =
                    new Playlist(id, name, author, coverImage, description, category, tracks);
            return advance(STATE, this, BuilderState.CANCELLED, BuilderState.DONE) ? playlist : null;
        }

        /** Cancels a pending or running build; a finished one stays done. */
        public void cancel() {
            for (BuilderState current = state;
                    current == BuilderState.PENDING || current == BuilderState.RUNNING;
                    current = state) {
                if (STATE.compareAndSet(this, current, BuilderState.CANCELLED))
                    return;
            }
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }
}
