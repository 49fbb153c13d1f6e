/*
 * A single volatile static holds the playlist. Both setters simply replace it, so whichever of
 * load or expand runs last wins.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

/**
 * Keeps the playlist the app plays, as the playlist manager hands it on.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
