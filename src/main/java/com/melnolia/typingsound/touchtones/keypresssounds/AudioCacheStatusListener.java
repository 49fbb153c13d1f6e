/*
 * AudioCacheMap.setStatus calls this with the uri and its new status, only when the status
 * actually changes.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import com.melnolia.typingsound.touchtones.keypresssounds.CacheItem.CacheItemStatus;

public interface AudioCacheStatusListener {
    void onStatusChanged(String uri, CacheItemStatus status);
}
