/*
 * Playlists come only from the nested helpers. PlaylistLoader parses one with the private
 * constructor and the public constructor copies what a loader holds, while PlaylistExpander builds
 * one by appending tracks. Each helper has a volatile state that PlaylistManager reads on its
 * worker thread and can set to CANCELLED from the main thread. copyFrom shares Track objects
 * rather than cloning them, so every copy of a playlist refers to the same tracks.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of sounds. PlaylistLoader reads and writes it as a JSON file in the app's files
 * folder, and PlaylistExpander builds its tracks from string arrays.
 */
public class Playlist {
    /**
     * Only file is required when a playlist is read; title, description and trackType may be null.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String trackType;
    }

    public String id;
    public String name;
    public String description;
    public String artwork;
    public String category;
    public int version;
    /**
     * Final, so copies fill it with addAll instead of replacing it.
     */
    public final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    /**
     * The playlist the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Precondition: the loader must hold a playlist, from a parse that got past timestamp or
        // from the one-argument constructor. Otherwise this throws NullPointerException.
        copyFrom(loader.playlist);
    }

    private void copyFrom(Playlist other) {
        id = other.id;
        name = other.name;
        description = other.description;
        artwork = other.artwork;
        category = other.category;
        version = other.version;
        // Tracks are shared, not cloned: editing a Track through one playlist shows in the other,
        // but adding to one list does not.
        tracks.addAll(other.tracks);
    }

    public static class PlaylistLoader {
        public enum LoadState {
            PENDING, RUNNING, LOADED, FAILED, CANCELLED
        }

        /**
         * Volatile because PlaylistManager sets CANCELLED on the main thread while load runs on
         * its worker thread.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds.
         */
        public long timestamp;
        /**
         * Set by a successful parse or by the one-argument constructor; read by save and by
         * Playlist's public constructor.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file; a file that is not a playlist
         * ends in FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, including CANCELLED. Only a cancel that arrives while
            // parsing survives, through the check below.
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            // A missing file has length 0, and FileInputStream then throws FileNotFoundException,
            // which propagates and leaves state at RUNNING.
            byte[] data = new byte[(int) file.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                in.readFully(data);
            }
            try {
                JSONObject json = new JSONObject(new String(data, "UTF-8"));
                Playlist read = new Playlist();
                // save leaves out null fields, because JSONObject.put with a null value removes
                // the key, and the null fallback here restores them as null.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.description = json.optString("description", null);
                read.artwork = json.optString("artwork", null);
                read.category = json.optString("category", null);
                // version, tracks, each track's file and timestamp are required. A missing one
                // throws JSONException and ends in FAILED.
                read.version = json.getInt("version");
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject object = array.getJSONObject(i);
                    Track track = new Track();
                    track.file = object.getString("file");
                    track.title = object.optString("title", null);
                    track.description = object.optString("description", null);
                    track.trackType = object.optString("trackType", null);
                    read.tracks.add(track);
                }
                // PlaylistManager subtracts this from the current time to judge staleness.
                timestamp = json.getLong("timestamp");
                // The playlist is kept even when the load was cancelled meanwhile; only state
                // tells the two cases apart.
                playlist = read;
                if (!isCancelled()) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                // Malformed JSON only sets FAILED and returns normally. Neither playlist nor
                // timestamp changes, since both are assigned only after every field has been read.
                state = LoadState.FAILED;
            }
        }

        /**
         * Requires a playlist, from the constructor or an earlier load. The timestamp written is
         * now, so a later load measures age from this save. openFileOutput writes to the files
         * folder that load reads through getFileStreamPath.
         */
        public void save(Context context, String filename) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("artwork", playlist.artwork)
                        .put("category", playlist.category)
                        .put("version", playlist.version)
                        .put("tracks", array)
                        .put("timestamp", System.currentTimeMillis());
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        /**
         * Volatile so that a cancel from another thread is seen by expand, which checks before
         * each track.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These four are not set by the constructor; toPlaylist copies them over whatever the
         * internal playlist holds.
         */
        public String description;
        public String artwork;
        public String category;
        public int version;
        /**
         * Starts with only id and name; each expand appends tracks to it.
         */
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String name) {
            playlist.id = id;
            playlist.name = name;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /**
         * One track per file, with the title, description and track type at the same index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Never leaves CANCELLED once set. A cancel before expand starts means the loop adds
            // no tracks.
            if (!isCancelled()) {
                state = ExpandState.RUNNING;
            }
            // Bounded by files.length, so titles, descriptions and trackTypes must each be at
            // least that long. Example: 3 files and 2 titles add two tracks and then throw
            // ArrayIndexOutOfBoundsException at i = 2.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.trackType = trackTypes[i];
                // Calling expand again appends to the same list rather than starting over.
                playlist.tracks.add(track);
            }
            if (!isCancelled()) {
                state = ExpandState.EXPANDED;
            }
            // Returns this even when cancelled partway, so toPlaylist can still be chained and
            // returns only the tracks added so far.
            return this;
        }

        public Playlist toPlaylist() {
            // A new Playlist on each call, whose list shares Track objects with the expander's.
            Playlist result = new Playlist();
            result.copyFrom(playlist);
            // These overwrite the copied values, so fields left unset on the expander give null
            // and version 0.
            result.description = description;
            result.artwork = artwork;
            result.category = category;
            result.version = version;
            return result;
        }
    }
}
