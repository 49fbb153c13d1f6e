/*
 * A plain mutable record with public fields. AudioCacheMap stores and changes these objects in
 * place, so anyone holding a reference sees later changes.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

/**
 * One entry of an AudioCacheMap: the uri of a sound and where its downloaded copy lives.
 */
public class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String uri = "";
    public String path = "";
    public boolean downloaded;
    public CacheItemStatus status = CacheItemStatus.READY;
    /**
     * Held only in memory; AudioCacheMap.save does not write it.
     */
    public int progressPercent;

    /**
     * Stands for a missing entry, so callers never get null.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
