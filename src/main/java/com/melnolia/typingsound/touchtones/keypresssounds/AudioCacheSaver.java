/*
 * Handles one save request at a time on the IntentService thread. It first puts the service in the
 * foreground, then looks up the map registered under the FILENAME extra and writes it as JSON to
 * the file of that name in the app's files folder. The result is broadcast locally as an action
 * ending in SAVED or ERROR, with the filename. A name with no registered map counts as an error
 * and writes nothing.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under FILENAME to that file in the app's files folder.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * AudioCacheUpdater also uses this id, through showSavingNotification.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started by startForegroundService must call startForeground.
     */
    static void showSavingNotification(Service service) {
        // Posts to the "audio_cache" notification channel, which is not created here.
        service.startForeground(NOTIFICATION_ID,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.ic_menu_save)
                        .setOngoing(true)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        showSavingNotification(this);
        String fileName = intent.getStringExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // Starts as ERROR and becomes SAVED only after save returns, so both a missing map and an
        // IOException broadcast ERROR.
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent localIntent = new Intent("com.melnolia.typingsound.touchtones.keypresssounds.AudioCacheSaver.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.melnolia.typingsound.touchtones.keypresssounds.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
