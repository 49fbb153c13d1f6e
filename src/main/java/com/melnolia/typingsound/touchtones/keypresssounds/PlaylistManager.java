/*
 * LOAD, EXPAND and SAVE run one after another on the IntentService worker thread, while CANCEL
 * takes effect at once on the main thread in onStartCommand. Every step stores a PlaylistStatus in
 * a field and in shared preferences; error broadcasts read the field and the static is* queries
 * read the stored copy, so setStatus always comes before the broadcast. LOAD reads the file
 * through a PlaylistLoader, checks its age and hands the result to AudioService and
 * currentPlaylist. EXPAND rebuilds the current playlist's tracks from four string-array resources
 * and can chain a save. SAVE writes currentPlaylist. Results go out as local broadcasts whose
 * actions start with BROADCAST_PREFIX.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
    /**
     * Kept in a field for this instance and also persisted by setStatus, so the static is*()
     * queries can read it from other components through shared prefs.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread. Each
     * load or save replaces loader, and each expand replaces expander.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true, so for the rest of this instance's life any LOAD or EXPAND it handles
     * reports a cancel.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance. A load or an expand replaces it, and expand
     * and save read it. Set it here or through setCurrentPlaylist before sending EXPAND or SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate, which Android runs before any intent reaches this service.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by the action names and the preferences file name, so changing it renames both, and a
     * status stored under the old name is no longer read.
     */
    private static final String ACTIVITY_FULL_PATH =
            "com.melnolia.typingsound.touchtones.keypresssounds.Audioplayer_1602849596_5671b453bb";

    private static final String ACTIVITY_NAME = "PlaylistManager";
    private static final String ACTION_PREFIX = ACTIVITY_FULL_PATH + "." + ACTIVITY_NAME + ".";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_PREFIX =
            "com.melnolia.typingsound.touchtones.keypresssounds.PlaylistManager.extra.";
    private static final String EXTRA_P_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESC_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Takes effect only together with a non-empty FILENAME; the expanded playlist is then saved
     * after EXPANDED is broadcast.
     */
    private static final String EXTRA_SAVE_AFTER =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * LOAD reads this with a one-day default; 0 or less turns off the age check.
     */
    private static final String EXTRA_MAX_AGE_MILLIS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Carries the PlaylistStatus name on ERROR and NOT_LOADED broadcasts, so receivers can tell
     * NOT_FOUND from STALE or ERROR_LOADING.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Sent for every failure and every cancel of a load, expand or save; EXTRA_STATUS tells which.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel: the file is missing, stale,
     * unparsable or unreadable.
     */
    public static final String BROADCAST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * The key under which the status name is stored in the SHARED_PREFS_NAME preferences.
     */
    private static final String STATUS = "STATUS";

    /**
     * The default shared prefs name for this class
     */
    private static final String SHARED_PREFS_NAME = ACTIVITY_FULL_PATH + "." + ACTIVITY_NAME;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Passes a max age of 0, which turns off the staleness check in loadPlaylist. The one-day
     * default in onHandleIntent applies only to intents that lack this extra.
     */
    static Intent createLoadIntent(Context context,
                                   final String filename) {
        // Only builds the intent; the caller starts the service with it.
        Intent intent =
                new Intent(ACTION_LOAD, null, context,
                        PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS,
                0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or hits an I/O error. Only a
     * cancelled load leaves the status as the caller set it; a failed one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(
            String filename,
            long maxAgeInMillis) {
        // Stays null on every path except a fresh, finished load, and that null is what makes
        // onHandleIntent choose NOT_LOADED over LOADED.
        Playlist playlist = null;
        // Stored in the field before loading, so onStartCommand and onDestroy can cancel this very
        // loader from the main thread.
        loader = new Playlist.PlaylistLoader();

        try {
            // Captured before loading, so the time spent reading the file does not count toward
            // the age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            // FAILED means the file was read but is not a valid playlist. The null return then
            // makes onHandleIntent send NOT_LOADED with ERROR_LOADING.
            if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
            if (loader.isCancelled() ||
                    loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                return playlist;
            }
            long age = now - loader.timestamp;

            // A max age of 0 or less disables the check. A negative age, meaning the saved
            // timestamp is in the future, also counts as stale. Example: with a max age of
            // 86400000 and a timestamp 90000000 ms old, the playlist is STALE.
            if (maxAgeInMillis > 0 &&
                    (age < 0 || age > maxAgeInMillis)) {
                setStatus(PlaylistStatus.STALE);
                return playlist;
            }

            // Copies the loader's parsed playlist into a new Playlist, whose tracks are the same
            // objects as the loader's.
            playlist = new Playlist(loader, this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent publishes the playlist and
            // broadcasts LOADED.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            // This clause must stay ahead of the IOException one, since FileNotFoundException is
            // its subclass, so that a missing file reports NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the persisted copy, not the field, so it works without a running service instance.
     * valueOf throws if the stored name no longer matches a PlaylistStatus constant.
     */
    static PlaylistStatus getStoredStatus(
            ContextWrapper contextWrapper) {
        // The same preferences file that storeStatus writes.
        SharedPreferences values =
                contextWrapper.getSharedPreferences(
                        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // With nothing stored yet, the contains check returns UNKNOWN without parsing.
        if (values != null &&
                values.contains(STATUS)) {
            return PlaylistStatus.valueOf(
                    values.getString(STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    /**
     * The common start of every action and broadcast name of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lasts only until the next successful LOAD or EXPAND replaces it.
     */
    static void setCurrentPlaylist(
            Playlist currentPlaylist) {
        PlaylistManager.currentPlaylist =
                currentPlaylist;
    }

    private void savePlaylist(
            Playlist playlist,
            String filename) {
        // A null playlist or a null or empty filename is reported as ERROR_SAVING and broadcast
        // rather than thrown.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // ACTION_SAVE already set SAVING. Setting it again here covers the save chained after
        // EXPAND, where the status is EXPANDED at this point.
        setStatus(PlaylistStatus.SAVING);

        // Replaces the field, so a loader from an earlier LOAD can no longer be cancelled through
        // it.
        loader =
                new Playlist.PlaylistLoader(playlist);

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            // The saved broadcast carries only the filename, not the playlist id.
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the worker thread. The persisted status is therefore
     * current before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        // broadcastError and NOT_LOADED report the field; the static is* queries read the stored
        // copy.
        this.status = status;
        storeStatus(STATUS, status);
    }

    private void broadcastPlaylistSaved(
            String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    private void storeStatus(
            String key,
            PlaylistStatus status) {
        SharedPreferences values =
                this.getSharedPreferences(
                        SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        // If the preferences or the editor is missing, the status lives only in the field and the
        // stored copy keeps its previous value.
        if (values == null) {
            return;
        }

        SharedPreferences.Editor editor =
                values.edit();
        if (editor == null) {
            return;
        }

        editor.putString(key, status.name());
        editor.commit();
    }

    private void broadcastError(
            String filename,
            String dbPlaylistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell the kind of error apart by this status, so callers must call setStatus
        // before broadcastError.
        i.putExtra(EXTRA_STATUS, status.name());
        // Each extra is added only when given. Expand errors pass a null filename and the playlist
        // id, while load and save errors pass the filename and a null id.
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (dbPlaylistId != null) {
            i.putExtra(EXTRA_P_ID, dbPlaylistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Whatever the last successful LOAD or EXPAND, or setCurrentPlaylist, stored, or null before
     * any of them.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(
            ContextWrapper contextWrapper) {
        // Reads the stored status, so the answer reflects the last status any instance committed,
        // even after that instance has gone.
        return getStoredStatus(contextWrapper) ==
                PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(
            ContextWrapper contextWrapper) {
        PlaylistStatus status =
                getStoredStatus(contextWrapper);

        // Only these two count; FRESH, STALE, NOT_FOUND and the error statuses all end a load.
        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(
            ContextWrapper contextWrapper) {
        PlaylistStatus status =
                getStoredStatus(contextWrapper);

        // True from ACTION_SAVE or a chained save until SAVED or ERROR_SAVING is stored, and
        // throughout an expand.
        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager =
                LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A pending or running load is marked cancelled unless a save is in progress, since loader
        // then holds the save.
        if (status != PlaylistStatus.SAVING &&
                loader != null &&
                (loader.state == Playlist.PlaylistLoader.LoadState.PENDING ||
                        loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        // An expander is cancelled whenever it is still pending or running, with no condition on
        // the status.
        if (expander != null &&
                (expander.state == Playlist.PlaylistExpander.ExpandState.PENDING ||
                        expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        // super.onDestroy quits the worker looper after these flags are set. A worker still inside
        // a load or an expand sees them at its next check.
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Stored before the filename is checked, so isLoadingOrExpanding is true from the
                // moment the request is picked up.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLIS,
                        DateUtils.DAY_IN_MILLIS);

                // An absent or empty filename fails before any loader is created, and sends ERROR
                // rather than NOT_LOADED.
                if (fileName == null ||
                        "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(fileName, maxAge);

                // cancelled is set from onStartCommand on the main thread while this thread is
                // loading, so it is checked only after the load returns.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // Overwrites whatever loadPlaylist stored, even FRESH. The loaded playlist is
                    // not published to currentPlaylist, although AudioService already got it
                    // inside loadPlaylist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else {
                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so that receivers calling
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist =
                                playlist;
                        i.putExtra(EXTRA_FILENAME, fileName);
                        i.putExtra(EXTRA_P_ID,
                                playlist.id);

                        localBroadcastManager.sendBroadcast(i);
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status loadPlaylist stored: NOT_FOUND, STALE or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Stored first, and each outcome below overwrites it with its own status.
                setStatus(PlaylistStatus.EXPANDING);

                // Expands whatever is current, so a load or setCurrentPlaylist must come first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding, so the cancel and error broadcasts below can name the
                // source playlist.
                String id = playlist.id;

                // All four array ids must be supplied. 0 is not a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESC_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test. savePlaylist then reports it as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER, false);

                Playlist expandedPlaylist = null;

                // Checked once, before any resource is read, so a CANCEL that arrived first skips
                // the expand entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else {
                    Resources res = getResources();
                    // With no Resources, expandedPlaylist stays null and the last branch below
                    // reports ERROR_EXPANDING.
                    if (res != null) {
                        // Assigned before the arrays are read, so a CANCEL during the read reaches
                        // this expander, and expand keeps it cancelled.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id,
                                playlist.name);
                        // Nothing here catches Resources.NotFoundException, so if it is thrown no
                        // broadcast is sent and the stored status stays EXPANDING.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Metadata the expander constructor does not take is copied across by
                        // hand.
                        expander.description = playlist.description;
                        expander.artwork = playlist.artwork;
                        expander.category = playlist.category;
                        expander.version = playlist.version;

                        // toPlaylist still runs after a cancel partway through, so
                        // expandedPlaylist may hold only some of the tracks; the check below keeps
                        // such a result from being published.
                        expandedPlaylist =
                                expander.
                                        expand(files,
                                                titles,
                                                descriptions,
                                                trackTypes).
                                        toPlaylist();
                    }
                }

                // A cancelled expander wins over the result, and expandedPlaylist is dropped
                // whatever it holds.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService and currentPlaylist both get the expanded playlist.
                    AudioService.onPlaylistExpanded(
                            expandedPlaylist);

                    Intent i = new Intent();
                    i.setAction(BROADCAST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sendBroadcast, as in LOAD, so receivers calling
                    // getCurrentPlaylist see the expanded playlist.
                    currentPlaylist =
                            expandedPlaylist;
                    i.putExtra(EXTRA_P_ID,
                            expandedPlaylist.id);

                    localBroadcastManager.sendBroadcast(i);

                    // Saving starts only after the EXPANDED broadcast, so the status then moves on
                    // to SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else if (!cancelled) {
                    // Reached when nothing was expanded and no CANCEL was recorded, that is when
                    // Resources was null. A cancel before expanding was already reported above,
                    // and the !cancelled test keeps a second ERROR from being sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // A null or empty filename, or no current playlist, moves this on to ERROR_SAVING
                // inside savePlaylist.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Saves currentPlaylist as it is when this request is handled, which may be the
                // result of an earlier EXPAND.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // NB: cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Runs on the main thread as soon as the intent arrives, instead of waiting in the
                // queue behind the request being cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Ends the service. onDestroy then cancels any active loader or expander. The
                // CANCEL intent is still queued below and does nothing when handled.
                stopSelf();
            }
        }
        // IntentService's own onStartCommand queues every intent, this CANCEL included, for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
