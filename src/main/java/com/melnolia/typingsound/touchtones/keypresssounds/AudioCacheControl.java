/*
 * Every operation takes the sound's uri as its key. The four setters take the same arguments as
 * AudioCacheMap's setStatus, setDownloaded, setProgress and setProgressStatus, and getItem hands
 * back a CacheItem record rather than the map that holds it.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.app.PendingIntent;

import com.melnolia.typingsound.touchtones.keypresssounds.CacheItem.CacheItemStatus;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheControl {
    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String uri);

    boolean isCached(String uri);

    boolean hasItem(String uri);

    CacheItem getItem(String uri);

    String getItemPath(String uri);

    String getItemName(String uri);

    String getCacheDirectory();

    void setItemStatus(String uri, CacheItemStatus status);

    void setItemDownloaded(String uri, boolean downloaded);

    void setItemProgress(String uri, int newProgressPercent);

    void setItemProgressStatus(String uri, int newProgressPercent, CacheItemStatus status);
}
