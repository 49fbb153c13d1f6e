/*
 * Handles one request at a time, under the same foreground notification as AudioCacheSaver. It
 * prefers the map registered for the filename, so the in-memory cache sees the change. Otherwise
 * it builds a temporary map from the saved file and does not register it. In both cases it records
 * the path, marks the entry downloaded and writes the whole map back. It then broadcasts SAVED
 * with every extra of the request, or ERROR.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache AUDIO_CACHE_FILENAME, the
 * registered map or else the one saved in its file, and saves that file.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_PREFIX = "com.melnolia.typingsound.touchtones.keypresssounds.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioCacheSaver.showSavingNotification(this);
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String uri = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        File file = getFileStreamPath(fileName);
        Intent localIntent = new Intent("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.SAVED");
        // Copies every extra of the request, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME
        // back.
        localIntent.putExtras(intent);
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                // A missing file just means starting from an empty map. The map is never
                // registered, so it lasts only for this request.
                if (file.exists()) {
                    map.load(file);
                }
            }
            // setPath can create the entry, and in a full map that evicts the eldest entry and
            // deletes its downloaded file.
            map.setPath(uri, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
            map.setDownloaded(uri, true);
            map.save(file);
        } catch (IOException e) {
            e.printStackTrace();
            // Replaces the success intent entirely, so the error broadcast carries only KEY and
            // none of the other extras.
            localIntent = new Intent("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheUpdater.broadcast.ERROR");
            localIntent.putExtra(EXTRA_PREFIX + "KEY", uri);
        }
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
