/*
 * Handles one request at a time on the IntentService worker thread. It looks up the map registered
 * under the FILENAME extra, and if there is none it creates and registers an empty one sized by
 * AudioCacheService.getCacheSize. It then reads the saved JSON from the file of that name in the
 * app's files folder into that map. The outcome is broadcast locally as an action ending in
 * LOADED, FILE_NOT_FOUND or ERROR, and the filename and the MERGE_AND_DELETE flag are sent back
 * with it.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME into the cache registered under that name, registering a new one when
 * there is none.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        if (map == null) {
            // The map is registered before anything is read, so it stays registered under this
            // name even when the load below fails.
            map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
            AudioCacheService.registerCache(fileName, map);
        }
        String result = "LOADED";
        try {
            // AudioCacheMap.load adds entries one by one, so a file that is cut short or malformed
            // can leave the entries read before the error in the map.
            map.load(getFileStreamPath(fileName));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent localIntent = new Intent("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", fileName);
        // Defaults to false when the request lacks it; this service does nothing with the flag
        // except pass it on to receivers.
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
