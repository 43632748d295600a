/*
 * Stands in for the app's player. It plays nothing (no job here plays): it only keeps the playlist
 * that the playlist manager last handed to one of its two hooks.
 */
package com.synevo.com;

public final class AudioService {

    /**
     * volatile, since the hooks run on the playlist manager's worker thread while getPlaylist may
     * be called from another.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    /** Called on the playlist manager's worker thread once a playlist file has been read. */
    public static void onPlaylistLoaded(Playlist playlist) {
        // Both hooks replace the same field, so whichever ran last decides what getPlaylist
        // returns.
        AudioService.playlist = playlist;
    }

    /** Called on the playlist manager's worker thread once a playlist has been expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    /** The playlist last handed to a hook, or null. */
    public static Playlist getPlaylist() {
        return playlist;
    }
}
